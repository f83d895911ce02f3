/*
 * Runs the reciprocal auto write-off form. The user picks an accounting org, a book type, a period
 * range and reciprocal accounts, and the plugin then runs the write-off in the background and
 * shows its progress. The selector filters read the org and book type ids from the page cache,
 * which setDefaultValue, changeOrg and changeBookType keep in step with the model. click checks
 * the inputs, the book, the schemes and the number of matching gl_acccurrent rows, then seeds
 * distributed-cache keys and runs the "reciprocal_writeoff" operation on a worker thread.
 * onProgress polls those keys, updates the count labels and, once finished, reports the result and
 * clears the state through stopProgressBar.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.common.Task;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 往来自动核销
 */
public class ReciprocalAutoWriteOffPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener {

    /**
     * Cache shared between the page and the worker thread. Keys are the task id alone or the task
     * id plus the suffix isFinish, isSuccess, haswriteoffcount or allcount; the worker writes
     * isFinish and isSuccess when the operation returns.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);
    /**
     * Field list loaded for reciprocal schemes by both querySchemes and queryDefaultScheme.
     */
    private final static String select_fileds = "number,name,useorg,account,currency,verifiorder,reverordersamedire,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher";
    private static final String ORG = "org";
    private static final String BOOK_TYPE = "booktype";

    /**
     * Maps account id to account name for the accounts currently selected; notNullCheck refills
     * it, and click reads it to name the accounts when no scheme is found.
     */
    private Map<Long, String> accountMap = new HashMap<>();
    private static final String WRITEOFF = "writeoff";

    @Override
    public void registerListener(EventObject e) {
        // Each selector filter below is a lambda, so it reads the page cache and model only when
        // its selector opens, not at registration time.
        super.registerListener(e);
        addClickListeners(WRITEOFF);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
        filterOrg();
        filterBookType();
        filterPeriod("startperiod");
        filterPeriod("endperiod");
        filterAccount();

    }

    /**
     * Limits the account selector to leaf accounts flagged accheck in the account table of the
     * book for the cached org and book type, with the ended-init filter from ReciprocalUtils. The
     * org base-data filter is added only when the cached org id is positive. When no book is
     * found, the table id stays 0 and the filter matches accounttable = 0.
     */
    private void filterAccount() {
        BasedataEdit account = this.getControl("account");
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // add org filter
            Long orgId = 0L;
            if (this.getPageCache().get(ORG) != null) {
                orgId = Long.valueOf(this.getPageCache().get(ORG));
            }
            QFilter orgfilter = null;
            if (orgId > 0) {
                orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
                qFilters.add(orgfilter);
            }
            QFilter isLeafQfilter = new QFilter("isleaf", QCP.equals, "1");
            QFilter reciQfFilter = new QFilter("accheck", QCP.equals, "1");
            Long booktypeId = Long.valueOf(this.getPageCache().get(BOOK_TYPE) == null ? "0" : this.getPageCache().get(BOOK_TYPE));
            DynamicObject accontbook = queryAccountBook(orgId, booktypeId);
            Long accounttableid = 0L;
            if (accontbook != null){
                accounttableid =  accontbook.getLong("accounttableid");
                // Side effect: accounttableid is cached here and read later by querySchemes and
                // queryDefaultScheme.
                this.getPageCache().put("accounttableid", accounttableid.toString());
            }
            QFilter accounttableFilter = new QFilter("accounttable", QCP.equals, accounttableid);
            qFilters.add(isLeafQfilter);
            qFilters.add(reciQfFilter);
            qFilters.add(accounttableFilter);
            // Uses equality against BalanceTransferUtils.getEndDate, whereas setDeafaultAccount
            // uses >= against GLUtil.getEndDate.
            QFilter refAcctFilter = new QFilter("enddate", QCP.equals, BalanceTransferUtils.getEndDate());
            qFilters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), booktypeId));
            qFilters.add(refAcctFilter);
        });
    }

    /**
     * One listener body serves both the start and end period selectors, so both show the same
     * period list.
     */
    private void filterPeriod(String key) {
        BasedataEdit period = this.getControl(key);
        period.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(getPeriodQfilter());
        });
    }

    /**
     * Builds an id-in filter over the bd_period rows that share the book's period type and have an
     * id at or above the book's start period id. If no book exists for the cached org and book
     * type, both ids stay 0, so the query runs with period type 0 and a lower bound of 0.
     */
    private QFilter getPeriodQfilter() {
        Long orgId = 0L;
        if (this.getPageCache().get(ORG) != null) {
            orgId = Long.valueOf(this.getPageCache().get(ORG));
        }
        Long booktypeId = 0L;
        if (this.getPageCache().get(BOOK_TYPE) != null) {
            booktypeId = Long.valueOf(this.getPageCache().get(BOOK_TYPE));
        }
        DynamicObject accontbook = queryAccountBook(orgId, booktypeId);
        Long periodtypeid = 0L;
        Long startperiodid = 0L;
        if (accontbook != null){
            periodtypeid =  accontbook.getLong("periodtypeid");
            startperiodid = accontbook.getLong("startperiodid");
        }
        QFilter periodTypefilter = new QFilter("periodtype", QCP.equals, periodtypeid);
        QFilter startPeriodFilter = new QFilter("id", QCP.large_equals, startperiodid);
        // This query runs again each time a period selector opens, so the list follows the latest
        // cached org and book type.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", new QFilter[]{periodTypefilter, startPeriodFilter}, "id asc");
        List<Long> periodList = new ArrayList<>();
        for (DynamicObject dyn : periods) {
            periodList.add(dyn.getLong("id"));
        }
        return new QFilter("id", QCP.in, periodList);
    }

    /**
     * Restricts book types to those AccSysUtil returns for the org currently in the model, not in
     * the page cache; an empty org field is passed as org 0.
     */
    private void filterBookType() {
        BasedataEdit booktype = this.getControl("booktype");
        booktype.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // add booktype filter
            DynamicObject orgDynamicObject = (DynamicObject) this.getModel().getValue(ORG);
            Long orgid = 0L;
            if (orgDynamicObject != null)
                orgid = orgDynamicObject.getLong("id");
            List<Long> bookType = AccSysUtil.getAllBookTypeByOrg(orgid);
            qFilters.add(new QFilter("id", QCP.in, bookType));
        });

    }

    /**
     * The permitted org list is rebuilt on every opening of the org selector, using the same rule
     * as the default org.
     */
    private void filterOrg() {
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("id", QCP.in, getAllOrg()));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The progress labels stay hidden until click starts a write-off; stopProgressBar hides
        // them again.
        this.getView().setVisible(false, new String[]{"processlable", "leftbrackets", "haswriteoffcount", "percent", "allcount", "rightbrackets"});
        setDefaultValue();
    }

    private void setDefaultValue() {
        // Takes the first org from getAllOrg, which is ordered by org number, and falls back to
        // the request context's org when that list is null or empty. Each value is written to both
        // the model and the page cache because the selector filters read the cache. The order
        // matters: the book type must be cached before the period and account defaults are
        // computed from it.
        List<Long> orgList = getAllOrg();
        Long orgId = 0L;
        if (orgList != null && !orgList.isEmpty()) {
            orgId = orgList.get(0);
            this.getModel().setValue(ORG, orgId);
            this.getPageCache().put(ORG, orgId + "");
        } else {
            orgId = RequestContext.get().getOrgId();
            this.getModel().setValue(ORG, orgId);
            this.getPageCache().put(ORG, orgId + "");
        }
        Long booktypeId = setBookTypeByOrgid(orgId);
        // Stored as "0" when the org has no book type, which makes the later account book lookups
        // find nothing.
        this.getPageCache().put(BOOK_TYPE, booktypeId + "");
        this.setPeriodByOrgAndBooktype(orgId, booktypeId);
        setDeafaultAccount();
    }


    /**
     * Picks the first account by number that meets the same conditions as the account selector,
     * except for the end-date test, and sets it as a one-element id array because the field is
     * multi-select. Clears the field when nothing matches. The org and book type are read from the
     * page cache, so callers must cache them first.
     */
    private void setDeafaultAccount() {
        List<QFilter> list = new ArrayList<>();
        // add org filter
        Long orgId = 0L;
        if (this.getPageCache().get("org") != null) {
            orgId = Long.valueOf(this.getPageCache().get("org"));
        }
        QFilter orgfilter = null;
        if (orgId > 0) {
            orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            list.add(orgfilter);
        }
        QFilter isLeafQfilter = new QFilter("isleaf", QCP.equals, "1");
        QFilter reciQfFilter = new QFilter("accheck", QCP.equals, "1");
        Long booktypeId = Long.valueOf(this.getPageCache().get(BOOK_TYPE) == null ? "0" : this.getPageCache().get(BOOK_TYPE));
        DynamicObject accontbook = queryAccountBook(orgId, booktypeId);
        Long accounttableid = 0L;
        if (accontbook != null) {
            accounttableid = accontbook.getLong("accounttableid");
            this.getPageCache().put("accounttableid", accounttableid.toString());
        }
        QFilter accounttableFilter = new QFilter("accounttable", QCP.equals, accounttableid);
        QFilter qdate = new QFilter("enddate", ">=", GLUtil.getEndDate());
        list.add(qdate);
        list.add(isLeafQfilter);
        list.add(reciQfFilter);
        list.add(accounttableFilter);
        list.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), booktypeId));
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "id", list.toArray(new QFilter[0]), "number asc");
        if (dyns != null && !dyns.isEmpty()) {
            this.getModel().setValue("account", new Long[]{dyns.get(0).getLong("id")});
        } else {
            this.getModel().setValue("account", null);
        }
    }

    /**
     * Sets both the start and the end period to the book's current period; when no book matches,
     * both fields are left unchanged.
     */
    private void setPeriodByOrgAndBooktype(Long orgId, Long booktypeId) {
        DynamicObject accontbook = queryAccountBook(orgId, booktypeId);
        if (accontbook != null) {
            this.getModel().setValue("startperiod", accontbook.getString("curperiodid"));
            this.getModel().setValue("endperiod", accontbook.getString("curperiodid"));
        }
    }

    /**
     * Selects the first book type of the org and returns its id, or 0 when the org has none, in
     * which case the model and visibility stay as they were. The book type field is hidden when
     * AccSysUtil counts exactly one book type in total.
     */
    private Long setBookTypeByOrgid(Long orgId) {
        Long booktypeid = 0L;
        List<Long> books = AccSysUtil.getAllBookTypeByOrg(orgId);
        if (books != null && !books.isEmpty()) {
            booktypeid = books.get(0);
            this.getModel().setValue("booktype", booktypeid);
            if (AccSysUtil.getAllBookTypeCount() == 1) {
                this.getView().setVisible(false, new String[]{BOOK_TYPE});
            } else {
                this.getView().setVisible(true, new String[]{BOOK_TYPE});
            }
        }
        return booktypeid;
    }


    /**
     * Returns the single gl_accountbook row for the org and book type, with the aliased ids that
     * the other methods read, or null when none exists.
     */
    private DynamicObject queryAccountBook(Long orgId, Long booktypeId) {
        QFilter orgQFilter = new QFilter("org", QCP.equals, orgId);
        QFilter bookTypeQfFilter = new QFilter("bookstype", QCP.equals, booktypeId);
        String selectFields = "accounttable.id accounttableid,periodtype.id periodtypeid,startperiod.id startperiodid,curperiod.id curperiodid";
        DynamicObject accontbook = QueryServiceHelper.queryOne("gl_accountbook", selectFields, new QFilter[]{orgQFilter, bookTypeQfFilter});
        return accontbook;
    }

    /**
     * 查询权限内财务组织
     *
     * @return 组织列表
     */
    private List<Long> getAllOrg() {
        // Orgs the user may view for gl_reci_autowriteoff that have an account book, in org-number
        // order. The query yields one row per account book, so an org with several books repeats;
        // retainAll keeps that order and any repeats while dropping orgs absent from the
        // reciprocal init-state table.
        List<Long> orgList = new ArrayList<>();
        // permission org
        List<Long> acctOrgPkList = AccSysUtil.getAcctOrgPkList("gl_reci_autowriteoff", false, PermissonType.VIEW);
        QFilter orgFilter = new QFilter("org", QCP.in, acctOrgPkList);
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "org.id orgId,org.number,org.name orgname", new QFilter[]{orgFilter}, "org.number");
        for (DynamicObject dyn : dyns) {
            orgList.add(dyn.getLong("orgId"));
        }
        // query ended init org
        List<Long> reciInitOrgList = getReciInitOrgList();
        orgList.retainAll(reciInitOrgList);
        return orgList;
    }

    //查询已结束初始化组织
    private List<Long> getReciInitOrgList(){
        // Any org with at least one row in t_gl_reci_init_state is included; the SQL applies no
        // condition on fisendinit.
        List<Long> reciInitOrgList = new ArrayList<>();
        String sql = "select distinct(forgid) org from t_gl_reci_init_state";
        reciInitOrgList = DB.query(DBRoute.of("gl"), sql, null, rs -> {
            List<Long> list = new ArrayList<>(10);
            while(rs.next()){
                list.add(rs.getLong("org"));
            }
            return list;
        });
        return reciInitOrgList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // get new value
        String keyName = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        // skip cleared values
        if (value != null) {
            // For periods, ids are compared directly to keep start no later than end. For example,
            // if start is set to id 105 while end is 102 or empty (0), end becomes 105. If end is
            // set to 98 while start is 100, start becomes 98.
            switch (keyName) {
                case ORG:
                    changeOrg();
                    break;
                case BOOK_TYPE:
                    changeBookType();
                    break;
                case "startperiod":
                    long sp = ((DynamicObject) value).getLong("id");
                    long ep = (Long) this.getModel().getValue("endperiod_id");
                    if (ep == 0 || ep < sp) {
                        this.getModel().setValue("endperiod", sp);
                    }
                    break;
                case "endperiod":
                    long endPeriod = ((DynamicObject) value).getLong("id");
                    long startPeriod =  (Long) this.getModel().getValue("startperiod_id");
                    if (startPeriod == 0 || startPeriod > endPeriod) {
                        this.getModel().setValue("startperiod", endPeriod);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The org comes from the page cache, not the model. The new book type is cached before
     * setDeafaultAccount runs because that method reads it from the cache.
     */
    private void changeBookType() {
        Long orgId = 0L;
        if (this.getPageCache().get(ORG) != null) {
            orgId = Long.valueOf(this.getPageCache().get(ORG));
        }
        if (this.getModel().getValue(BOOK_TYPE) == null) {
            return;
        }
        Long booktypeId = ((DynamicObject) getModel().getValue(BOOK_TYPE)).getLong("id");
        setPeriodByOrgAndBooktype(orgId, booktypeId);
        this.getPageCache().put(BOOK_TYPE, booktypeId + "");
        setDeafaultAccount();
    }

    /**
     * Switching org reselects its first book type, resets the periods and updates both cache
     * entries before recomputing the default account.
     */
    private void changeOrg() {
        if (this.getModel().getValue(ORG) == null) {
            return;
        }
        Long orgId = ((DynamicObject) this.getModel().getValue(ORG)).getLong("id");
        Long booktypeId = setBookTypeByOrgid(orgId);
        this.setPeriodByOrgAndBooktype(orgId, booktypeId);
        this.getPageCache().put(ORG, orgId + "");
        this.getPageCache().put(BOOK_TYPE, booktypeId + "");
        setDeafaultAccount();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (WRITEOFF.equals(key) && !notNullCheck()) {
            return;
        }
        // 获取过滤条件参数
        Long orgId = Long.parseLong(((DynamicObject) this.getModel().getValue(ORG)).getString("id") == null ? "0" : ((DynamicObject) this.getModel().getValue(ORG)).getString("id"));
        Long bookType = Long.parseLong(((DynamicObject) this.getModel().getValue(BOOK_TYPE)).getString("id") == null ? "0" : ((DynamicObject) this.getModel().getValue(BOOK_TYPE)).getString("id"));
        // 校验账簿是否可用
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookType);
        // Proceeds only when AccSysUtil returns a book whose enable flag is "1"; otherwise the
        // else branch shows a message.
        if (bookInfo != null && "1".equals(bookInfo.getEnable())) {
            // The task id is the org id and the book type id joined as text; for example, org 100
            // and book type 7 give "1007".
            String taskId = ((DynamicObject) this.getModel().getValue(ORG)).getString("id") + ((DynamicObject) this.getModel().getValue(BOOK_TYPE)).getString("id");
            // remove cache
            cache.remove(taskId);
            cache.remove(taskId + "isSuccess");
            cache.remove(taskId + "isFinish");
            cache.remove(taskId + "haswriteoffcount");
            cache.remove(taskId + "allcount");
            // judge the taskId is processing
            if (cache.get(taskId) != null && cache.get(taskId).equals(taskId)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u548c\u8d26\u7c3f\u7ec4\u5408\u5df2\u7ecf\u5728\u6838\u9500\uff0c\u8bf7\u7a0d\u540e\u518d\u6838\u9500", "ReciprocalAutoWriteOffPlugin_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // 判断是否存在没有方案的科目，无方案则提示
            DynamicObject[] schemeDys = querySchemes();
            if (schemeDys == null || schemeDys.length < 1) {
                DynamicObject defaultScheme = queryDefaultScheme();
                if (defaultScheme == null) {
                    StringBuilder buff = new StringBuilder();
                    for (Map.Entry<Long, String> m : accountMap.entrySet()) {
                        buff.append(m.getValue()).append(",");
                    }
                    if (buff.length() > 0) {
                        buff.setLength(buff.length() - 1);
                    }
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\u79d1\u76ee\uff0c\u5728\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u4e0d\u5b58\u5728\u6838\u9500\u65b9\u6848\u3002", "ReciprocalAutoWriteOffPlugin_2", "fi-gl-formplugin", new Object[0]), buff.toString()));
                    return;
                }
            }
            // custom param
            OperateOption option = OperateOption.create();
            option.setVariableValue(ORG, this.getPageCache().get(ORG) == null ? "0" : this.getPageCache().get(ORG));
            option.setVariableValue(BOOK_TYPE, ((DynamicObject) this.getModel().getValue(BOOK_TYPE)).getString("id"));
            option.setVariableValue("startperiod", ((DynamicObject) this.getModel().getValue("startperiod")).getString("id"));
            option.setVariableValue("endperiod", ((DynamicObject) this.getModel().getValue("endperiod")).getString("id"));
            // mark as started from the page
            option.setVariableValue("autoByPage", "1");
            // Each row of the multi-select account field holds the account under fbasedataid.
            // Master ids and plain ids are serialized as separate Base64 lists, and queryAllRecord
            // counts by master id.
            DynamicObjectCollection accountDyns = (DynamicObjectCollection) this.getModel().getValue("account");
            List<Long> accountMasterIdList = new ArrayList<>();
            List<Long> accountIdList = new ArrayList<>();
            for (DynamicObject account : accountDyns) {
                DynamicObject dyAct = account.getDynamicObject("fbasedataid");
                accountMasterIdList.add(dyAct.getLong("masterid"));
                accountIdList.add(dyAct.getLong("id"));
            }
            String account = SerializationUtils.serializeToBase64(accountMasterIdList);
            option.setVariableValue("accountmater", account);
            option.setVariableValue("account", SerializationUtils.serializeToBase64(accountIdList));

            // The model's data entity goes through the page cache as a string. getDataEntity
            // rebuilds the DynamicObject that the background operation receives.
            String value = DataEntitySerializer.serializerToString(this.getModel().getDataEntity(), true, true);
            this.getPageCache().put("DataEntity", value);
            // 操作数据
            DynamicObject data = getDataEntity();
            // 查询总数 确保条件显示能正常反映
            int allRecordSize = queryAllRecord(option);
            if (allRecordSize < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6240\u9009\u6761\u4ef6\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u6838\u9500\u3002", "ReciprocalAutoWriteOffPlugin_3", "fi-gl-formplugin", new Object[0]));
                return;
            }

            // The button stays disabled until stopProgressBar re-enables it after the worker
            // reports it has finished.
            this.getView().setEnable(false, WRITEOFF);

            this.getView().setVisible(true, new String[]{"processlable", "leftbrackets", "haswriteoffcount", "percent", "allcount", "rightbrackets"});
            Label label = this.getControl("allcount");
            label.setText(String.valueOf(allRecordSize) + "");

            // onProgress and removeCache derive every key from this page-cache entry. The counters
            // start at isFinish false and "0" handled, so the first progress tick shows 0 of the
            // total.
            this.getPageCache().put("taskId", taskId);
            cache.put(taskId, taskId);
            cache.put(taskId + "isFinish", String.valueOf(false));
            cache.put(taskId + "haswriteoffcount", "0");
            cache.put(taskId + "allcount", String.valueOf(allRecordSize) + "");
            // 获取时间服务
            ITimeService timeService = (ITimeService) this.getView().getService(ITimeService.class);
            IUserService userService = (IUserService) this.getView().getService(IUserService.class);
            option.setVariableValue("ITimeService", timeService.getClass().getName());
            option.setVariableValue("IUserService", userService.getClass().getName());
            // The worker sets isFinish and isSuccess only after executeOperate returns; onProgress
            // waits on isFinish.
            Runnable writeOffTask = new Task(new Runnable() {
                @Override
                public void run() {
                    OperationResult res = OperationServiceHelper.executeOperate("reciprocal_writeoff", "gl_reci_autowriteoff",
                            new DynamicObject[]{data}, option);
                    cache.put(taskId + "isFinish", String.valueOf(true));
                    cache.put(taskId + "isSuccess", String.valueOf(res.isSuccess()));
                }
            });
            // 交给多线程方法执行核销，并执行进度条
            GLThreadService.ayncPageLoadingTask(this.getClass().getName(), writeOffTask);
            ProgressBar bar = this.getView().getControl("progressbarap");
            bar.start();
        } else {
            this.getView().showMessage(ResManager.loadKDString("\u5f53\u524d\u6240\u9009\u6761\u4ef6\u4e0b\u6ca1\u6709\u53ef\u7528\u8d26\u7c3f", "ReciprocalAutoWriteOffPlugin_0", "fi-gl-formplugin", new Object[0]));
        }
    }

    // 查询总数
    private int queryAllRecord(OperateOption option) {
        // Counts gl_acccurrent rows with status 0 or 1 for the option's org, book type, account
        // master ids and period range. Rows with period 0 are also counted when init has ended for
        // the org and book type and the start period id is at or below the earliest end-init
        // period.
        List<QFilter> list = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(option.getVariableValue(ORG)));
        QFilter bookTypeQfFilter = new QFilter(BOOK_TYPE, QCP.equals, Long.valueOf(option.getVariableValue(BOOK_TYPE)));
        QFilter startPeriodFilter = new QFilter("period", QCP.large_equals, Long.valueOf(option.getVariableValue("startperiod")));
        QFilter endPeriodFilter = new QFilter("period", QCP.less_equals, Long.valueOf(option.getVariableValue("endperiod")));
        String account = option.getVariableValue("accountmater");
        @SuppressWarnings("unchecked")
        List<Long> accountList = (List<Long>) SerializationUtils.deSerializeFromBase64(account);
        QFilter accountFilter = new QFilter("account", QCP.in, accountList);
        List<String> lstStatus = new ArrayList<>();
        lstStatus.add("0");
        lstStatus.add("1");
        list.add(new QFilter("status", QCP.in, lstStatus));
        // 组织、账簿类型和科目
        list.add(orgFilter);
        list.add(bookTypeQfFilter);
        list.add(accountFilter);
        // 开始期间过滤并添加上
        QFilter periodFilter = startPeriodFilter.and(endPeriodFilter);
        // The org and book type values from the option are placed into the SQL text with
        // String.format. min() returns one row per query.
        String sql = String.format("select min(fendinitperiod) mpid from t_gl_reci_init_state where "
                        + "forgid = %s"
                        + " and fbooktypeid = %s"
                        + " and fisendinit = '1'",
                String.valueOf(option.getVariableValue(ORG)), String.valueOf(option.getVariableValue(BOOK_TYPE)));
        try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql)) {
            while (initState.hasNext()) {
                Row row = initState.next();
                long mpid = row.getLong("mpid");
                long spid = Long.parseLong(String.valueOf(option.getVariableValue("startperiod")));
                // 初始化结束了则可以将是否初始化期间条件带到查询条件中
                if (mpid != 0 && spid <= mpid) {
                    // The period condition becomes (start <= period <= end) OR period = 0.
                    periodFilter = periodFilter.or(new QFilter("period","=",0L));
                    break;
                }
            }
        }
        list.add(periodFilter);
        // Uses an ORM count rather than loading the rows; click shows this total as allcount.
        int size = ORM.create().count(this.getClass().getName(), "gl_acccurrent", list.toArray(new QFilter[0]));
        return size;
    }

    /**
     * Checks org, book type, start period, end period, order and accounts in that sequence. The
     * first failure shows a tip and returns false. Only a full pass refills accountMap.
     */
    private boolean notNullCheck() {
        IDataModel model = getModel();
        IFormView view = getView();
        // check org can't be null
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        if (org == null) {
            view.showTipNotification(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a", "ReciprocalAutoWriteOffPlugin_4", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // check booktype can't be null
        DynamicObject bookType = (DynamicObject) model.getValue(BOOK_TYPE);
        if (bookType == null) {
            view.showTipNotification(ResManager.loadKDString("\u8d26\u7c3f\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a", "ReciprocalAutoWriteOffPlugin_5", "fi-gl-formplugin", new Object[0]));
            return false;
        }

        // check begin period can't be null
        DynamicObject startperiod = (DynamicObject) model.getValue("startperiod");
        if (startperiod == null) {
            view.showTipNotification(ResManager.loadKDString("\u5f00\u59cb\u671f\u95f4\u4e0d\u80fd\u4e3a\u7a7a", "ReciprocalAutoWriteOffPlugin_6", "fi-gl-formplugin", new Object[0]));
            return false;
        }

        // check to date can't be null
        DynamicObject endperiod = (DynamicObject) model.getValue("endperiod");
        if (endperiod == null) {
            view.showTipNotification(ResManager.loadKDString("\u7ed3\u675f\u671f\u95f4\u4e0d\u80fd\u4e3a\u7a7a", "ReciprocalAutoWriteOffPlugin_7", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // check start period is not after end period
        if ((Long) endperiod.getPkValue() < (Long) startperiod.getPkValue()) {
            view.showTipNotification(ResManager.loadKDString("\u5f00\u59cb\u671f\u95f4\u4e0d\u80fd\u5927\u4e8e\u7ed3\u675f\u671f\u95f4", "ReciprocalAutoWriteOffPlugin_8", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // check account can't be null
        DynamicObjectCollection accounts = (DynamicObjectCollection) model.getValue("account");
        if (accounts == null || accounts.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("\u79d1\u76ee\u4e0d\u80fd\u4e3a\u7a7a", "ReciprocalAutoWriteOffPlugin_9", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        putAccountMap(accounts);
        return true;
    }

    private void putAccountMap(DynamicObjectCollection accounts) {
        // Cleared first so that names from an earlier selection never appear in the no-scheme
        // message.
        accountMap.clear();
        for (DynamicObject account : accounts) {
            // Names are keyed by account id, so a repeated account appears once.
            accountMap.put(account.getLong("fbasedataid_id"), account.getDynamicObject("fbasedataid").getString("name"));
        }
    }

    /**
     * Finds any enabled scheme for the org and account table without regard to account. The page
     * cache must hold accounttableid, which is written only when an account book was found for the
     * org and book type.
     */
    private DynamicObject queryDefaultScheme() {
        Long orgid = ((DynamicObject) this.getModel().getValue(ORG)).getLong("id");
        DynamicObject scheme = QueryServiceHelper.queryOne("gl_reciprocal_scheme", select_fileds, new QFilter[]{
                BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid),
                new QFilter("enable", QCP.equals, "1"),
                new QFilter("accounttable", QCP.equals, Long.valueOf(this.getPageCache().get("accounttableid")))
        });
        return scheme;
    }

    /**
     * First loads enabled schemes whose account entries include the selected account ids, not
     * master ids. If none match, it loads schemes with no account set. An empty array from both
     * queries makes click fall back to queryDefaultScheme.
     */
    private DynamicObject[] querySchemes() {
        Long orgid = ((DynamicObject) this.getModel().getValue(ORG)).getLong("id");
        DynamicObjectCollection acountDyns = (DynamicObjectCollection) this.getModel().getValue("account");
        List<Long> accountList = new ArrayList<>();
        for (DynamicObject dyn : acountDyns) {
            accountList.add(dyn.getLong("fbasedataid_id"));
        }
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid);
        QFilter accountFilter = new QFilter("account.fbasedataid", QCP.in, accountList);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter accounttableFilter = new QFilter("accounttable", QCP.equals, Long.valueOf(this.getPageCache().get("accounttableid")));
        QFilter[] filters = {orgFilter, accountFilter, enableFilter, accounttableFilter};
        DynamicObject[] schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, filters);
        if (schemeDynamicObjects == null || schemeDynamicObjects.length == 0) {
            accountFilter = new QFilter("account.fbasedataid", QCP.is_null, null);
            filters = new QFilter[]{orgFilter, accountFilter, enableFilter, accounttableFilter};
            schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, filters);
        }
        return schemeDynamicObjects;
    }


    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 判断是否处理完毕
        boolean isFinish = Boolean.parseBoolean(cache.get(this.getPageCache().get("taskId") + "isFinish"));
        String taskId = this.getPageCache().get("taskId");
        Label label1 = this.getControl("haswriteoffcount");
        Label label2 = this.getControl("allcount");
        // get deal count
        label1.setText(cache.get(taskId + "haswriteoffcount"));
        label2.setText(cache.get(taskId + "allcount"));

        if (isFinish) {
            // get isSuccess flag
            // write off success or fail
            boolean isSuccess = Boolean.parseBoolean(cache.get(this.getPageCache().get("taskId") + "isSuccess"));
            if (isSuccess) {
                // On success, a handled count of zero gives a tip instead of a success notice.
                // click seeded the count as "0", so parseInt has a number to read even if nothing
                // updated it.
                int count = Integer.parseInt(cache.get(taskId + "haswriteoffcount"));
                if (count > 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u6838\u9500\u6210\u529f", "ReciprocalAutoWriteOffPlugin_10", "fi-gl-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6240\u9009\u6761\u4ef6\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u6838\u9500\u6570\u636e\u3002", "ReciprocalAutoWriteOffPlugin_11", "fi-gl-formplugin", new Object[0]));
                }
            } else {
                // An error message stored under the task id is appended to the failure text and
                // then removed from the cache.
                String errMsg = cache.get(taskId + "errMsg");
                String errorResult = ResManager.loadKDString("\u6838\u9500\u5931\u8d25\u3002", "ReciprocalAutoWriteOffPlugin_12", "fi-gl-formplugin", new Object[0]);
                if (!StringUtils.isEmpty(errMsg)) {
                    errorResult = errorResult + errMsg;
                    cache.remove(taskId + "errMsg");
                }
                this.getView().showErrorNotification(errorResult);
            }
            stopProgressBar();
        }
    }

    /**
     * Called only when the task is finished. It clears the cache keys, re-enables the button, and
     * resets and hides the labels so the next run starts from zero.
     */
    private void stopProgressBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
        removeCache();
        this.getView().setEnable(true, WRITEOFF);
        Label label1 = this.getControl("haswriteoffcount");
        Label label2 = this.getControl("allcount");
        // set deal count
        label1.setText("0");
        label2.setText("0");
        this.getView().setVisible(false, new String[]{"processlable", "leftbrackets", "haswriteoffcount", "percent", "allcount", "rightbrackets"});
    }

    /**
     * Removes the cache keys first and the page-cache task id last, because every key is built
     * from that id.
     */
    private void removeCache() {
        String taskId = this.getPageCache().get("taskId");
        cache.remove(taskId);
        cache.remove(taskId + "isFinish");
        cache.remove(taskId + "isSuccess");
        cache.remove(taskId + "haswriteoffcount");
        cache.remove(taskId + "allcount");
        getPageCache().remove("taskId");
    }

    /**
     * Returns null when click has not yet stored the serialized entity in the page cache.
     */
    private DynamicObject getDataEntity() {
        String value = this.getPageCache().get("DataEntity");
        if (!StringUtils.isBlank(value)) {
            return (DynamicObject) DataEntitySerializer.deSerializerFromString(value, this.getModel().getDataEntityType());
        }
        return null;
    }
}
