/*
 * Exports the subledger per organization: clears the single org filter item and sets the orgs list
 * filter to just the current organization.
 */
package kd.fi.gl.report.exportall.multiorg.task;

import java.util.Collections;

import kd.bos.entity.report.FilterInfo;

/**
 * 多组织引出明细分类账：明细分类账按组织列表（orgs）过滤
 */
public class SubLedgerMultiOrgExportTask extends MultipleOrgReportExportTask {

    @Override
    protected void setOrg(FilterInfo filter, Long orgId) {
        filter.addFilterItem("org", null);
        filter.addFilterItem("orgs", Collections.singletonList(orgId));
    }
}
