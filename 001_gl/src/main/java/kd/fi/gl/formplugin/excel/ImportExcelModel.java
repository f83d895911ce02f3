/*
 * Converts an ImportEntityMapping into a plain tree of maps that describes each importable column.
 * The top model holds the header columns keyed by the mapping's column keys. Its entries map holds
 * one model per entry of the mapping, each filled with that entry's columns only, so the tree is
 * two levels deep and nested models keep an empty entries map. Every column passes through
 * buildColumnInfo, which copies its index, display name, required flag and base data property and
 * adds a property map describing the kind of field.
 */
package kd.fi.gl.formplugin.excel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.plugin.impt.ImportEntityMapping;

/**
 * @description:创建excel设置模版数据
 */
public class ImportExcelModel {

    /**
     * Column descriptions keyed by the key used in the source mapping; this starts empty so a new
     * model can be filled in place.
     */
    private Map<String, ColumnInfo> cols = new HashMap<String, ColumnInfo>();

    /**
     * Nested models for entries, keyed by entry key; this is left empty for models built for an
     * entry.
     */
    private Map<String, ImportExcelModel> entries = new HashMap<String, ImportExcelModel>();

    public static ImportExcelModel creatExcelModel(ImportEntityMapping mapping) {
        ImportExcelModel model = new ImportExcelModel();

        Map<String, ImportEntityMapping.ColInfo> cols = mapping.getCols();
        Map<String, ColumnInfo> importCols = new HashMap<String, ColumnInfo>(cols.size());
        for (Map.Entry<String, ImportEntityMapping.ColInfo> entry : cols.entrySet()) {
            ColumnInfo columnInfo = buildColumnInfo(entry.getValue());
            importCols.put(entry.getKey(), columnInfo);
        }
        model.setCols(importCols);

        Map<String, ImportEntityMapping> entries = mapping.getEntries();
        Map<String, ImportExcelModel> importEntries = new HashMap<String, ImportExcelModel>(entries.size());
        for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
            ImportEntityMapping entryMapping = entry.getValue();
            // The new model's default empty column map is filled directly and then set back, so no
            // separate map is needed.
            ImportExcelModel entriesSub = new ImportExcelModel();
            Map<String, ColumnInfo> importEntriesSub = entriesSub.getCols();
            for (Map.Entry<String, ImportEntityMapping.ColInfo> col : entryMapping.getCols().entrySet()) {
                ColumnInfo columnInfo = buildColumnInfo(col.getValue());
                importEntriesSub.put(col.getKey(), columnInfo);
            }
            entriesSub.setCols(importEntriesSub);
            importEntries.put(entry.getKey(), entriesSub);
        }
        model.setEntries(importEntries);
        return model;
    }

    private static ColumnInfo buildColumnInfo(ImportEntityMapping.ColInfo value) {
        String basedataProp = value.getBasedataProp();
        Map<String, Object> property = new HashMap<>();
        // basedataPropType starts as the simple class name of the property and is then
        // overwritten. Any BasedataProp instance, subclasses included, reports BasedataProp, and a
        // ComboProp also carries its combo items. A class whose simple name is exactly FlexProp
        // reports FlexProp with its flex type id; this check runs after the others, so it wins if
        // more than one applies.
        String classSimpleName = value.getProperty().getClass().getSimpleName();
        property.put("basedataPropType", classSimpleName);
        if (value.getProperty() instanceof BasedataProp) {
            property.put("basedataPropType", "BasedataProp");
        } else if (value.getProperty() instanceof ComboProp) {
            property.put("basedataPropType", "ComboProp");
            property.put("comboItems", ((ComboProp) value.getProperty()).getComboItems());
        }
        if (classSimpleName.equals("FlexProp")) {
            property.put("basedataPropType", "FlexProp");
            property.put("flextypeid", ((FlexProp) value.getProperty()).getFlexTypeId());
        }
        ColumnInfo columnInfo = new ColumnInfo(value.getIndex(), value.getDisplayName(), value.isMustInput(),
                basedataProp);
        columnInfo.setProperty(property);
        // The flex column indexes taken from the mapping replace the empty default map that every
        // ColumnInfo starts with.
        columnInfo.setFlexColIndex(value.getFlexColIndex());
        return columnInfo;
    }

    public Map<String, ColumnInfo> getCols() {
        return cols;
    }

    public void setCols(Map<String, ColumnInfo> cols) {
        this.cols = cols;
    }

    public void addCols(Map<String, ColumnInfo> cols) {
        this.cols = cols;
    }

    public Map<String, ImportExcelModel> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, ImportExcelModel> entries) {
        this.entries = entries;
    }

    /**
     * Describes one column: its position, caption, whether input is required, the base data
     * property name, the kind-of-field map and the flex column indexes.
     */
    private static class ColumnInfo {
        private int index;
        private String displayName;

        private boolean mustInput;

        private String basedataProp;
        private Map<String, Object> property;

        private Map<Integer, String[]> flexColIndex = new HashMap<>();

        public ColumnInfo(int index, String displayName, boolean mustInput, String basedataProp) {
            this.index = index;
            this.displayName = displayName;
            this.mustInput = mustInput;
            this.basedataProp = basedataProp;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public void setMustInput(boolean mustInput) {
            this.mustInput = mustInput;
        }

        public String getBasedataProp() {
            return basedataProp;
        }

        public void setBasedataProp(String basedataProp) {
            this.basedataProp = basedataProp;
        }

        public Map<String, Object> getProperty() {
            return this.property;
        }

        public void setProperty(Map<String, Object> propertyType) {
            this.property = propertyType;
        }

        public Map<Integer, String[]> getFlexColIndex() {
            return flexColIndex;
        }

        public void setFlexColIndex(Map<Integer, String[]> flexColIndex) {
            this.flexColIndex = flexColIndex;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

}
