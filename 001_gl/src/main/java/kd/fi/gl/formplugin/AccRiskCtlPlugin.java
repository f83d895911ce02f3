/*
 * Shows the current user's account risk-control settings for the current account book's
 * organization and marks each configured account by whether the setting's condition holds.
 * loadAccRiskData drives the flow: it loads the settings, maps account ids to master ids, and has
 * tagRiskAccount test each condition against current-period local-currency balances. setEntry then
 * writes one grid row per setting and account. The add and edit buttons open the
 * gl_bill_accriskset bill modally, and its close callback reloads the grid; delete removes the
 * selected accounts in one transaction. A hyperlink click opens the balance report for the current
 * row's account.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

public class AccRiskCtlPlugin extends CardHomePlugin implements HyperLinkClickListener {

    /**
     * Control keys handled in click: add, edit and delete buttons.
     */
    public static final String ADD_OP = "addop";

    public static final String DEL_OP = "delop";

    public static final String EDIT_OP = "editop";

    public static final String ACCOUNT = "account";

    public static final String ACCOUNTS = "accounts";

    public static final String CURRENCY_NUMBER = "currency.number";

    public static final String RISK_COND = "riskcond";

    public static final String RISK_STAT = "riskstatus";

    public static final String RISK_ID = "riskid";

    /**
     * Id column of an entry in a setting's multi-select accounts collection; it holds the account
     * view id, not the master id.
     */
    public static final String BASEDATA_ID = "fbasedataid_id";

    public static final String VALUE = "value";

    public static final String CURRENCY = "currency";

    public static final String CONDITION = "condition";

    public static final String ENTRY_NAME = "entryentity";

    /**
     * Action id shared by addAccRiskSetting's close callback and closedCallBack, so only the
     * setting bill's closing triggers a reload.
     */
    private static final String CALLBACK_KEY = "accrisksettingcallback";

    @Override
    public void afterCreateNewData(EventObject e){
        //判断是否已经被分配到用户-账簿可用
        if (getAccountBook() == null) {
            return;
        }

        // Runs only when an account book is available to the user; otherwise the grid stays empty.
        loadAccRiskData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{ADD_OP, EDIT_OP, DEL_OP});
        this.addItemClickListeners(new String[]{ENTRY_NAME});

        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_NAME);
        // Any hyperlink column in the grid goes to hyperLinkClick, which does not look at which
        // field was clicked.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The event's row and field are not used; the report is built from the model's current
        // entry row values.
        hyperAccbalanceFormRpt();
    }

    private void hyperAccbalanceFormRpt() {
        //账户
        Object accPkValue = ((DynamicObject)this.getModel().getValue(ACCOUNT)).getPkValue();
        // The account's level is needed because the balance report filters on the level as well as
        // the account.
        DynamicObject account = BusinessDataServiceHelper
                .loadSingleFromCache(accPkValue, "bd_accountview", "level");

        //组织
        DynamicObject org = (DynamicObject)this.getView().getParentView().getModel().getValue("orgid");

        //账簿信息
        AccountBookInfo bookInfo = getAccountBook();

        //币种
        Long riskId = (Long) this.getModel().getValue("riskid");
        DynamicObject riskSet = BusinessDataServiceHelper.loadSingle("gl_bill_accriskset", "curfor",
                new QFilter("id", "=",riskId).toArray());
        // Stays 0 when the setting no longer exists or has no currency; the report then filters on
        // "basecurrency" instead of a currency id.
        long curforId = 0L;
        if (riskSet != null) {
            curforId = riskSet.getLong("curfor_id");
        }

        ReportShowParameter report = new ReportShowParameter();
        // The balance report is limited to the book's current period, since startperiod and
        // endperiod get the same id.
        report.setFormId("gl_rpt_accountbalance");
        //在新的tab页中打开
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        FilterInfo filter = new FilterInfo();
        //余额表过滤条件：组织、账簿、期间、科目表、科目、科目级次及币别
        filter.addFilterItem("orgs", org.getLong("id"));
        filter.addFilterItem("booktype", bookInfo.getBookTypeId());
        filter.addFilterItem("periodtype", bookInfo.getPeriodTypeId());
        filter.addFilterItem("startperiod", bookInfo.getCurPeriodId());
        filter.addFilterItem("endperiod", bookInfo.getCurPeriodId());
        filter.addFilterItem("accounttable", bookInfo.getAccountTableId());
        filter.addFilterItem("account", account.getLong("id"));
        filter.addFilterItem("accountlevel", String.valueOf(account.get("level")));
        if (curforId != 0L) {
            filter.addFilterItem("currency", String.valueOf(curforId));
        } else {
            filter.addFilterItem("currency", "basecurrency");
        }
        // The organization view is looked up from the org and book type, so the report uses the
        // same org view as the book.
        filter.addFilterItem("orgview", AccSysUtil.getMainViewByOrgAndBT(org.getLong("id"), bookInfo.getBookTypeId()));
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);

        report.setQueryParam(queryParam);


        this.getView().showForm(report);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //判断是否已经被分配到用户-账簿可用
        if (getAccountBook() == null) {
            return;
        }

        Control ctl = (Control)evt.getSource();
        String key  = ctl.getKey();
        if (AccRiskCtlPlugin.ADD_OP.equals(key)) {
            addAccRiskSetting(null);
        } else if (AccRiskCtlPlugin.EDIT_OP.equals(key)) {
            Map<Long, Set<Long>> map = getSelectedRiskAccMap();
            if (map.size() == 0) {
                getView().getParentView()
                        .showTipNotification(ResManager
                                .loadKDString("请选择需要编辑的行", "AccRiskCtlPlugin_0", "fi-gl-formplugin"
                                        , new Object[0]));
                // The tip is raised on the parent view, so the parent's pending actions must be
                // sent explicitly for the client to show it.
                getView().sendFormAction(getView().getParentView());
                return;
            }
            addAccRiskSetting(map);
        } else if (AccRiskCtlPlugin.DEL_OP.equals(key)) {
            Map<Long, Set<Long>> map = getSelectedRiskAccMap();
            if (map.size() == 0) {
                getView().getParentView()
                        .showTipNotification(ResManager
                                .loadKDString("请选择需要删除的行。", "AccRiskCtlPlugin_1"
                                        , "fi-gl-formplugin", new Object[0]));
                getView().sendFormAction(getView().getParentView());
                return;
            }
            deleteAccRiskSetting(map);
        }
    }

    // 删除风控设置
    private void deleteAccRiskSetting(Map<Long, Set<Long>> riskAccMap) {
        QFilter filter = new QFilter("id", "in", riskAccMap.keySet());
        DynamicObject[] cols = BusinessDataServiceHelper
                .load("gl_bill_accriskset", "id,accounts", new QFilter[]{filter});

        for (DynamicObject riskSet : cols) {
            Set<Long> rmvAccSet = riskAccMap.get(riskSet.getLong("id"));
            DynamicObjectCollection accounts = riskSet.getDynamicObjectCollection("accounts");
            // Entries are compared by account view id, which matches the ids gathered from the
            // grid's account column.
            accounts.removeIf(x -> rmvAccSet.contains(x.getLong(BASEDATA_ID)));
        }

        // Computed after the removals, so it lists the settings whose last account was just
        // removed.
        long[] emptyRiskIds = Stream.of(cols)
                .filter(x -> x.getDynamicObjectCollection("accounts").isEmpty())
                .mapToLong(y -> y.getLong("id")).toArray();




        //保存、删除空设置并更新界面数据，失败时回滚
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_NAME);
        int[] selectRows = entryGrid.getSelectRows();

        // Saving, deleting empty settings and removing grid rows share one transaction. On any
        // exception it is marked for rollback and the exception is rethrown, so the database is
        // left unchanged.
        try (TXHandle h = TX.required("fi_gl_" + this.getClass().getName())) {
            try {
                SaveServiceHelper.save(cols);
                DeleteServiceHelper.delete("gl_bill_accriskset",
                        new QFilter[]{new QFilter("id", "in", emptyRiskIds)});
                getModel().deleteEntryRows(ENTRY_NAME, selectRows);
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 获得界面所选风控设置，map,{风控id: 风控账户集}
     */
    private Map<Long, Set<Long>> getSelectedRiskAccMap() {
        IDataModel model = getModel();
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_NAME);
        int[] selectRows = entryGrid.getSelectRows();

        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_NAME);
        Map<Long, Set<Long>> map = new HashMap<>();
        for (int rowNo: selectRows) {
            DynamicObject dyn = (DynamicObject)entryEntity.get(rowNo);
            long riskId = dyn.getLong(RISK_ID);
            long accId = dyn.getLong("account_id");
            GlFormUtil.putMap(map, riskId, accId);
        }


        return map;
    }

    /**
     * 加载风控设置
     */
    private void loadAccRiskData() {
        // Only settings owned by the current user in the book's organization are shown.
        QFilter userFilter = new QFilter("user", "=", ContextUtil.getUserId());
        QFilter orgFilter = new QFilter("org", "=", getAccountBook().getOrgId());

        DynamicObject[] load = BusinessDataServiceHelper.load("gl_bill_accriskset",
                "accounts,encodefilter", new QFilter[]{userFilter, orgFilter});

        // Account view ids from all loaded settings are pooled, so master ids and balances are
        // fetched once for the whole list.
        Set<Long> accIds = Stream.of(load).map(x -> x.getDynamicObjectCollection(ACCOUNTS))
                .flatMap(Collection::stream).mapToLong(y -> y.getLong(BASEDATA_ID))
                .boxed().collect(Collectors.toSet());

        Map<Long, Long> accIdMasterIdMap = getAccMasterId(accIds);

        List<Map<String, Object>> result = new ArrayList<>(load.length);
        for (DynamicObject dyn:load) {
            Map<String, Object> filterMap = new HashMap<>();

            long id = dyn.getLong("id");
            String condition = dyn.getString("encodefilter");
            DynamicObjectCollection accCols = dyn.getDynamicObjectCollection(ACCOUNTS);
            // Accounts are keyed by master id (see AccountInfo.equals), so two account versions
            // with the same master collapse into one entry.
            Set<AccountInfo> accMapList = new HashSet<>();
            for (DynamicObject accCol:accCols) {
                long accId = accCol.getLong(BASEDATA_ID);
                DynamicObject fbasedataid = accCol.getDynamicObject("fbasedataid");
                // Entries whose referenced account cannot be resolved are skipped, so they never
                // reach the grid.
                if (fbasedataid == null) {
                    continue;
                }
                String number = fbasedataid.getString("number");
                accMapList.add(new AccountInfo(accIdMasterIdMap.get(accId), number));
            }

            filterMap.put("id", id);
            filterMap.put(CONDITION, condition);
            filterMap.put(ACCOUNTS, accMapList);

            result.add(filterMap);
        }

        // Adds a "riskAccounts" list to each map in result; setEntry depends on it being present.
        tagRiskAccount(result, accIds);

        setEntry(result, accIdMasterIdMap);
    }

    /**
     * 获取账户基础资料的masterId
     */
    private Map<Long, Long> getAccMasterId(Set<Long> accountSet) {
        Map<Long, Long> result = new HashMap<>();
        DynamicObjectCollection dync = QueryServiceHelper.query("bd_accountview", "id,masterid",
                new QFilter[]{new QFilter("id", "in", accountSet)});
        for (DynamicObject dyn : dync) {
            result.put(dyn.getLong("id"), dyn.getLong("masterid"));
        }
        return result;
    }

    // 获得满足风控条件的风控账户
    private void tagRiskAccount(List<Map<String, Object>> condList, Set<Long> accIdSet) {
        Set<Long> allMasterIds = new HashSet<>();
        for (Map<String, Object> map:condList) {
            Set<AccountInfo> accounts = (Set<AccountInfo>) map.get(ACCOUNTS);
            Set<Long> accMIds = accounts.stream().mapToLong(x -> x.id).boxed()
                    .collect(Collectors.toSet());
            allMasterIds.addAll(accMIds);
        }

        // The balance set and the account list sorted by number are opened once and copied for
        // each setting, since a DataSet is consumed when iterated or transformed.
        try (DataSet dataSet = getBalance(accIdSet);
             DataSet accDataSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName() + ".account",
                        "bd_accountview", "masterid account,number",
                        new QFilter[]{new QFilter("masterid", "in", allMasterIds)}, "number")) {
            for (Map<String, Object> map:condList) {
                String condition = (String)map.get(CONDITION);
                Set<AccountInfo> accounts = (Set<AccountInfo>) map.get(ACCOUNTS);
                Set<Long> accMasterIds = accounts.stream().mapToLong(x -> x.id).boxed()
                            .collect(Collectors.toSet());
                DataSet filterDataSet = getModDataSet(dataSet.copy(), condition, accMasterIds, accDataSet.copy());
                for (Row row : filterDataSet.copy()) {
                    // Takes the amount column from the text before the first "local". For
                    // "endlocal > 1000 AND currency.number = 'USD'" the key is "endlocal"; the
                    // amount clause must therefore come first in the condition.
                    String key = condition.split("local")[0] + "local";
                    BigDecimal value = row.getBigDecimal(key);
                    // basecurrency is the constant column added by getModDataSet, so the shown
                    // currency is always the book's base currency.
                    Long currency = row.getLong("basecurrency");
                    Long account = row.getLong("account");
                    String number = row.getString("number");
                    AccountInfo accountInfo = new AccountInfo(account, number, currency, value);

                    // AccountInfo只按id判等，先remove再add，用带金额和币别的对象替换已有账户
                    if(accounts.remove(accountInfo)) {
                        accounts.add(accountInfo);
                    }
                }

                // With a currency clause, accounts with no balance in that currency come out of
                // the left join with a null currency and zero amounts. The extra clause still
                // tests them on the amount part alone. For "endlocal < 100 AND currency.number =
                // 'USD'", an account without USD balance matches through "endlocal < 100" on 0.
                if (condition.contains(CURRENCY_NUMBER)) {
                    condition = condition + " or (" + condition.split("AND")[0] + " and " + CURRENCY_NUMBER + " = null)";
                }
                filterDataSet = filterDataSet.filter(condition);

                List<Long> riskList = new ArrayList<>();
                for (Row row : filterDataSet) {
                    Long account = row.getLong(ACCOUNT);
                    riskList.add(account);
                }
                // Keeps only master ids that belong to this setting.
                riskList.retainAll(accMasterIds);

                map.put("riskAccounts", riskList);
            }
        }
    }


    /**
     * 根据风控条件，筛选数据集，并补齐其余风控账户信息
     * @param ds 筛选前的余额表数据集
     * @param condition 风控条件
     * @param accMasterIdSet 数据集中能被查到的账户masterId
     * @param accDataSet 账户数据集
     * @return 筛选后数据集
     */
    private DataSet getModDataSet(DataSet ds, String condition, Set<Long> accMasterIdSet,
                                  DataSet accDataSet) {
        // The set's text form "[1, 2]" becomes "(1, 2)" for the DataSet filter. An empty set
        // becomes "(0)" so the in-clause stays valid and matches nothing.
        String inClause = accMasterIdSet.isEmpty() ? "(0)" : accMasterIdSet.toString()
                .replace("[", "(").replace("]", ")");
        ds = ds.filter("account in" + inClause);

        // Without a currency clause, rows are summed per account and currency, so duplicate rows
        // for the same pair merge into one. With a currency clause, only the text after "AND" is
        // applied here, keeping rows in that currency.
        if (!condition.contains(CURRENCY_NUMBER)) {
            ds = ds.select(new String[]{ACCOUNT, "number", CURRENCY, CURRENCY_NUMBER, "debitlocal",
                    "creditlocal", "endlocal"})
                    .groupBy(new String[]{ACCOUNT, "number", CURRENCY, CURRENCY_NUMBER})
                    .sum("debitlocal")
                    .sum("creditlocal")
                    .sum("endlocal")
                    .finish();
        } else {
            ds = ds.filter(condition.split("AND")[1]);
        }

        // The left join starts from the account list, so every configured account appears once per
        // matching balance row, or once with null amounts when it has no balance.
        DataSet finish = accDataSet.filter("account in" + inClause)
                .join(ds, JoinType.LEFT).on(ACCOUNT, ACCOUNT)
                .select(new String[]{ACCOUNT, "number"},
                        new String[]{CURRENCY, CURRENCY_NUMBER, "debitlocal", "creditlocal", "endlocal"})
                .finish();

        Field[] fields = finish.getRowMeta().getFields();
        List<String> list = new ArrayList<>();
        // Decimal columns get nulls turned into 0.0, so an account with no balance is compared as
        // zero rather than dropped by the condition filter.
        for (Field field : fields) {
            String name = field.getName();
            DataType dataType = field.getDataType();
            if (dataType instanceof BigDecimalType) {
                list.add("case " + name + " when null then 0.0 else " + name + " end as " + name);
            } else {
                list.add(name);
            }
        }

        finish = finish.select(list
                .toArray(new String[0]))
                .addField(getAccountBook().getBaseCurrencyId() + "", "basecurrency");

        return finish;

    }


    /**
     * Holds one configured account for display: master id, number, and after tagRiskAccount the
     * amount and currency from the balance.
     */
    private static class AccountInfo {
        private Long id;
        private String number;
        private Long currency;
        private BigDecimal value;

        private AccountInfo(Long id, String number) {
            this(id, number, null, null);
        }

        private AccountInfo(Long id, String number, Long currency, BigDecimal value) {
            this.id = id;
            this.number = number;
            this.currency = currency;
            this.value = value;
        }


        /**
         * Equality and hashing use only the master id, which lets tagRiskAccount replace an entry
         * by removing and re-adding an equal one. A null id is equal to nothing.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AccountInfo) {
                if (id == null) {
                    return false;
                }
                return id.equals(((AccountInfo) obj).id);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * 设置风控设置和风控账户到界面
     * @param result 设置内容
     * @param accIdMasterIdMap 设置内容中的账户到对应账户masterId的映射
     */

    private void setEntry(List<Map<String, Object>> result, Map<Long, Long> accIdMasterIdMap) {
        // Turns the master id on each AccountInfo back into an account view id for the account
        // column. If two view ids share a master id, only one survives in the reversed map.
        Map<Long, Long> reverseMap = getReverseMap(accIdMasterIdMap);

        IDataModel dataModel = this.getModel();
        // The entry is cleared first, so each reload replaces the grid instead of appending to it.
        dataModel.deleteEntryData(ENTRY_NAME);
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(RISK_ID, new Object[0]);
        vs.addField(RISK_COND, new Object[0]);
        vs.addField(ACCOUNT, new Object[0]);
        vs.addField(RISK_STAT, new Object[0]);
        vs.addField(VALUE, new Object[0]);
        vs.addField(CURRENCY, new Object[0]);

        List<List<Object>> dataList = new ArrayList<>();

        for (Map<String, Object> map :result) {
            Long id = (Long) map.get("id");
            String condition = (String) map.get(CONDITION);
            // 过滤条件展示时将number转为name
            condition = formatCondition(condition);
            // Splitting on the quote yields two parts only when the condition ends with one quoted
            // currency number. For "余额 > 1000 并且 币别 = 'USD'" the part after the quote is USD, and
            // it is replaced by the currency name.
            String[] currencyArr = condition.split("'");
            if (currencyArr.length == 2) {
                String currencyNumber = currencyArr[1];
                DynamicObject currencyDb = QueryServiceHelper.queryOne("bd_currency", "name",
                        new QFilter("number", "=", currencyNumber).toArray());
                if (currencyDb == null) {
                    // A setting whose currency number matches no bd_currency record is left out of
                    // the grid entirely.
                    continue;
                }
                String currencyName = currencyDb.getString("name");
                condition = condition.replace(currencyNumber, currencyName);
            }
            Set<AccountInfo> accounts = (Set<AccountInfo>)map.get(ACCOUNTS);
            List<Long> riskAccounts = (List<Long>)map.get("riskAccounts");
            for (AccountInfo info : accounts) {
                Long accountId = reverseMap.get(info.id);
                List<Object> rowList = new ArrayList<>();
                // Index 0 holds the account number only for sorting; the other six values follow
                // the field order declared on vs above.
                rowList.add(0, info.number);
                rowList.add(1, id);
                rowList.add(2, condition);
                rowList.add(3, accountId);
                // Status "0" marks an account that meets the setting's condition, and "1" one that
                // does not.
                rowList.add(4,riskAccounts.contains(info.id) ? "0" : "1");
                rowList.add(5, info.value);
                rowList.add(6, info.currency);
                dataList.add(rowList);
            }
        }

        // Rows are ordered by account number, then by setting id, so one account's settings stay
        // together.
        dataList.sort(Comparator.comparing((List<Object> ll) -> (String) ll.get(0))
                .thenComparing(ll -> (Long) ll.get(1)));

        for (List<Object> list:dataList) {
            vs.addRow(list.get(1), list.get(2), list.get(3), list.get(4), list.get(5), list.get(6));
        }

        // Rows are created in one batch between beginInit and endInit, and updateView then
        // refreshes the grid on the client.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_NAME, vs);
        model.endInit();
        this.getView().updateView(ENTRY_NAME);
    }

    /**
     * Swaps keys and values; when several keys share a value, the last one iterated wins.
     */
    private Map<Long, Long> getReverseMap(Map<Long, Long> accIdMasterIdMap) {
        Map<Long, Long> result = new HashMap<>(accIdMasterIdMap.size());
        for (Map.Entry<Long, Long> entry : accIdMasterIdMap.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }


    /**
     * 获取用户配置的账簿下，账户的余额
     * @param accIds accIds
     * @return 余额表
     */
    private DataSet getBalance(Collection<Long> accIds) {
        AccountBookInfo accountBook = getAccountBook();

        String selectFields = "account,account.number number,currency,currency.number,debitlocal,creditlocal,endlocal";

        QueryParam param = new QueryParam();

        param.setAccountFilter(new QFilter("id", "in", accIds));


        return BalanceQueryExecutor.getInstance().getBalance(selectFields, new Long[]{accountBook.getOrgId()},
                accountBook.getBookTypeId(), accountBook.getAccountTableId(),
                accountBook.getCurPeriodId(), accountBook.getCurPeriodId(),
                param);
    }

    /**
     * 将条件内的字段名和连接词替换为显示名称
     *
     * @param condition 格式化的条件
     * @return 格式化后条件
     */
    private String formatCondition(String condition) {
        return condition.replace("currency.number", ResManager
                .loadKDString("币别", "AccRiskCtlPlugin_2", "fi-gl-formplugin", new Object[0]))
                .replace("debitlocal", ResManager
                        .loadKDString("借方发生额", "AccRiskCtlPlugin_3", "fi-gl-formplugin", new Object[0]))
                .replace("creditlocal", ResManager
                        .loadKDString("贷方发生额", "AccRiskCtlPlugin_4", "fi-gl-formplugin", new Object[0]))
                .replace("endlocal", ResManager
                        .loadKDString("余额", "AccRiskCtlPlugin_5", "fi-gl-formplugin", new Object[0]))
                .replace("AND", ResManager
                        .loadKDString("并且", "AccRiskCtlPlugin_6", "fi-gl-formplugin", new Object[0]))
                .replace("OR", ResManager
                        .loadKDString("或者", "AccRiskCtlPlugin_7", "fi-gl-formplugin", new Object[0]));
    }

    /**
     * 添加或编辑风控设置，如果传入参为null表示添加风控设置，否则为编辑风控设置
     * @param riskAccMap 编辑的风控设置，为空则表示添加风控设置
     */
    private void addAccRiskSetting(Map<Long, Set<Long>> riskAccMap) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("gl_bill_accriskset");
        param.setCustomParam("accountbookinfo",
                GLUtil.toSerializedString(super.getAccountBook()));
        if (riskAccMap != null) {
            param.setCustomParam("riskAccMap", GLUtil.toSerializedString(riskAccMap));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY));
        this.getView().showForm(param);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (CALLBACK_KEY.equals(e.getActionId())) {
            loadAccRiskData();
        }
    }
}
