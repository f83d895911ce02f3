// Stand-in for the host platform: FilterCondition, written from its callers.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A filter as the filter grid saves it: rows of field, compare type and values, joined by and/or. */
public class FilterCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One row: the field, how it compares, its values (plain or as {"value": v}), and its link to the next row ("1" or, else and). */
    public static class FilterRow implements Serializable {
        private static final long serialVersionUID = 1L;
        private String fieldName, compareType, leftBracket = "", rightBracket = "", logic = "0";
        private List<Object> value = new ArrayList<>();
        public String getFieldName() { return fieldName; }
        public void setFieldName(String fieldName) { this.fieldName = fieldName; }
        public String getCompareType() { return compareType; }
        public void setCompareType(String compareType) { this.compareType = compareType; }
        public String getLeftBracket() { return leftBracket; }
        public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket; }
        public String getRightBracket() { return rightBracket; }
        public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket; }
        public String getLogic() { return logic; }
        public void setLogic(String logic) { this.logic = logic; }
        public List<Object> getValue() { return value; }
        public void setValue(List<Object> value) { this.value = value; }
    }
    private List<FilterRow> filterRow = new ArrayList<>();
    public List<FilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<FilterRow> filterRow) { this.filterRow = filterRow; }
}
