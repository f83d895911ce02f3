/*
 * Resolves values typed for a flex (dimension) field into ids of the records they name, matching
 * each input against either the number or the name property of the target entity.
 * batchGetFlexValue chooses the query entity from the flex property's value type and builds its
 * filters: base data adds a permission filter for mainOrgId plus an org filter for the two org
 * entities, and assistant data queries the assistant detail entity limited to the property's
 * assistant type. queryValue returns a multimap from matched value to id, and check requires
 * exactly one id per input before the results are mapped in input order.
 */
package kd.fi.gl.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.enums.basedata.AssistValueType;

public class FlexValueReader {

    /**
     * Organization passed to the base-data and assistant-data filter helpers, so only records
     * visible to it can match.
     */
    protected long mainOrgId;

    /**
     * Chooses which property of the query entity the inputs are compared with.
     */
    protected MatchMode matchMode;

    public FlexValueReader(long mainOrgId, MatchMode matchMode) {
        this.mainOrgId = mainOrgId;
        this.matchMode = matchMode;
    }

    /**
     * With a single input, distinct has no effect, and element 0 is either the one matched id or
     * the empty string for unsupported value types.
     */
    public Object getSingleFlexValue(String flexField, Object value) {
        return batchGetFlexValue(flexField, true, value).get(0);
    }

    /**
     * With distinct false, the result has one id per input in the same order. With distinct true,
     * repeats are dropped, keeping the first occurrence: inputs ["A","B","A"] resolving to [5,7,5]
     * return [5,7]. Two different inputs that resolve to the same id also collapse. Throws if any
     * input has zero or several matches.
     */
    public List<Object> batchGetFlexValue(String flexField, boolean distinct, Object... values) {
        QFilterBuilder qFilterBuilder = new QFilterBuilder();
        FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
        String queryEntity;
        // Any value type other than base data or assistant data returns a one-element list holding
        // "" without running a query.
        switch (AssistValueType.getTypeEnum(flexProperty.getValueType())) {
            case baseData:
                queryEntity = flexProperty.getValueSource();
                QFilter baseDatapermissionFilter = getBaseDataFilter(queryEntity);
                qFilterBuilder.add(baseDatapermissionFilter);
                if ("bos_adminorg".equals(queryEntity)) {
                    qFilterBuilder.add(OrgFilterUtils.getOrgFilterByEntityId(queryEntity, false));
                } else if ("bos_org".equals(queryEntity)) {
                    // An org function of 0 is replaced by "10", and any other value is passed as
                    // its decimal text, for example 5 becomes "5".
                    String orgFunc = (flexProperty.getOrgFunc() == 0) ? "10" : String.valueOf(flexProperty.getOrgFunc());
                    qFilterBuilder.add(OrgFilterUtils.getOrgFilterByViewType(orgFunc, false));
                }
                break;
            case assistData:
                queryEntity = "bos_assistantdata_detail";
                // Throws NumberFormatException if the assistant type is not numeric text.
                long assistantTypeId = Long.parseLong(flexProperty.getAssistantType());
                QFilter assistantPermissionFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, mainOrgId);
                qFilterBuilder.add(assistantPermissionFilter).addEqual(ASSISTANT_GROUP, assistantTypeId);
                break;
            default:
                return Collections.singletonList("");
        }
        // The same property name serves as the IN filter field, the selected column and the
        // multimap key, so a lookup succeeds only when an input equals the stored column value
        // under Object.equals.
        DynamicProperty filterProp = matchMode.parser.getProperty(queryEntity);
        qFilterBuilder.addIn(filterProp.getName(), values);

        Multimap<Object, Object> valuesMap = queryValue(queryEntity, qFilterBuilder.toArray(new QFilter[0]), filterProp.getName());
        // Must run before the mapping below, which calls iterator().next() and would fail on an
        // input with no match.
        check(flexProperty.getGLName(), values, valuesMap, filterProp.getDisplayName().getLocaleValue());
        Stream<Object> resultStream = Arrays.stream(values).map(value -> valuesMap.get(value).iterator().next());

        return distinct ? resultStream.distinct().collect(Collectors.toList()) : resultStream.collect(Collectors.toList());
    }

    /**
     * Checks every input in order and throws on the first one with no match (case 0) or with
     * several distinct ids (default). The message carries the flex GL name, the match property's
     * display name and the input.
     */
    private void check(String flexName, Object[] values, Multimap<Object, Object> valuesMap, String filterPropName) {
        for (Object value : values) {
            switch (valuesMap.get(value).size()) {
                case 0:
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：根据%2$s=%3$s找不到对应的维度值。",
                            "FlexValueReader_0", GLApp.instance.commonModule()),
                            flexName, filterPropName, value));
                case 1:
                    continue;
                default:
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：根据%2$s=%3$s找到多个维度值。",
                            "FlexValueReader_1", GLApp.instance.commonModule()),
                            flexName, filterPropName, value));
            }
        }
    }

    /**
     * A null permission filter from the helper is replaced by an always-true 1=1 filter, so the
     * builder never receives null.
     */
    private QFilter getBaseDataFilter(String entityId) {
        return Optional.ofNullable(BaseDataServiceHelper.getBaseDataFilter(entityId, mainOrgId)).orElseGet(() -> QFilter.of("1=1"));
    }

    /**
     * Uses the entity's master-id field as the returned key when the helper gives a non-empty
     * name, and otherwise uses "id". Because HashMultimap stores each key and value pair once,
     * several rows that share one master id count as a single match in check.
     */
    private Multimap<Object, Object> queryValue(String queryEntity, QFilter[] qFilters, String filterProp) {
        Multimap<Object, Object> result = HashMultimap.create();

        String masterIdField = MasterBaseDataUtils.getMasterIdField(queryEntity);
        String pkField = StringUtils.isEmpty(masterIdField) ? "id" : masterIdField;
        QueryServiceHelper.queryDataSet("FlexValueReader#queryValue", queryEntity, String.join(",", filterProp, pkField), qFilters, null)
                .forEachRemaining(row -> result.put(row.get(filterProp), row.get(pkField)));
        return result;
    }

    /**
     * Maps an entity id to the property that inputs are matched against.
     */
    interface Parser {
        DynamicProperty getProperty(String entityId);
    }

    /**
     * Both modes load the entity's metadata, cast it to BasedataEntityType and return its number
     * property or its name property.
     */
    public enum MatchMode {
        NUMBER(entityId -> {
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityId);
            return dataEntityType.getProperty(dataEntityType.getNumberProperty());
        }),
        NAME(entityId -> {
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityId);
            return dataEntityType.getProperty(dataEntityType.getNameProperty());
        });

        private final Parser parser;

        MatchMode(Parser parser) {
            this.parser = parser;
        }
    }

    /**
     * Field on bos_assistantdata_detail that batchGetFlexValue compares with the assistant type
     * id.
     */
    private static final String ASSISTANT_GROUP = "group";

}
