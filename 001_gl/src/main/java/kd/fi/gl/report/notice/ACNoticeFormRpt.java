/*
 * Drives the gl_acnotice report form, which shows a send report list and a receive report list
 * side by side and offers check, cancel-check and auto-check operations between them. New data
 * defaults the org to one the user may view, the currency to that org's local currency and the
 * date range from today. Changing the org re-derives the currency and whether the check-type field
 * is shown. After a query, an org parameter decides whether the three check buttons appear. A
 * manual check may be vetoed by extension checkers, and the view is refreshed only when a helper
 * call reports success.
 */
package kd.fi.gl.report.notice;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.SystemParamHelper;

/**
 * {@link kd.bos.report.plugin.ReportFormPlugin report} form plugin for gl_acnotice
 */
public class ACNoticeFormRpt extends AbstractReportFormPlugin implements RowClickEventListener, SelectRowsEventListener {

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        DynamicObject orgDO = (DynamicObject) this.getModel().getValue(NoticeRptConstant.ORG);
        long orgId = orgDO == null ? 0 : orgDO.getLong("id");
        // Reads the showgenvoucher parameter for the org, using id 0 when no org is set. Only a
        // String value "1" hides the buttons; "0", any other value or a non-String object leaves
        // them shown.
        Object result = SystemParamHelper.getObjectParam("showgenvoucher", orgId);
        if (result != null) {
            boolean visiable = !Objects.equals(result, "1");
            this.getView().setVisible(visiable, NoticeRptConstant.CHECKSTATUS, NoticeRptConstant.CANCELCHECK, NoticeRptConstant.AUTOCHECK);
        } else {
            // A missing parameter is treated like any value other than "1", so the buttons stay
            // visible.
            this.getView().setVisible(Boolean.TRUE, NoticeRptConstant.CHECKSTATUS, NoticeRptConstant.CANCELCHECK, NoticeRptConstant.AUTOCHECK);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These are the org ids the user may view for gl_acnotice. When the list is empty, neither
        // org nor currency is defaulted and the user must pick them.
        List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_acnotice", false, PermissonType.VIEW);
        long orgId = RequestContext.get().getOrgId();
        if (!orgPkList.isEmpty()) {
            // Keeps the login org when it is permitted, otherwise falls back to the first
            // permitted org.
            if (!orgPkList.contains(orgId)) {
                orgId = orgPkList.get(0);
            }
            this.getModel().setValue(NoticeRptConstant.ORG, orgId);
            // Currency is set from the helper's local currency id for the org just chosen.
            this.getModel().setValue(NoticeRptConstant.CURRENCY_FIELD, NoticeRptFormHelper.getLocalCurrencyId(orgId));
        }

        // 设置单据日期的默认值
        Date date = new Date();
        // Both bounds are computed from the same Date instance, so start and end come from one
        // moment.
        this.getModel().setValue(NoticeRptConstant.START_DATE, NoticeRptFormHelper.getMonthStartDate(date));
        this.getModel().setValue(NoticeRptConstant.END_DATE, NoticeRptFormHelper.getMonthEndDate(date));

    }

    /**
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterBindData(java.util.EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object org = this.getModel().getValue(NoticeRptConstant.ORG);
        // Check-type visibility depends on an org parameter, so it is recomputed whenever data is
        // bound, not only when the org changes.
        setCheckTypeVisiable((DynamicObject) org);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, so in a batch change only that entry's new
        // value is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (NoticeRptConstant.ORG.equals(name)) {
            DynamicObject orgDO = (DynamicObject) newValue;
            // Visibility is recomputed even when the org is cleared; a null org is looked up as id
            // 0.
            setCheckTypeVisiable(orgDO);
            // The currency is left unchanged when the org is cleared.
            if (!Objects.isNull(orgDO)) {
                this.getModel().setValue(NoticeRptConstant.CURRENCY_FIELD,
                        NoticeRptFormHelper.getLocalCurrencyId(orgDO.getLong("id")));
            }
        }
    }

    private void setCheckTypeVisiable(DynamicObject orgDO) {
        long orgId = orgDO == null ? 0 : orgDO.getLong("id");
        // acnloccurenbale defaults to false, so an org without this parameter hides the check
        // type.
        boolean locEnable = SystemParamHelper.getBooleanParam("acnloccurenbale", orgId, false);
        getView().setVisible(locEnable, NoticeRptConstant.CHECKTYPE);
        if (!locEnable) {
            // Resetting to "0" stops a hidden field from carrying an earlier choice into the next
            // query.
            getModel().setValue(NoticeRptConstant.CHECKTYPE, "0");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl(NoticeRptConstant.ORG);
        // The F7 filter is attached here so that every opening of the org picker is limited to
        // permitted orgs.
        orgEdit.addBeforeF7SelectListener(ORG_F7_SELECT_LISTENER);
    }

    private BeforeF7SelectListener ORG_F7_SELECT_LISTENER = e -> {
        // The permitted list is read again each time the picker opens. An empty list gives an
        // in-filter with no ids.
        List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_acnotice", false, PermissonType.VIEW);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgPkList));
    };

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        long orgId = 0;
        // The org is taken from the filter of the query last run, not from the model field. It
        // stays 0 when that filter has no org.
        DynamicObject orgDyn = (DynamicObject) this.getQueryParam().getFilter().getDynamicObject("org");
        if (null != orgDyn) {
            orgId = orgDyn.getLong("id");
        }
        boolean opResult = false;
        switch (operateKey) {
            case NoticeRptConstant.CHECKSTATUS:
                // Each check operation calls its helper only when the platform operation itself
                // succeeded.
                if (e.getOperationResult().isSuccess()) {
                    PluginProxy<kd.sdk.fi.gl.extpoint.notice.INoticeCheck> pluginProxy = PluginProxy.create(null,
                            kd.sdk.fi.gl.extpoint.notice.INoticeCheck.class,
                            "kd.sdk.fi.gl.extpoint.notice.INoticeCheck.extCheck", null);
                    // callReplace collects one Boolean per registered extension; when none is
                    // registered the list is empty.
                    List<Boolean> extCheckList = pluginProxy.callReplace(checker -> checker.extCheck(getControl(NoticeRptConstant.SEND), getControl(NoticeRptConstant.RECEIVE)));
                    Optional<Boolean> checkOptional = extCheckList.stream().filter(x -> !x).findAny();
                    // A single false from any extension skips the manual check, so opResult stays
                    // false and no refresh happens. An empty list lets the check run.
                    if (!checkOptional.isPresent()) {
                        // 插件未配置，或者所有插件检验通过
                        // 正常执行核销
                        opResult = NoticeRptFormHelper.manualCheckNoticeOnRptForm((ReportList) getControl(NoticeRptConstant.SEND),
                                (ReportList) getControl(NoticeRptConstant.RECEIVE), "gl_acnotice", orgId);
                    }
                }
                break;
            case NoticeRptConstant.CANCELCHECK:
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.cancelCheckNoticeOnRptForm((ReportList) getControl(NoticeRptConstant.SEND),
                            (ReportList) getControl(NoticeRptConstant.RECEIVE), "gl_acnotice");
                }
                break;
            case NoticeRptConstant.AUTOCHECK:
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.autoCheckNoticeOnRptForm((ReportList) getControl(NoticeRptConstant.SEND),
                            (ReportList) getControl(NoticeRptConstant.RECEIVE), "gl_acnotice", orgId);
                }
                break;
            case NoticeRptConstant.SELECT_ALL:
            case NoticeRptConstant.SELECT_NONE:
                // "selectall" ends with "all" and selects; "selectnone" does not, so it deselects.
                boolean action = operateKey.endsWith("all");
                // Each list gets a synthetic event that carries the rows from
                // ReportUtils.selectAll as new rows and no old rows, and it is passed to
                // selectRowsChange.
                Stream.of(NoticeRptConstant.SEND, NoticeRptConstant.RECEIVE)
                        .map(this::getControl).map(ReportList.class::cast)
                        .forEach(list -> selectRowsChange(new SelectRowsEvent(list,
                                ReportUtils.selectAll(list, action, 1), Collections.emptyList())));
                break;
        }
        // The refresh happens only after a helper reports success, so a failed or vetoed operation
        // leaves the lists as they were.
        if (opResult) {
            this.getView().refresh();
        }
    }

}
