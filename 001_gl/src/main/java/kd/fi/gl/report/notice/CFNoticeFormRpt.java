/*
 * Drives the gl_cfnotice report form, which has send and receive report lists and check,
 * cancel-check and auto-check operations between them. New data defaults the org to a permitted
 * one, the currency to that org's local currency and the dates from today; picking another org
 * re-derives the currency. The org picker lists only orgs the user may view. A successful
 * operation refreshes the view only when its helper reports success. Unlike ACNoticeFormRpt, this
 * form runs no extension checks, does not handle a check-type field and does not drive button
 * visibility from a parameter.
 */
package kd.fi.gl.report.notice;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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

/**
 * {@link kd.bos.report.plugin.ReportFormPlugin report} form plugin for gl_cfnotice
 */
public class CFNoticeFormRpt extends AbstractReportFormPlugin implements RowClickEventListener, SelectRowsEventListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Permitted org ids for gl_cfnotice. When the list is empty, org and currency stay unset.
        List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_cfnotice", false, PermissonType.VIEW);
        long orgId = RequestContext.get().getOrgId();
        if (!orgPkList.isEmpty()) {
            // The login org is kept if permitted, otherwise the first permitted org is used.
            if (!orgPkList.contains(orgId)) {
                orgId = orgPkList.get(0);
            }
            this.getModel().setValue(NoticeRptConstant.ORG, orgId);
            // Currency follows the helper's local currency id for the chosen org.
            this.getModel().setValue(NoticeRptConstant.CURRENCY_FIELD, NoticeRptFormHelper.getLocalCurrencyId(orgId));
        }

        // 设置单据日期的默认值
        Date date = new Date();
        // Start and end dates are both derived from the same Date instance.
        this.getModel().setValue(NoticeRptConstant.START_DATE, NoticeRptFormHelper.getMonthStartDate(date));
        this.getModel().setValue(NoticeRptConstant.END_DATE, NoticeRptFormHelper.getMonthEndDate(date));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (NoticeRptConstant.ORG.equals(name)) {
            DynamicObject orgDO = (DynamicObject) newValue;
            // Clearing the org leaves the currency untouched.
            if (!Objects.isNull(orgDO)) {
                this.getModel().setValue(NoticeRptConstant.CURRENCY_FIELD,
                        NoticeRptFormHelper.getLocalCurrencyId(orgDO.getLong("id")));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl(NoticeRptConstant.ORG);
        // Every opening of the org picker passes through the filter below.
        orgEdit.addBeforeF7SelectListener(ORG_F7_SELECT_LISTENER);
    }

    private BeforeF7SelectListener ORG_F7_SELECT_LISTENER = e -> {
        // The permitted list is read again on each opening; an empty list gives an in-filter with
        // no ids.
        List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_cfnotice", false, PermissonType.VIEW);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgPkList));
    };

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        long orgId = 0;
        // The org id comes from the last query's filter rather than the model, and defaults to 0
        // when absent.
        DynamicObject orgDyn = (DynamicObject) this.getQueryParam().getFilter().getDynamicObject("org");
        if (null != orgDyn) {
            orgId = orgDyn.getLong("id");
        }
        boolean opResult = false;
        switch (operateKey) {
            case NoticeRptConstant.CHECKSTATUS:
                // Helpers run only when the platform operation succeeded, otherwise opResult stays
                // false.
                if (e.getOperationResult().isSuccess()) {
                    // The manual check runs directly, with no extension veto.
                    opResult = NoticeRptFormHelper.manualCheckNoticeOnRptForm((ReportList) getControl(NoticeRptConstant.SEND),
                            (ReportList) getControl(NoticeRptConstant.RECEIVE), "gl_cfnotice", orgId);
                }
                break;
            case NoticeRptConstant.CANCELCHECK:
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.cancelCheckNoticeOnRptForm((ReportList) getControl(NoticeRptConstant.SEND),
                            (ReportList) getControl(NoticeRptConstant.RECEIVE), "gl_cfnotice");
                }
                break;
            case NoticeRptConstant.AUTOCHECK:
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.autoCheckNoticeOnRptForm((ReportList) getControl(NoticeRptConstant.SEND),
                            (ReportList) getControl(NoticeRptConstant.RECEIVE), "gl_cfnotice", orgId);
                }
                break;
            case NoticeRptConstant.SELECT_ALL:
            case  NoticeRptConstant.SELECT_NONE:
                // "selectall" ends with "all" and selects; "selectnone" deselects.
                boolean action = operateKey.endsWith("all");
                // Both lists receive a synthetic selection event with the rows from
                // ReportUtils.selectAll as new rows and an empty old-row list.
                Stream.of(NoticeRptConstant.SEND, NoticeRptConstant.RECEIVE)
                        .map(this::getControl).map(ReportList.class::cast)
                        .forEach(list -> selectRowsChange(new SelectRowsEvent(list,
                                ReportUtils.selectAll(list, action, 1), Collections.emptyList())));
                break;
        }
        // The view is refreshed only when a helper returned true.
        if (opResult) {
            this.getView().refresh();
        }
    }

}
