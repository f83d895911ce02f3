/*
 * Customizes a report form that queries through the base subledger plugin. It decides
 * base-currency mode from a cached query type and forces the account column into the width map. It
 * links voucher numbers to their vouchers and limits the account picker to entries with isassist =
 * 1. Before each query it adds the page id and resolves the openType filter from the form's show
 * parameter, and after the query it clears that parameter. For large-data batches it bypasses the
 * base row processing and only copies configured display fields from voucher data onto each row.
 */
package kd.fi.gl.report;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

public class AuxSubLedgerFormRpt extends BaseAuxSubLedgerFormRpt {

    /**
     * Overrides the base formatting with no action, so the filter summary is not reformatted here.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent formatShowFilterEvent) {
        // 无需设置
    }

    @Override
    protected boolean isBasecurrency(FilterInfo filter) {
        // The filter argument is ignored: the currency mode comes from JSON cached in the report
        // distributed cache under a fixed key, and both BASE and NATIVE count as base currency.
        String cValue = CacheHelper.getDistributeCache(CacheModule.report).get("AuxSubLedgerQueryRpt-qpRpt");
        CurType queryType = (CurType) SerializationUtils.fromJsonString(cValue, CurType.class);
        return queryType == CurType.BASE || queryType == CurType.NATIVE;
    }

    /**
     * showAcct必传true
     */
    @Override
    protected Map<String, String> getColWidth(boolean showCurrencyCol, boolean exportExcel, boolean isBaseCurrency,
                                              boolean showQty, boolean showPrice, DynamicObject acctPage, boolean showAcct) {
        // Whatever showAcct the caller passes, true is forwarded, so the account column's width is
        // always included.
        return super.getColWidth(showCurrencyCol, exportExcel, isBaseCurrency, showQty, showPrice, acctPage, true);
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap", "exportcuracc");
        ReportList list = (ReportList) getControl("reportlistap");
        list.addHyperClickListener(evt -> {
            // The clicked row is taken from the model's current row of the report list rather than
            // from the event.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
            String fieldName = evt.getFieldName();
            switch (fieldName) {
                case "voucherno":
                    long voucherId = rowData.getLong("voucherid");
                    long orgId = rowData.getLong("org_id");
                    // A voucher id of 0 means the row carries no voucher, so the click does
                    // nothing.
                    if (voucherId != 0) {
                        VoucherUtil.hyperVoucher(orgId, voucherId, this.getView());
                    }
                    break;
            }
        });
        BasedataEdit acc = (BasedataEdit) getControl("account");
        acc.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().add(new QFilter("isassist", "=", "1"));//只查辅助核算科目
        });
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        queryParam.getCustomParam().put("pageId", getView().getPageId());
        Object openType = this.getView().getFormShowParameter().getCustomParam("openType");
        FilterItemInfo openTypeFilter = queryParam.getFilter().getFilterItem("openType");
        // 如果有openType类型参数，优先使用
        if (Objects.nonNull(openType)) {
            queryParam.getFilter().addFilterItem("openType", openType);
        }
        else if (Objects.nonNull(openTypeFilter)) {
            openTypeFilter.setValue("");
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Clearing and re-caching the show parameter makes the next beforeQuery take the blanking
        // branch unless a new openType is supplied.
        getView().getFormShowParameter().setCustomParam("openType", null);
        getView().cacheFormShowParameter();
    }

    @Override
    public void processRowData(String name, DynamicObjectCollection data, ReportQueryParam param) {
        ReportBatchQueryInfo reportBatchQueryInfo = param.byBatchInfo();
        // Small result sets keep the base processing, while large-data batches only receive the
        // appended voucher fields.
        if (!reportBatchQueryInfo.isLargeData()) {
            super.processRowData(name, data, param);
        }
        else {
            // 设置追加的列
            List<ReportFieldSettingVo> displayFields = ReportFieldSettingUtil.getDisplayFieldConfigList(getView().getEntityId());

            // 获取凭证信息
            Map<Long, DynamicObject> vchMap = ReportUtils.getVoucherInfo(displayFields, data);

            for (DynamicObject row : data) {
                Long fentryid = row.getLong("fentryid");
                // Rows with entry id 0 have no voucher entry to look up, and with no configured
                // fields there is nothing to copy.
                if (fentryid == 0 || displayFields == null || displayFields.isEmpty())
                    continue;

                DynamicObject voucherObj = vchMap.get(fentryid);
                for (ReportFieldSettingVo vo : displayFields) {
                    // vchMap is keyed by voucher entry id, and each configured field takes the
                    // voucher value stored under its field mark.
                    row.set(vo.getField(), voucherObj.get(vo.getFieldMark()));
                }
            }
        }
    }
}
