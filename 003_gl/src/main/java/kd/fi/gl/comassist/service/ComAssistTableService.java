/*
 * Applies the auxiliary-accounting items of a ComAssistTable to metadata, form controls, list and
 * report columns, filter columns and query filters. Each method takes the table's CommonAssist
 * entries and matches them against keys that start with or contain "comassist". A matching key is
 * passed to ComAssistService for the detailed change. A key with no matching assist is hidden, or
 * removed from list columns. modifyEntityType works on a clone, whereas simpleModifyEntityType
 * changes the type it is given. The public getComAssistFilters uses the values selected in a
 * FilterInfo and falls back to data-permission ids when nothing is selected.
 */
package kd.fi.gl.comassist.service;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ControlContext;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;

public class ComAssistTableService {

    /**
     * 直接修改传入实体类型中辅助核算字段的属性
     */
    public static EntityType simpleModifyEntityType(final ComAssistTable comAssistTable,
                                                    final EntityType oldType) {
        // Each assist is matched by prefix against every field key of the type, and findProperty
        // results that are null are skipped. The cast requires oldType to be a MainEntityType; any
        // other EntityType throws ClassCastException.
        comAssistTable.getCommonAssists()
            .forEach(commonAssist
                -> ((MainEntityType) oldType).getAllFields().keySet().stream()
                    .filter(k -> k.startsWith(commonAssist.key))
                    .forEach(comAssistKey -> Optional.ofNullable(oldType.findProperty(comAssistKey))
                        .ifPresent(prop -> ComAssistService.modifyCommonAssistProp(commonAssist, prop))));
        // The same instance that was passed in is returned, now modified, so callers sharing that
        // type see the changes.
        return oldType;
    }

    public static EntityType modifyEntityType(final ComAssistTable comAssistTable,
                                              final EntityType oldType) {
        // 先clone出一个新的EntityType，不修改原对象
        EntityType newType;
        try {
            // The type is cloned so the original stays unchanged, and the copy's reference-version
            // and sub-entity-type caches are cleared before it is modified. A
            // CloneNotSupportedException is rethrown as a KDException with systemError.
            newType = (EntityType) oldType.clone();
            ((MainEntityType) newType).clearRefEntityTypeVer();
            ((MainEntityType) newType).clearSubEntityTypecache();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
        return simpleModifyEntityType(comAssistTable, newType);
    }

    public static List<ListField> modifyListFields(final ComAssistTable comAssistTable,
                                                   final List<ListField> columns) {
        // Only fields whose key contains "comassist" anywhere are touched. The text before the
        // first dot gives the assist key, so "comassist1.name" looks up "comassist1".
        columns.stream().filter(col -> col.getKey().contains("comassist"))
            .forEach(comAssistListField -> {
                Optional<CommonAssist> optionalCommonAssist
                    = comAssistTable.getCommonAssist(comAssistListField.getKey().split("\\.")[0]);
                if (optionalCommonAssist.isPresent()) {
                    ComAssistService.modifyListField(optionalCommonAssist.get(), comAssistListField);
                } else {
                    // A field with no matching assist in the table is hidden rather than dropped,
                    // so the list keeps its size and order.
                    comAssistListField.setVisible(false);
                }
            });
        return columns;
    }

    public static void modifyCommonAssistFields(final ComAssistTable comAssistTable,
                                                final IFormView view) {
        // Required input is applied only on bill-style views, meaning a BillView or any FormView
        // that is not a ReportView; on other views setMustInput always receives false.
        boolean isBillView = view instanceof BillView
            || (view instanceof FormView && !(view instanceof ReportView));
        // 获取当前实体的所有辅助核算字段
        List<String> allComAssistKeys = view.getModel().getDataEntityType().getAllFields().keySet()
            .stream().filter(field -> field.startsWith("comassist")).collect(Collectors.toList());
        int comAssistKeysCount = allComAssistKeys.size();
        // When the table is null nothing is removed from the key list, so every comassist field
        // ends up hidden.
        if (comAssistTable != null) {
            // 此处是表头存在辅助核算
            comAssistTable.getCommonAssists().forEach(commonAssist -> {
                // The control is optional. If it exists it must be a BasedataEdit or the cast
                // throws, but visibility is set and the key is removed even when no control
                // exists.
                Optional.ofNullable(view.getControl(commonAssist.key)).map(BasedataEdit.class::cast).ifPresent(commonAssistEdit -> {
                    ComAssistService.modifyCommonAssistField(commonAssist, commonAssistEdit);
                    commonAssistEdit.setMustInput(isBillView && commonAssist.isRequired);
                });
                view.setVisible(true, commonAssist.key);
                allComAssistKeys.remove(commonAssist.key);
            });
        }
        // 隐藏掉非表头的其他辅助核算
        view.setVisible(false, allComAssistKeys.toArray(new String[] {}));

        // showcomassist is shown only if at least one entity field was claimed by the table. For
        // example, with 3 comassist fields and one matching assist the count goes from 3 to 2, so
        // it is shown; with a null table both counts stay 3, so it is hidden.
        if (view instanceof ReportView) {
            view.setVisible(comAssistKeysCount != allComAssistKeys.size(), "showcomassist");
        }
    }

    /**
     * Every assist key must have a control on the view. A missing control becomes null and the
     * forEach call then throws NullPointerException. All edits share the single
     * ComAssistService.F7Listener.
     */
    public static void registerF7Listener(final ComAssistTable comAssistTable,
                                          final BillView view) {
        comAssistTable.getCommonAssists().stream()
            .map(commonAssist -> view.getControl(commonAssist.key))
            .map(BasedataEdit.class::cast)
            .forEach(comAssistEdit -> comAssistEdit.addBeforeF7SelectListener(ComAssistService.F7Listener));
    }

    public static void modifyListColumn(final ComAssistTable comAssistTable,
                                        final List<IListColumn> columns) {

        // 找出所有需要被置为不可见的辅助核算字段
        Set<IListColumn> toRemove = new HashSet<>(2);
        // Only ListColumn instances are considered; other IListColumn types stay untouched and are
        // never removed.
        columns.stream().filter(ListColumn.class::isInstance)
            .map(ListColumn.class::cast)
            .filter(col -> col.getFieldKey().startsWith("comassist"))
            .forEach(comAssistColumn -> {
                if (comAssistTable != null) {
                    Optional<CommonAssist> optionalCommonAssist = comAssistTable.getCommonAssist(
                        comAssistColumn.getFieldKey().split("\\.")[0]);
                    if (optionalCommonAssist.isPresent()) {
                        ComAssistService.modifyListColumn(optionalCommonAssist.get(), comAssistColumn);
                    } else {
                        // Unmatched columns, and all comassist columns when the table is null, are
                        // set invisible and collected. They are removed after the stream ends
                        // because removing them from the list during iteration would throw
                        // ConcurrentModificationException.
                        comAssistColumn.setVisible(0);
                        toRemove.add(comAssistColumn);
                    }
                } else {
                    comAssistColumn.setVisible(0);
                    toRemove.add(comAssistColumn);
                }
            });
        // 移除掉所有需要被置为不可见的辅助核算字段
        columns.removeAll(toRemove);
    }

    /**
     * This method has no null check on the table, so it must be non-null whenever any column key
     * starts with "comassist".
     */
    public static void modifyReportColumn(final ComAssistTable comAssistTable,
                                          final List<ReportColumn> columns) {
        columns.forEach(column -> {
            String fieldKey = column.getFieldKey();
            if (fieldKey.startsWith("comassist")) {
                // Every occurrence of "id" is stripped to get the assist key; for example
                // "comassist1id" becomes "comassist1".
                String comAssistKey = fieldKey.replace("id", "");
                Optional<CommonAssist> optionalCommonAssist
                        = comAssistTable.getCommonAssist(comAssistKey);
                if (optionalCommonAssist.isPresent()) {
                    column.setHide(false);
                    column.setCaption(optionalCommonAssist.get().getLocaleName());
                } else {
                    column.setHide(true);
                }
            }
        });
    }

    /**
     * The filter container must be present under "filtercontainerap". Its entity type and control
     * context are reused for every built column. Only assists that
     * CommonAssistUtil.showSpecifyFilter accepts for the view's bill form id produce a column, in
     * table order.
     */
    public static List<CommonFilterColumn> getCommonFilterColumns(final ComAssistTable comAssistTable, final ListView view) {
        FilterContainer filterContainer = (FilterContainer) view.getControl("filtercontainerap");
        MainEntityType entityType = filterContainer.getEntityType();
        ControlContext controlContext = filterContainer.getContext();
        return comAssistTable.getCommonAssists().stream()
            .filter(commonAssist -> CommonAssistUtil.showSpecifyFilter(commonAssist, view.getBillFormId()))
            .map(commonAssist -> ComAssistService.mapToCommonFilterColumn(commonAssist, entityType, view, controlContext))
            .collect(Collectors.toList());
    }

    /**
     * Builds at most one "in" filter per assist, in table order, on the property name that
     * propGetter gives for the assist key. Selected values take priority. Without them, the
     * data-permission ids for permOrgs are used, and an empty Optional from getDataPermIds adds no
     * filter at all, so an unselected, unrestricted assist leaves the query unfiltered.
     */
    private static List<QFilter> getComAssistFilters(final ComAssistTable comAssistTable,
                                                     final List<Long> permOrgs,
                                                     final BiFunction<String, CommonAssist, Set<Long>> valueGetter,
                                                     final Function<String, String> propGetter,
                                                     final String pkField) {
        List<QFilter> res = new LinkedList<>();
        for (CommonAssist commonAssist : comAssistTable.getCommonAssists()) {
            Set<Long> selectedValues = valueGetter.apply(pkField, commonAssist);
            if (CollectionUtils.isNotEmpty(selectedValues)) {
                res.add(new QFilter(propGetter.apply(commonAssist.key), "in", selectedValues));
            } else {
                ComAssistService.getDataPermIds(commonAssist, permOrgs, pkField)
                    .map(pks -> new QFilter(propGetter.apply(commonAssist.key), "in", pks))
                    .ifPresent(res::add);
            }
        }
        return res;
    }

    public static List<QFilter> getComAssistFilters(final ComAssistTable comAssistTable,
                                                    final List<Long> permOrgs,
                                                    final FilterInfo filterInfo,
                                                    final Function<String, String> propGetter,
                                                    final String pkField) {
        return getComAssistFilters(comAssistTable, permOrgs,
            (field, comAssist) -> {
                // The selection is read from the FilterInfo under the assist key, and pkField is
                // read as a long from each selected object. A null or empty collection yields an
                // empty set, which sends the helper to the permission fallback.
                DynamicObjectCollection dyos = filterInfo.getDynamicObjectCollection(comAssist.key);
                Set<Long> ids = new HashSet<>();
                if (CollectionUtils.isNotEmpty(dyos)) {
                    ids = dyos.stream().map(o -> o.getLong(field)).collect(Collectors.toSet());
                }
                return ids;
            },
            propGetter, pkField);
    }
}
