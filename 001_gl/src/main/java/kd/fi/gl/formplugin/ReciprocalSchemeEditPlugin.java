/*
 * Edit form for a reciprocal scheme. It seeds organization, account table and currency from show
 * parameters, narrows the account picker, and edits the voucher filter through a modal
 * gl_voucher_filter form. A click on voucherfilter opens that form with the current JSON, account
 * table and organization. Its close callback, matched by the same action id, writes back the JSON
 * and a reformatted description. Saving is cancelled when number is empty or the filter JSON is
 * longer than 2000 characters.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GLUtil;

public class ReciprocalSchemeEditPlugin extends AbstractFormPlugin {

    private static final String GL_VOUCHER_FILTER = "gl_voucher_filter";// 凭证过滤器表单

    private static final String ORG = "org";// 组织

    protected static final String ID = "id";// ID
    protected static final String USEORG = "useorg";// 使用组织
    protected static final String VOUCHERFILTER = "voucherfilter";// 凭证过滤器
    protected static final String VOUCHERFILTERJSON = "voucherfilterjson";// 凭证过滤器，json文件
    protected static final String ACCOUNTTABLE = "accounttable";// 科目表
    protected static final String SRCACCTABLE = "srcacctable";// 来源科目表
    protected static final String RECIPROCALSCHEMEFIELD = "reciprocalschemefield";
    protected static final String _ID = "_id";

    @Override
    public void initialize() {
        super.initialize();
        // The voucherfilter field is clickable, so a click opens the filter form rather than
        // allowing free text entry.
        this.addClickListeners(new String[] {VOUCHERFILTER });
    }

    @Override
    public void click(EventObject evt) {
        // Only the voucherfilter key is handled; any other clicked control does nothing here.
        Control ctlSource = (Control)evt.getSource();
        if (VOUCHERFILTER.equals(ctlSource.getKey()))
            showVoucherFilterForm();
    }

    private void showVoucherFilterForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(GL_VOUCHER_FILTER);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String voucherfilter = (String)getModel().getValue(VOUCHERFILTERJSON);// 凭证过滤器json
        // ACCOUNTTABLE + "_" + ID reads "accounttable_id", the account table's primary key, which
        // is passed to the filter form as srcacctable.
        Long srcacctableid = (Long)getModel().getValue(ACCOUNTTABLE + "_" + ID);//科目表

        showParameter.setCustomParam("voucherfilterjson", voucherfilter);
        showParameter.setCustomParam("srcacctable", srcacctableid);

        Long orgId = (Long)getModel().getValue(USEORG + "_" + ID);// 核算组织
        showParameter.setCustomParam(ORG, orgId);
        showParameter.setCustomParam(RECIPROCALSCHEMEFIELD, true);

        // The action id VOUCHERFILTER is what closedCallBack checks to recognise this form's
        // return.
        CloseCallBack closeCallBack = new CloseCallBack(this, VOUCHERFILTER);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "voucherfilter":
                // The new value is turned into text. An empty text resets the stored JSON to an
                // object with an empty filterRow list, so the JSON cannot keep filter rows the
                // description no longer shows.
                String voucherfilter = e.getChangeSet()[0].getNewValue() + "";
                if (StringUtils.isEmpty(voucherfilter))
                    getModel().setValue(VOUCHERFILTERJSON, "{\"filterRow\":[]}");
                break;
            default:
                break;
        }
    }

    /**
     * 关闭窗口的重写
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Closing without return data leaves both fields unchanged.
        if (closedCallBackEvent.getReturnData() != null) {
            String actionId = closedCallBackEvent.getActionId();// 当前关闭窗口ID
            if (VOUCHERFILTER.equals(actionId)) {
                Map<String, String> dataMap = (Map<String, String>)closedCallBackEvent.getReturnData();
                // The returned map must carry a voucherfilter entry; a null description would
                // throw on replaceAll.
                String desc = dataMap.get(VOUCHERFILTER);
                // 排版
                desc = desc.replaceAll("        ", "  ");  // 8个空格替换成2个空格
                // The JSON goes to voucherfilterjson and the readable text to voucherfilter. These
                // are the same pair that the click handler sends back to the filter form next
                // time.
                getModel().setValue(VOUCHERFILTERJSON, dataMap.get(VOUCHERFILTERJSON));
                getModel().setValue(VOUCHERFILTER, desc);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        FormShowParameter fsp = this.getView().getFormShowParameter();

        Map<String, Object> map = fsp.getCustomParams();

        if (map != null && !map.isEmpty()) {
            // A missing parameter becomes 0. Values are read through toString, so either numbers
            // or numeric strings are accepted; anything else makes Long.valueOf throw.
            Long accountTableId = (map.get("accounttable") == null ? Long.valueOf(0L) : Long.valueOf(map.get("accounttable").toString()));
            Long orgId = (map.get("org") == null ? Long.valueOf(0L) : Long.valueOf(map.get("org").toString()));
            Long booksTypeId = (map.get("accounttype") == null ? Long.valueOf(0L) : Long.valueOf(map.get("accounttype").toString()));

            // Both the base-data field and its _id field are set to the same id.
            getModel().setValue("accounttable", accountTableId);
            getModel().setValue("accounttable_id", accountTableId);
            getModel().setValue("useorg_id", orgId);
            getModel().setValue("useorg", orgId);

            // The account table id is kept in the page cache as a string.
            getPageCache().put("accounttable", accountTableId.toString());

            // The base currency comes from the account book for this org and the book type passed
            // as accounttype. If no book matches, currency is left unchanged.
            DynamicObject glBook = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency", new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", booksTypeId) });
            if (glBook != null) {
                getModel().setValue("currency", new String[] { glBook.getString("basecurrency") });
            }
        }
    }

    @Override
    public void registerListener(EventObject e)
    {
        BasedataEdit account = this.getControl("account");
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Assumes useorg and accounttable already hold values, as afterCreateNewData sets
            // them; otherwise the getLong calls fail.
            DynamicObject org = (DynamicObject)getModel().getValue("useorg");

            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(org.getLong("id")));
            QFilter accounttableFilter = new QFilter("accounttable", "=", Long.valueOf(((DynamicObject)getModel().getValue("accounttable")).getLong("id")));
            QFilter isLeafQfFilter = new QFilter("isleaf", "=", "1");
            QFilter isAccheckFilter = new QFilter("accheck", "=", "1");// 专项核算科目
            // Besides org, table, leaf and accheck, only accounts whose enddate is on or after
            // GLUtil.getEndDate() are offered.
            QFilter qdate = new QFilter("enddate", ">=", GLUtil.getEndDate());
            qFilters.add(qdate);
            qFilters.add(filter);
            qFilters.add(accounttableFilter);
            qFilters.add(isLeafQfFilter);
            qFilters.add(isAccheckFilter);

            sp.setCustomParam("acct_filter", Boolean.valueOf(true));
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate)args.getSource();
            IDataModel model = getModel();
            String operateKey = formOp.getOperateKey();
            if ("save".equals(operateKey)) {
                String number = (String)model.getValue("number");
                String voucherfilterjson = (String)model.getValue("voucherfilterjson");
                // The number check runs first and returns, so only one tip is shown per save
                // attempt.
                if (kd.bos.util.StringUtils.isEmpty(number)) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u3002", "ReciprocalSchemeEditPlugin_0", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE.booleanValue());
                    return;
                }
                // The limit is inclusive: a 2000-character JSON saves, while one of 2001
                // characters cancels the save.
                if ((kd.bos.util.StringUtils.isNotEmpty(voucherfilterjson)) && (voucherfilterjson.length() > 2000)) {
                    getView().showTipNotification(ResManager.loadKDString("\u5b57\u6bb5\uff1a\u201c\u51ed\u8bc1\u8fc7\u6ee4\u201d\u8f93\u5165\u957f\u5ea6\u8d85\u51fa\u9650\u5b9a\u8303\u56f4[0,2000]\u3002", "ReciprocalSchemeEditPlugin_0", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE.booleanValue());
                }
            }
        }
    }
}
