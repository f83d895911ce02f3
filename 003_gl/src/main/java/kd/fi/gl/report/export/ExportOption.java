/*
 * Holds the mutable settings for a subsidiary-ledger export: sheet size caps, whether output is
 * split per organization, the organization being exported, the entity id, a row-storage recycling
 * switch and the progress sink used for feedback. The exporter overwrites the organization fields
 * on this one object before each organization is fed, so anyone reading them sees the current
 * organization's values.
 */
package kd.fi.gl.report.export;

import kd.bos.mvc.export.ExportProgress;

public class ExportOption {
    // 默认单个sheet页最多100w行，默认最多100个sheet页。
    private int sheetRowLimit = 1000000;
    private int sheetLimit = 100;
    private boolean splitByOrg = true;
    private String orderfilter = "1";
    private String orgName;
    private String conditionOrgName;
    private Long orgId;
    private ExportProgress exportProgress;

    /**
     * Computed in int arithmetic. The defaults give 100 × 1,000,000 = 100,000,000 rows. Settings
     * whose product exceeds 2,147,483,647 wrap around to a wrong value.
     */
    public int getTotalLimit() {
        return this.getSheetLimit() * this.getSheetRowLimit();
    }

    public int getSheetRowLimit() {
        return sheetRowLimit;
    }

    public void setSheetRowLimit(int sheetRowLimit) {
        this.sheetRowLimit = sheetRowLimit;
    }

    public int getSheetLimit() {
        return sheetLimit;
    }

    public void setSheetLimit(int sheetLimit) {
        this.sheetLimit = sheetLimit;
    }

    public boolean isSplitByOrg() {
        return splitByOrg;
    }

    public void setSplitByOrg(boolean splitByOrg) {
        this.splitByOrg = splitByOrg;
    }

    public String getOrderfilter() {
        return orderfilter;
    }

    public void setOrderfilter(String orderfilter) {
        this.orderfilter = orderfilter;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getConditionOrgName() {
        return conditionOrgName;
    }

    public void setConditionOrgName(String conditionOrgName) {
        this.conditionOrgName = conditionOrgName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public ExportProgress getExportProgress() {
        return exportProgress;
    }

    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }

    public boolean isRecycleRowStorage() {
        return isRecycleRowStorage;
    }

    public void setRecycleRowStorage(boolean recycleRowStorage) {
        isRecycleRowStorage = recycleRowStorage;
    }

    /**
     * Declared after its accessors, but it is still initialized to false before any constructor
     * code runs.
     */
    private boolean isRecycleRowStorage = false;
    private String entityID;

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }
}
