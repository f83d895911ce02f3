// Stand-in for the host platform: ConditionEntryInfo, written from its callers.
package kd.bos.coderule.api;

/** A start condition of a code rule: the property equals the value. */
public class ConditionEntryInfo {
    private String propertyName;
    private String propertyValue;

    public ConditionEntryInfo(String propertyName, String propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
