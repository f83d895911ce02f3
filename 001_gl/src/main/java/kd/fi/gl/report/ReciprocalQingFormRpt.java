/*
 * Runs a report form with an embedded analysis frame (qinganalysisap). Initialization limits the
 * voucher filter grid to a fixed set of gl_voucher fields, and new data fills the currency combo
 * and hides the frame. Each query first shows the frame and saves the Base64-serialized query
 * parameters in the page cache. After the query, it posts a re-extract message so the frame
 * reloads. The account picker offers only leaf, check-enabled accounts allowed for the form's org
 * and book type.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;

public class ReciprocalQingFormRpt extends GLRptTemplatePlugin {
    /**
     * Page cache key under which beforeQuery keeps the serialized parameters of the latest query,
     * overwriting the previous ones.
     */
    private static final String CACHE_RECIPROCAL_QUERY_PARAM = "reciprocalqueryparam";
    private static final String QINGANALYSIS = "qinganalysisap";

    @Override
    public void initialize() {
        super.initialize();
        FilterGrid filterGrid = getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        setVoucherFilterFields(filterGrid);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit account = getControl("account");

        // Runs each time the account list opens, so it reads the org and book type current at that
        // moment. The filters are appended to the list's own, narrowing rather than replacing
        // them.
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            IDataModel model = this.getModel();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            Long orgId = (Long) model.getValue("org_id");
            Long bookTypeId = (Long) model.getValue("booktype_id");
            qFilters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), bookTypeId));
            QFilter qf = new QFilter("isleaf", "=", true).and(new QFilter("accheck", "=", true));
            qFilters.add(qf);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCurrency();
        // The frame stays hidden until the first query, when beforeQuery shows it.
        getView().setVisible(false, QINGANALYSIS);
    }

    private void initCurrency() {
        List<ComboItem> currColl = new ArrayList<>();
        // A null filter loads every currency; each item uses the currency id as its value and the
        // name as its caption.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
        for (DynamicObject obj : coll) {
            ComboItem item = new ComboItem();
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            currColl.add(item);
        }
        // The all-currency option is appended after the real currencies, so it is always the last
        // item.
        ComboItem allCur = new ComboItem();
        allCur.setValue("allcurrency");
        allCur.setCaption(getAllCurrency());
        currColl.add(allCur);
        ComboEdit currency = getControl("currency");
        currency.setComboItems(currColl);
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        getView().setVisible(true, QINGANALYSIS);
        // Stored before the query runs, so the cached parameters match the query whose results
        // afterQuery then asks the frame to fetch.
        getPageCache().put(ReciprocalQingFormRpt.CACHE_RECIPROCAL_QUERY_PARAM, SerializationUtils.serializeToBase64(queryParam));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // 通知轻分析控件重新提取数据
        refetchQingData();
    }

    private void refetchQingData() {
        IFrameMessage message = new IFrameMessage();
        // Asks the frame's content to extract its data again; afterQuery sends this once each
        // query has finished.
        message.setType("reExtractData");
        IFrame frame = getView().getControl("qinganalysisap");
        frame.postMessage(message);
    }


    private void setVoucherFilterFields(FilterGrid filterGrid) {
        // The list replaces the grid's filter keys, so only these nineteen voucher fields can be
        // filtered on; the capacity matches their count.
        List<String> filterFileds = new ArrayList<>(19);
        filterFileds.add("billno");
        filterFileds.add("edescription");
        filterFileds.add("vouchertype.number");
        filterFileds.add("bizdate");
        filterFileds.add("bookeddate");
        filterFileds.add("description");
        filterFileds.add("billstatus");
        filterFileds.add("ispost");
        filterFileds.add("creator.number");
        filterFileds.add("auditor.number");
        filterFileds.add("cashier.number");
        filterFileds.add("poster.number");
        filterFileds.add("debitori");
        filterFileds.add("creditori");
        filterFileds.add("debitlocal");
        filterFileds.add("creditlocal");
        filterFileds.add("debitrpt");
        filterFileds.add("creditrpt");
        filterFileds.add("businessnum");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

}
