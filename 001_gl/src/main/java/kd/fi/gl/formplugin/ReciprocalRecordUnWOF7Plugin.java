/*
 * Lets the user pick records from gl_acccurrent in a grid and returns the chosen record ids to the
 * parent form. On new data, initData reads the ids from the show parameter, creates one grid row
 * per id and queries gl_acccurrent once. loadVoucherData fills rows for records tied to a voucher
 * entry by joining gl_voucher, and loadInitRcpData then fills records without a voucher entry,
 * starting at the row count the first call returned. selectRowsChange totals the unwriteoffamount
 * of selected rows into a label. On OK, click checks a special data permission rule and, for type
 * "1", account-table versioning, before handing the ids back and closing.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 反核销数据选择窗口
 */
public class ReciprocalRecordUnWOF7Plugin extends AbstractFormPlugin implements SelectRowsEventListener  {

    private static final String RecordEntry = "entryentity";
    private static final String BizNum = "biznum";
    private static final String BizDate = "bizdate";
    private static final String ExpireDate = "expiredate";
    private static final String Description = "description";
    private static final String BookedDate = "bookeddate";
    private static final String Period = "period";
    private static final String VoucherType = "vouchertype";
    private static final String BillNo = "billno";
    private static final String DebitLocal = "debitlocal";
    private static final String CreditLocal = "creditlocal";
    private static final String Debitori = "debitori";
    private static final String Creditori = "creditori";
    private static final String DebitOrCreditori = "debitOrCreditori";
    private static final String Currency = "currency";
    private static final String Oricurrency = "oricurrency";
    private static final String Id = "id";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid can only be filled once the form's data exists, so population runs here rather
        // than in initialize.
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid sendList = this.getControl(RecordEntry);
        // Registers this plugin on the grid so that selectRowsChange receives its selection
        // changes.
        sendList.addSelectRowsListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch(key) {
        case "btnok":
            EntryGrid entryGrid = getView().getControl(RecordEntry);
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected, a tip is shown and the form stays open.
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e\u884c\u3002", "ReciprocalRecordUnWOF7Plugin_0", "fi-gl-formplugin", new Object[0]));
            } else {
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // A type of "1" turns on the writer-log update, the tip with key _3 and the
                // account-table version check below. Any other value, including null, takes the
                // other path.
                String type = (String) parameter.getCustomParam("type");
                List<Long> recordIds = new ArrayList(selectRows.length);
                Map<Long, Long> map = new HashMap(selectRows.length);
                IDataModel model = this.getModel();
                ITimeService timeService = (ITimeService)this.getView().getService(ITimeService.class);
                IUserService userService = (IUserService)this.getView().getService(IUserService.class);
                boolean resultCheck = true;
                // Collects the id of each selected row, in selection order; this list is what the
                // parent finally receives.
                for (int rowIndex : selectRows) {
                    Long recordId = (Long)model.getValue("id", rowIndex);
                    recordIds.add(recordId);
                }

                // checkSpecialPerm is passed true for every type other than "1". An empty or null
                // rule id skips the whole permission block.
                String ruleId = ReciprocalUtils.checkSpecialPerm(!"1".equals(type));
                QFilter qFilter;
                if (StringUtils.isNotEmpty(ruleId)) {
                    if ("1".equals(type)) {
                        // For type "1", recordIds is a map from record id to writer id, both as
                        // numeric strings. Every pair is turned into update parameters, and all of
                        // them are applied in one call before the permission filter is built. A
                        // non-numeric string makes Long.parseLong throw.
                        Map<String, String> ids = (Map)parameter.getCustomParam("recordIds");
                        List<Object[]> params = new ArrayList(map.size());

                        for (Map.Entry<String, String> entry : ids.entrySet()) {
                            Long id = Long.parseLong(entry.getKey());
                            Long writer = Long.parseLong(entry.getValue());
                            ReciprocalUtils.getUpdateWriterByLog(id, writer, params);
                        }

                        ReciprocalUtils.updateWriteoffPersonByLog(params);
                    }

                    qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);

                    // Each selected id is loaded under both the rule filter and its own id, so an
                    // empty result means that record fails the rule. The loop returns on the first
                    // failure, so only one failing record is ever reported.
                    for (Long recordId : recordIds) {
                        QFilter qFilter2 = new QFilter("id", "=", recordId);
                        DynamicObject[] result = BusinessDataServiceHelper.load("gl_acccurrent", "id", new QFilter[]{qFilter, qFilter2});
                        if (result.length == 0) {
                            resultCheck = false;
                        }

                        // Type "1" reports failure with key _3 and other types with key _2. Both
                        // return without sending data to the parent.
                        if ("1".equals(type)) {
                            if (resultCheck) {
                                continue;
                            }

                            getView().showTipNotification(String.format(ResManager.loadKDString("\u4e0d\u6ee1\u8db3\u7279\u6b8a\u6570\u636e\u6743\u9650\u9879\uff1a\u53cd\u6838\u9500\u4eba\u548c\u6838\u9500\u4eba\u4e0d\u4e3a\u540c\u4e00\u4eba\u3002", "ReciprocalRecordUnWOF7Plugin_3", "fi-gl-formplugin", new Object[0])));
                            return;
                        }

                        if (!resultCheck) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("\u4e0d\u6ee1\u8db3\u7279\u6b8a\u6570\u636e\u6743\u9650\u9879\uff1a\u5236\u5355\u4eba\u548c\u6838\u9500\u4eba\u4e0d\u4e3a\u540c\u4e00\u4eba\u3002", "ReciprocalRecordUnWOF7Plugin_2", "fi-gl-formplugin", new Object[0])));
                            return;
                        }
                    }
                }

                if ("1".equals(type)) {
                    // Version check: a record whose org and book type resolve to an account book
                    // must use that book's current account table. Otherwise the account number is
                    // shown, or a blank if the account cannot be loaded, and nothing is returned.
                    // Records with no book pass.
                    qFilter = new QFilter("id", "in", recordIds);
                    Map<Long, ReciprocalRecord> records = ReciprocalUtils.queryRecords(Collections.singleton(qFilter));

                    for (ReciprocalRecord record : records.values()) {
                        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(record.getOrg(), record.getBookType());
                        if (bookInfo != null && !record.getAccountTable().equals(bookInfo.getAccountTableId())) {
                            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(record.getAccount(), "bd_accountview");
                            getView().showTipNotification(String.format(ResManager.loadKDString("\u79d1\u76ee%s\u5b58\u5728\u7248\u672c\u5316\uff0c\u4e0d\u5141\u8bb8\u53cd\u6838\u9500\u3002", "ReciprocalRecordUnWOF7Plugin_1", "fi-gl-formplugin", new Object[0]), acct != null ? acct.getString("number") : ""));
                            return;
                        }
                    }
                }

                // Reached only when every check passes; the parent receives the List<Long> of
                // selected ids.
                this.getView().returnDataToParent(recordIds);
                this.getView().close();
            }
        }

    }

    private void initData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> ids = null;
        String type = (String)parameter.getCustomParam("reciprocalType");
        // In "writeOff" mode recordIds is a List<Long> and the writer column is hidden. Otherwise
        // it is a map keyed by id strings: its keys become the ids, and the map itself goes to
        // loadVoucherData to fill the writer column.
        if ("writeOff".equals(type)) {
            this.getView().setVisible(false, new String[]{"writer"});
            ids = (List<Long>)parameter.getCustomParam("recordIds");
        } else {
            this.getView().setVisible(false, new String[]{"unwriteoffamount"});
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
            Map<String, String> map = (Map<String, String>)parameter.getCustomParam("recordIds");
            ids = new ArrayList(map.size());

            for (Map.Entry<String, String> entry : map.entrySet()) {
                ids.add(Long.parseLong(entry.getKey()));
            }
        }

        // Null or empty ids leave the grid empty.
        if (ids != null && !ids.isEmpty()) {
            String orderFields = (String)parameter.getCustomParam("orderFields");
            // One row is created per id up front. idxs holds their indices, and rows are filled in
            // the query's orderFields order, not in the order of ids.
            int[] idxs = this.getModel().batchCreateNewEntryRow("entryentity", ids.size());
            DataSet dsRecord = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acccurrent", "id,biznum,bizdate,expiredate,description,voucherentry,voucherid,localcurrency currency,currency oricurrency,amount,amountfor,amountbalfor,account.dc dc,org,booktype,creator", new QFilter[]{new QFilter("id", "in", ids)}, orderFields);
            int rowIndex = this.loadVoucherData(dsRecord, idxs, "writeOff".equals(type) ? null : (Map)parameter.getCustomParam("recordIds"));
            this.loadInitRcpData(dsRecord, idxs, rowIndex);
        }
    }

    /**
     * Fills the rows of records linked to a voucher entry and returns how many rows it filled,
     * which is where loadInitRcpData starts. It iterates copies of ds, so initData can still pass
     * the same ds on afterwards.
     */
    private int loadVoucherData(DataSet ds, int[] idxs, Map<String, String> map) {
        DataSet dsRecord = ds.copy();
        // Keeps every gl_acccurrent column and adds the voucher columns, so the joined rows carry
        // both sets.
        List<String> recordFields = GLUtil.getDataSetCols(dsRecord);
        recordFields.add("bookeddate");
        recordFields.add("period");
        recordFields.add("vouchertype");
        recordFields.add("billno");
        recordFields.add("debitlocal");
        recordFields.add("creditlocal");
        recordFields.add("debitori");
        recordFields.add("creditori");
        List<Long> vchEntryIds = new ArrayList(100);
        List<Long> vchIds = new ArrayList(100);
        long orgId = 0L;
        long booktypeId = 0L;
        DataSet dsEntry = dsRecord.copy();
        Throwable error = null;

        try {
            while(dsEntry.hasNext()) {
                Row row = dsEntry.next();
                Long entryId = row.getLong("voucherentry");
                // A voucherentry of 0 means the record has no voucher. Such records are not
                // collected, so the inner join below drops them and loadInitRcpData fills them
                // instead.
                if (!entryId.equals(0L)) {
                    vchEntryIds.add(entryId);
                    vchIds.add(row.getLong("voucherid"));
                }

                if (orgId == 0L) {
                    orgId = row.getLong("org");
                }

                if (booktypeId == 0L) {
                    booktypeId = row.getLong("booktype");
                }
            }
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (dsEntry != null) {
                if (error != null) {
                    try {
                        dsEntry.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    dsEntry.close();
                }
            }

        }

        // Restricts the voucher query to both the entry ids and the voucher ids gathered above.
        DataSet dsVch = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "entries.id entryid,bookeddate,period.name period,vouchertype.name vouchertype,billno,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.debitori debitori,entries.creditori creditori", new QFilter[]{new QFilter("entries.id", "in", vchEntryIds), new QFilter("id", "in", vchIds)}, (String)null);
        int rowCount = 0;
        // An inner join on voucherentry = entryid, so a record whose entry is absent from
        // gl_voucher gets no row here.
        dsRecord = dsRecord.join(dsVch, JoinType.INNER).on("voucherentry", "entryid").select((String[])recordFields.toArray(new String[0])).finish();
        Throwable joinError = null;

        try {
            IDataModel model = this.getModel();
            // beginInit and endInit bracket the batch of setValue calls for the grid.
            model.beginInit();

            while(dsRecord.hasNext()) {
                Row row = dsRecord.next();
                // Stops once every created row is used, so extra joined rows can never index past
                // idxs.
                if (rowCount >= idxs.length) {
                    return rowCount;
                }

                int rowIndex = idxs[rowCount];
                model.setValue("biznum", row.get("biznum"), rowIndex);
                model.setValue("bizdate", row.get("bizdate"), rowIndex);
                model.setValue("expiredate", row.get("expiredate"), rowIndex);
                model.setValue("description", row.get("description"), rowIndex);
                model.setValue("bookeddate", row.get("bookeddate"), rowIndex);
                model.setValue("period", row.get("period"), rowIndex);
                model.setValue("vouchertype", row.get("vouchertype"), rowIndex);
                model.setValue("billno", row.get("billno"), rowIndex);
                model.setValue("debitlocal", row.get("debitlocal"), rowIndex);
                model.setValue("creditlocal", row.get("creditlocal"), rowIndex);
                model.setValue("oricurrency", row.get("oricurrency"), rowIndex);
                model.setValue("currency", row.get("currency"), rowIndex);
                BigDecimal debitori = row.getBigDecimal("debitori");
                BigDecimal creditori = row.getBigDecimal("creditori");
                // One original-currency amount column: if debitori is 0 and creditori is 150, the
                // column shows 150; any nonzero debitori is shown as is.
                model.setValue("debitOrCreditori", BigDecimal.ZERO.compareTo(debitori) == 0 ? creditori : debitori, rowIndex);
                model.setValue("id", row.get("id"), rowIndex);
                model.setValue("creator", row.get("creator"), rowIndex);
                // writer is filled only outside "writeOff" mode. It is looked up by the id as a
                // string, and a missing key gives null.
                if (map != null) {
                    model.setValue("writer", map.get(row.getLong("id").toString()), rowIndex);
                }

                model.setValue("unwriteoffamount", row.get("amountbalfor"), rowIndex);
                // currencyfield is set without a row index, so it ends up holding the currency of
                // the last row written.
                model.setValue("currencyfield", row.get("currency"));
                ++rowCount;
            }

            model.endInit();
            return rowCount;
        } catch (Throwable ex) {
            joinError = ex;
            throw ex;
        } finally {
            if (dsRecord != null) {
                if (joinError != null) {
                    try {
                        dsRecord.close();
                    } catch (Throwable closeEx) {
                        joinError.addSuppressed(closeEx);
                    }
                } else {
                    dsRecord.close();
                }
            }

        }
    }

    /**
     * Fills records with voucherentry 0, starting at rowIndex. It uses rowIndex directly as the
     * model row rather than looking it up in idxs, and leaves the voucher columns (date, period,
     * type, bill number) unset.
     */
    private void loadInitRcpData(DataSet ds, int[] idxs, int rowIndex) {
        DataSet dsRecord = ds.filter("voucherentry=0");
        Throwable error = null;

        try {
            IDataModel model = this.getModel();
            model.beginInit();

            while(dsRecord.hasNext()) {
                Row row = dsRecord.next();
                model.setValue("biznum", row.get("biznum"), rowIndex);
                model.setValue("bizdate", row.get("bizdate"), rowIndex);
                model.setValue("expiredate", row.get("expiredate"), rowIndex);
                model.setValue("description", row.get("description"), rowIndex);
                BigDecimal amount = row.getBigDecimal("amount");
                BigDecimal amountfor = row.getBigDecimal("amountfor");
                // The original-currency column gets the absolute value of amountfor, whatever its
                // sign.
                model.setValue("debitOrCreditori", amountfor.abs(), rowIndex);
                int accountDC = row.getInteger("dc");
                // The sign of amount times the account's dc decides the side. For amount 200 with
                // dc -1, the product is -200, so creditlocal gets 200. For amount 200 with dc 1,
                // debitlocal gets 200. A zero product goes to credit.
                BigDecimal oriAmt = amount.multiply(new BigDecimal(accountDC));
                if (oriAmt.compareTo(BigDecimal.ZERO) > 0) {
                    model.setValue("debitlocal", amount.abs(), rowIndex);
                } else {
                    model.setValue("creditlocal", amount.abs(), rowIndex);
                }

                model.setValue("currency", row.get("currency"), rowIndex);
                model.setValue("oricurrency", row.get("oricurrency"), rowIndex);
                model.setValue("id", row.get("id"), rowIndex);
                model.setValue("unwriteoffamount", row.get("amountbalfor"), rowIndex);
                model.setValue("currencyfield", row.get("currency"));
                ++rowIndex;
            }

            model.endInit();
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (dsRecord != null) {
                if (error != null) {
                    try {
                        dsRecord.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    dsRecord.close();
                }
            }

        }

    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        SelectRowsEventListener.super.selectRowsChange(evt);
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            BigDecimal total = BigDecimal.ZERO;
            // Sums unwriteoffamount over the rows in getNewRows. For example, 100.00 and 25.50
            // show 125.50, and an empty selection shows 0.
            List<Integer> selectedRows = evt.getNewRows();
            if (!selectedRows.isEmpty()) {
                for (Integer integer : selectedRows) {
                    int i = integer;
                    BigDecimal amount = (BigDecimal)this.getView().getModel().getValue("unwriteoffamount", i);
                    total = total.add(amount);
                }
            }
            Label label = this.getControl("checkedunwriteoffamount");
            label.setText(total.toString());
        }
    }

}
