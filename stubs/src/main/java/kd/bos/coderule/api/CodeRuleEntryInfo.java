// Stand-in for the host platform: CodeRuleEntryInfo, written from its callers.
package kd.bos.coderule.api;

/**
 * One part of a number: fixed text (format), system or field date (format is the date pattern), a field value
 * (valueAtribute), or the sequence (length digits, from initial by step).
 */
public class CodeRuleEntryInfo {
    private String attributeType;
    private String valueAtribute;
    private String format;
    private int length;
    private String splitSign;
    private boolean visable = true;
    private boolean isSortItem;
    private int initial = 1;
    private int step = 1;

    public String getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public String getValueAtribute() {
        return valueAtribute;
    }

    public void setValueAtribute(String valueAtribute) {
        this.valueAtribute = valueAtribute;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getSplitSign() {
        return splitSign;
    }

    public void setSplitSign(String splitSign) {
        this.splitSign = splitSign;
    }

    public boolean getVisable() {
        return visable;
    }

    public void setVisable(boolean visable) {
        this.visable = visable;
    }

    public boolean getIsSortItem() {
        return isSortItem;
    }

    public void setIsSortItem(boolean isSortItem) {
        this.isSortItem = isSortItem;
    }

    public int getInitial() {
        return initial;
    }

    public void setInitial(int initial) {
        this.initial = initial;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
