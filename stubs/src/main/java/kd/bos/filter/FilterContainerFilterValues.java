// Stand-in for the host platform: FilterContainerFilterValues, written from its callers.
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

/** The values a filter container holds: fast filters and other (scheme) filters. */
public class FilterContainerFilterValues {
    private FilterKeyValueCollections fastFilterValues = new FilterKeyValueCollections("fastfilter");
    private FilterKeyValueCollections otherFilterValues = new FilterKeyValueCollections("schemefilter");
    public FilterKeyValueCollections getFastFilterValues() { return fastFilterValues; }
    public FilterKeyValueCollections getOtherFilterValues() { return otherFilterValues; }
    public static FilterContainerFilterValues deSerialize(String json) {
        return json == null || json.isEmpty() ? new FilterContainerFilterValues() : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, FilterContainerFilterValues.class);
    }
}
