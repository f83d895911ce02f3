/*
 * Adapts list filter columns, list fields, form fields and F7 base-data pickers to a common
 * assist's configuration. For one assist it builds filter lists that combine the user's view
 * permission rule, the assistant-data group, the base-data filter for the permitted organizations
 * and a leaf-only restriction. modifyCommonAssistProp stores a picker filter under the f7filter
 * custom property. F7Listener later reads that property when a picker opens, so properties must be
 * modified before the listener fires. Permission filters and permitted id lists are cached per
 * thread.
 */
package kd.fi.gl.comassist.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ControlContext;
import kd.bos.list.IListColumn;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.model.schema.basedata.AssistantDataDetailSchema;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.OrgFilterUtils;
import kd.fi.gl.util.PermissonType;

public class ComAssistService {
    private static final String ISLEAF = "isleaf";
    /**
     * Custom property name that links modifyCommonAssistProp, which writes the filter, to
     * F7Listener, which reads it.
     */
    public static final String F7_FILTER = "f7filter";

    /**
     * Builds a multi-select filter column on the assist's name field, captioned with the assist's
     * localized name. Its set-filter listener adds the permission-aware filters when the list asks
     * for them.
     */
    public static CommonFilterColumn mapToCommonFilterColumn(CommonAssist commonAssist, MainEntityType entityType,
                                                             ListView view, ControlContext controlContext) {
        CommonBaseDataFilterColumn filterColumn = new CommonBaseDataFilterColumn();

        filterColumn.setCaption(commonAssist.getLocaleName());
        filterColumn.setEntityType(entityType);
        filterColumn.setFieldName(commonAssist.key + ".name");
        filterColumn.setView(view);
        filterColumn.setContext(controlContext);
        filterColumn.setMulti(true);

        filterColumn.addSetFilterListeners(
                evt -> {
                    IFormView listView = ((CommonBaseDataFilterColumn) evt.getSource()).getView();
                    // The page cache must hold a JSON array of organization ids under alluseorg,
                    // and that array becomes the permitted organizations for the filters.
                    List<Long> allUseOrg = JSON.parseArray(listView.getPageCache().get("alluseorg"), Long.class);
                    generateQFilterWithDataPerm(commonAssist, allUseOrg).forEach(evt::addCustomQFilter);
                }
        );
        filterColumn.initProperties();
        return filterColumn;
    }

    /**
     * Returns filters to be applied together. Unlike generateBackQueryQFilter, it still adds the
     * group, base-data and leaf filters when no permission filter exists.
     */
    public static List<QFilter> generateQFilterWithDataPerm(CommonAssist commonAssist, List<Long> permOrgs) {
        List<QFilter> res = new LinkedList<>();
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(commonAssist.valueSource);

        // 数据权限过滤
        getDataPermFilter(commonAssist, permOrgs).ifPresent(res::add);

        // 辅助资料类型
        if (commonAssist.isAssistantSource()) {
            // For assistant-data sources, limits rows to the group given by the assist's
            // assistType.
            res.add(AssistantDataDetailSchema.INSTANCE.group.toFilter(commonAssist.assistType));
        }
        // BaseDataFilter
        res.add(BaseDataServiceHelper.getBaseDataFilter(commonAssist.valueSource, permOrgs, true));

        // 是否存在有效的字段才需要添加此过滤
        if (isExistDataBaseField(mainType, ISLEAF)) {
            // Organization entities use the organization filter from OrgFilterUtils in place of a
            // plain isleaf = 1 condition. Every other entity with a usable isleaf field keeps only
            // leaf rows.
            switch (commonAssist.valueSource) {
                case "bos_org":
                case "bos_adminorg":
                    res.add(OrgFilterUtils.getOrgFilterByEntityId(commonAssist.valueSource, Boolean.TRUE));
                    break;
                default:
                    res.add(new QFilter(ISLEAF, "=", "1"));
            }
        }
        return res;
    }

    /**
     * 判断DataEntityType是否存在此字段，存在且为有效字段则返回true
     */
    private static boolean isExistDataBaseField(MainEntityType mainType, String fieldName) {
        // A field counts only when it exists and has a non-empty alias; a field without an alias
        // is treated as absent.
        return mainType.getAllFields().containsKey(fieldName)
                && (StringUtils.isNotEmpty(mainType.getAllFields().get(fieldName).getAlias()));
    }

    public static Optional<QFilter> getDataPermFilter(CommonAssist commonAssist, List<Long> permOrgs) {
        // The cache key joins the value source and the organization list's toString, so the same
        // organizations in a different order are cached separately.
        return ThreadCache.get("CommonAssistTable#permFilters#" + commonAssist.valueSource + ":" + permOrgs.toString(), () -> {
            // With two or more organizations, a single parent organization from
            // CommonAssistUtil.getPermParentOrg replaces them. Zero or one organization is passed
            // through as given.
            List<Long> orgs = permOrgs.size() <= 1 ? permOrgs :
                    Collections.singletonList(CommonAssistUtil.getPermParentOrg(permOrgs));
            PermissionService service = ServiceFactory.getService(PermissionService.class);
            // Asks the permission service for the current user's view rule on the value-source
            // entity within that entity's app; a null rule becomes empty.
            QFilter permFilter = service.getDataRuleWithoutDim(ContextUtil.getUserId(),
                    EntityMetadataCache.getDataEntityType(commonAssist.valueSource).getAppId(),
                    commonAssist.valueSource,
                    PermissonType.VIEW.getPermId(),
                    orgs);

            return Optional.ofNullable(permFilter);
        });
    }

    /**
     * Lists the ids or master ids the user may view for this assist by running the permission
     * filter as a query. Returns empty when no permission filter exists.
     */
    public static Optional<List<Long>> getDataPermIds(CommonAssist commonAssist, List<Long> permOrgs, String pkField) {
        // The cache key ignores pkField, so both lists are cached together and pkField only picks
        // one of them at the end.
        Optional<Tuple<List<Long>, List<Long>>> idAndMids = ThreadCache.get("CommonAssistTable#permids#"
                + commonAssist.valueSource + ":" + permOrgs.toString(), () -> {
            boolean hasMidProp = CommonAssistUtil.hasMasteridProp(commonAssist.valueSource);

            return getDataPermFilter(commonAssist, permOrgs).map(f -> {
                // Both lists are seeded with 0, so 0 is always among the returned ids.
                List<Long> ids = Lists.newArrayList(0L);
                List<Long> mids = Lists.newArrayList(0L);

                // masterid is selected as column 1 only when the entity has it, which is why
                // column 1 is read only under hasMidProp.
                QueryServiceHelper.queryDataSet("ComAssistTableService#getComAssistFilters",
                                commonAssist.valueSource, hasMidProp ? "id, masterid" : "id", f.toArray(), null, -1)
                        .forEachRemaining(row -> {
                            ids.add(row.getLong(0));
                            if (hasMidProp) {
                                mids.add(row.getLong(1));
                            }
                        });

                return hasMidProp ? new Tuple<>(ids, mids) : new Tuple<>(ids, null);
            });
        });
        // Master ids are returned for any pkField other than id when they were collected;
        // otherwise plain ids are returned. Example: pkField masterid on an entity that has
        // masterid returns item2.
        return idAndMids.map(t -> !pkField.equals("id") && t.item2 != null ? t.item2 : t.item1);
    }

    /**
     * Builds the same filter list as generateQFilterWithDataPerm, except that it returns an empty
     * list, with nothing else added, when no permission filter is available.
     */
    public static List<QFilter> generateBackQueryQFilter(CommonAssist commonAssist, List<Long> permOrgs) {
        List<QFilter> res = new LinkedList<>();
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(commonAssist.valueSource);

        // 数据权限过滤
        getDataPermFilter(commonAssist, permOrgs).ifPresent(res::add);
        // 如果有数据权限的情况，可能返回空（没有任何权限）
        if (res.isEmpty()) {
            return res;
        }

        // 辅助资料类型
        if (commonAssist.isAssistantSource()) {
            res.add(AssistantDataDetailSchema.INSTANCE.group.toFilter(commonAssist.assistType));
        }
        // BaseDataFilter
        res.add(BaseDataServiceHelper.getBaseDataFilter(commonAssist.valueSource, permOrgs, true));

        // 是否存在有效的字段才需要添加此过滤
        if (isExistDataBaseField(mainType, ISLEAF)) {
            switch (commonAssist.valueSource) {
                case "bos_org":
                case "bos_adminorg":
                    res.add(OrgFilterUtils.getOrgFilterByEntityId(commonAssist.valueSource, Boolean.TRUE));
                    break;
                default:
                    res.add(new QFilter(ISLEAF, "=", "1"));
            }
        }
        return res;
    }

    /**
     * Points a list field at the assist's entity and makes it visible. Changes go to a clone
     * rather than to the field's existing property object. If cloning fails, the error is logged
     * and the field keeps its old property.
     */
    public static void modifyListField(CommonAssist commonAssist, ListField field) {
        field.setEntityName(commonAssist.valueSource);
        field.setVisible(true);
        try {
            DynamicProperty newSrcProp = (DynamicProperty) field.getSrcFieldProp().clone();
            modifyCommonAssistProp(commonAssist, newSrcProp);
            field.setSrcFieldProp(newSrcProp);
        } catch (CloneNotSupportedException e) {
            LogFactory.getLog(ComAssistService.class).error("clone failed.", e);
        }
    }


    public static void modifyCommonAssistField(CommonAssist commonAssist, BasedataEdit comAssistEdit) {
        comAssistEdit.setCaption(commonAssist.getLocaleName());
    }

    public static void modifyListColumn(CommonAssist commonAssist, IListColumn column) {
        column.setCaption(commonAssist.getLocaleName());
        // Shows the column regardless of its previous visibility setting.
        column.setVisible(ControlVisible.show.value);
    }

    /**
     * For multi-value properties this recurses: the inner fbasedataid item is updated through the
     * BasedataProp branch, and the outer property then receives a filter built from the inner
     * type. Other property types are left untouched.
     */
    public static void modifyCommonAssistProp(CommonAssist commonAssist, IDataEntityProperty property) {
        //修改F7
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            //标题控制别名显示
            basedataProp.setDisplayName(commonAssist.getLocaleName());
            // Retargets the property to the assist's value-source entity so the picker loads that
            // entity.
            basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(commonAssist.valueSource));
            basedataProp.setBaseEntityId(commonAssist.valueSource);

            // The inner fbasedataid item gets no filter of its own; the enclosing MulBasedataProp
            // carries it.
            if (!"fbasedataid".equals(basedataProp.getName())) {
                basedataProp.setCustomProperty(F7_FILTER, generateQFilter(commonAssist, basedataProp.getComplexType()));
            }
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
            mulBasedataProp.setDisplayName(commonAssist.getLocaleName());
            mulBasedataProp.setBaseEntityId(commonAssist.valueSource);
            //对内部字段进行处理
            BasedataProp comAssistProp = (BasedataProp) mulBasedataProp.getItemType().getProperties().get("fbasedataid");
            modifyCommonAssistProp(commonAssist, comAssistProp);

            mulBasedataProp.setCustomProperty(F7_FILTER, generateQFilter(commonAssist, comAssistProp.getComplexType()));
        }

    }

    /**
     * Builds the picker filter without permission rules: the assistant group, then either the
     * organization filter or isleaf = true. For non-organization sources, complexType must be a
     * BasedataEntityType because of the cast.
     */
    public static QFilter generateQFilter(CommonAssist commonAssist, IDataEntityType complexType) {
        QFilter qFilter;
        QFilterBuilder qFilterBuilder = new QFilterBuilder();
        if (commonAssist.isAssistantSource()) {
            qFilterBuilder.add(AssistantDataDetailSchema.INSTANCE.group.toFilter(commonAssist.assistType));
        }
        switch (commonAssist.valueSource) {
            case "bos_org":
            case "bos_adminorg":
                qFilterBuilder.add(OrgFilterUtils.getOrgFilterByEntityId(commonAssist.valueSource, true));
                break;
            default:
                if (((BasedataEntityType) complexType).findProperty("isleaf") != null) {
                    qFilterBuilder.addEqual("isleaf", true);
                }
        }

        qFilter = qFilterBuilder.buildSingleFilter();
        // A null result from the builder is replaced by 1=1, so this method never returns null.
        if (qFilter == null) {
            qFilter = QFilter.of("1=1");
        }
        return qFilter;
    }


    /**
     * Shared picker listener: before an F7 opens, it reads the f7filter value that
     * modifyCommonAssistProp set on the control's property and adds it. Controls whose property
     * lacks that value open unfiltered.
     */
    public static final BeforeF7SelectListener F7Listener = evt -> {
        BasedataEdit control = (BasedataEdit) evt.getSource();
        DynamicProperty property = (DynamicProperty) control.getProperty();
        QFilter qFilter;

        if ((qFilter = (QFilter) property.getCustomProperty(F7_FILTER)) != null) {
            evt.addCustomQFilter(qFilter);
        }

    };
}
