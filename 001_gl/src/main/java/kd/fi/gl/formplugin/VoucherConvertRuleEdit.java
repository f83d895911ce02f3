/*
 * Drives the edit form of a voucher conversion rule. When a new rule opens, the organization and
 * source account book type passed in as custom parameters fill the model, the source account table
 * is looked up from the matching account book, and the page cache records the organization and
 * whether it has a business-unit book; afterBindData refills the same cache for loaded rules. That
 * cache then narrows the target book type picker. Clicks on the filter and merge descriptions open
 * modal forms whose close callbacks write back both JSON and readable text. Saving is refused when
 * on-time execution has no trigger operation, or when a target book type is already used by
 * another rule visible to the organization.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.EntryMergeop;

public class VoucherConvertRuleEdit extends AbstractBillPlugIn {

    private static final String GL_VOUCHER_RULECONDITION = "gl_voucher_rulecondition";// 凭证转换规则
    private static final String GL_ENTRY_MERGEOP = "gl_entry_mergeop";// 分录合并功能
    private static final String GL_VOUCHER_FILTER = "gl_voucher_filter";// 凭证过滤条件设置

    // 核算组织
    private static final String ORG = "org";
    /**
     * 主键
     */
    protected static final String ID = "id";
    /**
     * MASTERID字段
     */
    protected static final String MASTERID = "masterid";
    /**
     * NUMBER字段
     */
    protected static final String NUMBER = "number";
    /**
     * NAME字段
     */
    protected static final String NAME = "name";
    /**
     * STATUS字段
     */
    protected static final String STATUS = "status";
    /**
     * CREATOR创建人字段
     */
    protected static final String CREATOR = "creator";
    /**
     * MODIFIER字段
     */
    protected static final String MODIFIER = "modifier";
    /**
     * ENABLE字段
     */
    protected static final String ENABLE = "enable";
    /**
     * CREATETIME字段
     */
    protected static final String CREATETIME = "createtime";
    /**
     * MODIFYTIME字段
     */
    protected static final String MODIFYTIME = "modifytime";
    /**
     * CREATEORG字段
     */
    protected static final String CREATEORG = "createorg";
    /**
     * USEORG字段
     */
    protected static final String USEORG = "useorg";

    /**
     * 控制策略
     */
    protected static final String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * 目标账簿类型
     */
    protected static final String TARGETACCBOOKTYPE = "targetaccbooktype";

    /**
     * 凭证过滤条件
     */
    protected static final String VOUCHERFILTER = "voucherfilter";

    /**
     * 目标单据状态
     */
    protected static final String TARGETSTATUS = "targetstatus";

    /**
     * 分录合并规则
     */
    protected static final String ENTRYMERGEDESC = "entrymergedesc";

    /**
     * 执行方式
     */
    protected static final String EXEWAY = "exeway";

    /**
     * 触发操作
     */
    protected static final String STRIKEOPRE = "strikeopre";

    /**
     * 源账簿类型
     */
    protected static final String SOURCEACCBOOKTYPE = "sourceaccbooktype";

    /**
     * 凭证过滤条件Json
     */
    protected static final String VOUCHERFILTERJSON = "voucherfilterjson";

    /**
     * 分录合并规则Json
     */
    protected static final String ENTRYMERGE = "entrymerge";

    /**
     * 期间类型
     */
    protected static final String PERIODTYPE = "periodtype";

    /**
     * 源科目表
     */
    protected static final String SRCACCTABLE = "srcacctable";

    /**
     * _id字段
     */
    protected static final String _ID = "_id";

    /**
     * 基础数据id字段
     */
    protected static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * Page cache key for the business-unit flag, stored as the text "true" or "false".
     */
    private static final String ISENTITYORG = "isEntityOrg";

    /**
     * Key of the merge-entry choice; afterLoadData defaults it to "A", which keeps the merge
     * description visible.
     */
    private static final String ISMERGEENTRY = "ismergeentry";

    @Override
    public void initialize() {
        super.initialize();
        // These two description fields open dialogs on click instead of being typed into.
        this.addClickListeners(new String[] {"voucherfilter", "entrymergedesc"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Custom parameters come from the list's beforeShowBill: org as a string, and
        // sourceaccbooktype as the id of a book type whose accounttype is "1".
        Map<String, Object> map = fsp.getCustomParams();
        this.getModel().setValue(USEORG, map.get(ORG));
        this.getModel().setValue(SOURCEACCBOOKTYPE, map.get(SOURCEACCBOOKTYPE));
        // Cached as text for the picker filter; a missing org becomes "null", and the parseLong
        // below would then throw NumberFormatException.
        getPageCache().put(ORG, "" + map.get(ORG));
        Long acctTableId = getacctTableId(map);
        // The trigger operation stays hidden until exeway becomes "ontime".
        this.getView().setVisible(Boolean.FALSE, new String[] {"strikeopre"});
        this.getModel().setValue(SRCACCTABLE, acctTableId);
        final Boolean isEntityOrg = isEntityOrg(Long.parseLong(map.get(ORG) + ""));
        getPageCache().put(ISENTITYORG, isEntityOrg.toString());
    }

    /**
     * Returns the account table id of the first account book matching both the org and the source
     * book type, or 0 when none matches.
     */
    private Long getacctTableId(Map<String, Object> map) {
        QFilter orgFilter = new QFilter("org.id", "=", Long.valueOf(map.get(ORG) + ""));
        QFilter bookTypeFilter = new QFilter("bookstype.id", "=", map.get(SOURCEACCBOOKTYPE));
        DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id accounttableid",
            new QFilter[] {orgFilter, bookTypeFilter});
        if (dyn != null) {
            return dyn.getLong("accounttableid");
        }
        return 0L;
    }

    /**
     * Returns true as soon as any account book of the org has isbizunit set; an org with no books
     * gives false.
     */
    private static boolean isEntityOrg(final long orgid) {
        final DynamicObjectCollection dyns =
            QueryServiceHelper.query("gl_accountbook", "isbizunit", new QFilter[] {new QFilter("org", "=", orgid)});
        for (final DynamicObject dyn : dyns) {
            if (dyn.getBoolean("isbizunit")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        final BasedataEdit be = (BasedataEdit)this.getControl("targetaccbooktype");
        // Runs each time the target book type picker opens, adding a filter to its list before it
        // is shown.
        be.addBeforeF7SelectListener(evt -> {
            final ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            final ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            // parseBoolean(null) is false, so the list is left unfiltered if the flag was never
            // cached.
            final Boolean isEntityOrg = Boolean.parseBoolean(this.getPageCache().get(ISENTITYORG));
            if (isEntityOrg) {
                final List<QFilter> qFilters = listFilterParameter.getQFilters();
                final Long orgId = Long.parseLong((String)this.getPageCache().get(ORG));
                List<Long> bookTypeIds = new ArrayList<Long>();
                // Book type ids are cached as JSON under the bare org id, so later opens of the
                // picker skip the query.
                if (this.getPageCache().get(orgId.toString()) == null) {
                    bookTypeIds = this.getBookTypeIdsByOrgId(orgId);
                    this.getPageCache().put(orgId.toString(), SerializationUtils.toJsonString(bookTypeIds));
                } else {
                    bookTypeIds =
                        SerializationUtils.fromJsonString(this.getPageCache().get(orgId.toString()), List.class);
                }
                qFilters.add(new QFilter("id", "in", bookTypeIds));
            }
        });
    }

    /**
     * Collects the book type id of each account book of the org whose book type accounttype is not
     * "1"; a type shared by several books appears once per book.
     */
    private List<Long> getBookTypeIdsByOrgId(final Long orgId) {
        final List<Long> list = new ArrayList<Long>();
        final DynamicObjectCollection dyns =
            QueryServiceHelper.query("gl_accountbook", "bookstype.id bookstypeid",
                new QFilter("org.id", "=", orgId).and(new QFilter("bookstype.accounttype", "!=", "1")).toArray());
        for (final DynamicObject dyn : dyns) {
            list.add((dyn.getLong("bookstypeid")));
        }
        return list;
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        // Dispatches on the clicked control key to the matching dialog.
        if (VOUCHERFILTER.equals(ctlSource.getKey())) {
            this.showVoucherFilterForm();
        } else if (ENTRYMERGEDESC.equals(ctlSource.getKey())) {
            this.showEntryMergeForm();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case EXEWAY:
                // An empty value concatenates to "null", which is not "ontime", so the trigger
                // field is hidden.
                String exeway = this.getModel().getValue(EXEWAY) + "";
                this.getView().setVisible("ontime".equals(exeway), new String[] {"strikeopre"});
                break;
            case VOUCHERFILTER:
                // A cleared description resets the JSON to an empty filterRow list; a null new
                // value concatenates to "null" and does not count as empty.
                if (StringUtils.isEmpty(e.getChangeSet()[0].getNewValue() + "")) {
                    this.getModel().setValue(VOUCHERFILTERJSON, "{\"filterRow\":[]}");
                }
                break;
            case ENTRYMERGEDESC:
                if (StringUtils.isEmpty(e.getChangeSet()[0].getNewValue() + "")) {
                    // Clearing the readable merge description also drops the stored merge JSON.
                    this.getModel().setValue(ENTRYMERGE, null);
                }
            // The case above has no break, so control falls into this case and merge description
            // visibility is re-evaluated.
            case ISMERGEENTRY:
                String isMergeEntry = (String)this.getModel().getValue(ISMERGEENTRY);
                // Visible when the value is null or "A", hidden for any other value.
                if ((isMergeEntry != null) && !"A".equals(isMergeEntry)) {
                    this.getView().setVisible(false, new String[] {"entrymergedesc"});
                } else {
                    this.getView().setVisible(true, new String[] {"entrymergedesc"});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(final EventObject e) {
        final IDataModel model = this.getModel();
        final String isMergeEntry = (String)model.getValue(ISMERGEENTRY);
        // Both null and an empty string get the default "A".
        if ((isMergeEntry == null) || "".equals(isMergeEntry)) {
            model.setValue(ISMERGEENTRY, "A");
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final IDataModel model = this.getModel();
        final String exeway = model.getValue(EXEWAY) + "";
        this.getView().setVisible("ontime".equals(exeway), new String[] {"strikeopre"});
        // Loaded rules take the org from useorg, filling the same cache keys as afterCreateNewData
        // so the picker filter works in both cases.
        getPageCache().put(ORG, "" + this.getModel().getValue(USEORG + "_" + ID));
        final Boolean isEntityOrg = isEntityOrg(Long.parseLong(this.getModel().getValue(USEORG + "_" + ID) + ""));
        getPageCache().put(ISENTITYORG, isEntityOrg.toString());
        final String ismergeentry = (String)model.getValue(ISMERGEENTRY);
        // Only "B" hides the description here, whereas propertyChanged hides it for any value
        // other than "A".
        if ("B".equals(ismergeentry)) {
            this.getView().setVisible(false, new String[] {"entrymergedesc"});
        }
        // Clears the changed flag so that values set while loading do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    private void showEntryMergeForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(GL_ENTRY_MERGEOP);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The current merge JSON is passed in so the dialog can show the existing settings; the
        // action id "entrymerge" is matched in closedCallBack.
        String entryMerge = (String)getModel().getValue(ENTRYMERGE);
        showParameter.setCustomParam(ENTRYMERGE, entryMerge);
        CloseCallBack closeCallBack = new CloseCallBack(this, "entrymerge");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Passes the current filter JSON, the source account table id, the org, and the period type of
     * the org's book for the source book type. useorg and sourceaccbooktype must both be set, or
     * unboxing their ids throws NullPointerException.
     */
    private void showVoucherFilterForm() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(GL_VOUCHER_FILTER);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String voucherfilter = (String)getModel().getValue(VOUCHERFILTERJSON);
        Long srcacctableid = (Long)getModel().getValue(SRCACCTABLE + "_" + ID);
        showParameter.setCustomParam(VOUCHERFILTERJSON, voucherfilter);
        showParameter.setCustomParam(SRCACCTABLE, srcacctableid);
        Long orgId = (Long)getModel().getValue(USEORG + "_" + ID);
        showParameter.setCustomParam(ORG, orgId);
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(
            ((Long)getModel().getValue(USEORG + "_" + ID)).longValue(), ((Long)getModel().getValue(SOURCEACCBOOKTYPE + "_" + ID)).longValue());
        // The period type is omitted when the account system has no such book.
        if (accountBook != null) {
            showParameter.setCustomParam(PERIODTYPE, accountBook.getPeriodTypeId());
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "voucherfilter");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the dialog closed without returning anything, so the model is
        // left unchanged.
        if (closedCallBackEvent.getReturnData() != null) {
            final String actionId = closedCallBackEvent.getActionId();
            if ("entrymerge".equals(actionId)) {
                final String entryMergeJson = (String)closedCallBackEvent.getReturnData();
                // The JSON is stored even when empty, but the description is rebuilt only for
                // non-empty JSON, so an empty return keeps the old text.
                this.getModel().setValue(ENTRYMERGE, entryMergeJson);
                if (!StringUtils.isEmpty(entryMergeJson)) {
                    final EntryMergeop entryMergeop =
                        SerializationUtils.fromJsonString(entryMergeJson, EntryMergeop.class);
                    final String desc = getDesc(entryMergeop);
                    this.getModel().setValue(ENTRYMERGEDESC, desc);
                }
            } else if ("voucherfilter".equals(actionId)) {
                // The filter dialog returns a map with both the readable text and the JSON; a null
                // text would throw at replaceAll.
                Map<String, String> dataMap = (Map<String, String>)closedCallBackEvent.getReturnData();
                String desc = dataMap.get(VOUCHERFILTER);
                // Each run of eight spaces becomes two, so sixteen spaces shrink to four.
                desc = desc.replaceAll("        ", "  ");
                this.getModel().setValue(VOUCHERFILTERJSON, dataMap.get(VOUCHERFILTERJSON));
                this.getModel().setValue(VOUCHERFILTER, desc);
            }
        }
    }

    /**
     * Joins one localized phrase for each allowed difference, in the order summary, debit/credit
     * direction, unit price; with none allowed the result is an empty string. For example,
     * despdiff and pricediff true give the first phrase followed by the third.
     */
    public String getDesc(EntryMergeop entryMergeop) {
        StringBuilder sb = new StringBuilder();
        boolean despdiff = entryMergeop.isDespdiff();
        if (despdiff) {
            sb.append(ResManager.loadKDString("摘要不同,允许合并,", "VoucherConvertRuleEdit_0", "fi-gl-formplugin", new Object[0]));
        }
        boolean dcdiff = entryMergeop.isDcdiff();
        if (dcdiff) {
            sb.append(ResManager.loadKDString("借贷方向不同,允许合并,", "VoucherConvertRuleEdit_1", "fi-gl-formplugin", new Object[0]));
        }
        boolean pricediff = entryMergeop.isPricediff();
        if (pricediff) {
            sb.append(ResManager.loadKDString("单价不同,允许合并反算", "VoucherConvertRuleEdit_2", "fi-gl-formplugin", new Object[0]));
        }
        return sb.toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        // 保存前校验：实时执行时必须选择触发操作，且目标账簿类型不能与其他规则重复
        if ("save".equals(source.getOperateKey())) {
            String exeway = this.getModel().getValue(EXEWAY) + "";
            Object strikeopre = this.getModel().getValue(STRIKEOPRE);
            if ("ontime".equals(exeway) && (strikeopre == null)) {
                this.getView().showTipNotification(ResManager.loadKDString("执行方式选择的是实时,请选择触发操作", "VoucherConvertRuleEdit_3", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The org is read from the org field here, not from useorg.
            Long orgId = (Long)this.getModel().getValue(ORG + "_" + ID);
            Long id = (Long)this.getModel().getValue(ID);
            DynamicObjectCollection targetAccountBookTypes =
                (DynamicObjectCollection)this.getModel().getValue(TARGETACCBOOKTYPE);
            // Gathers the basedata id of each selected target book type from the multi-select
            // collection.
            List<Long> targetAccountBookIds = new ArrayList<Long>(targetAccountBookTypes.size());
            for (DynamicObject targetAccountBook : targetAccountBookTypes) {
                targetAccountBookIds.add(targetAccountBook.getLong(FBASEDATAID_ID));
            }
            List<QFilter> filters = new ArrayList<QFilter>(2);
            // Limits the check to rules that the base data filter makes visible to this org.
            filters.add(BaseDataServiceHelper.getBaseDataFilter(GL_VOUCHER_RULECONDITION, orgId));
            // An id of 0 adds no exclusion; any other id excludes the rule being saved, so
            // re-saving does not clash with itself.
            if (id != 0L) {
                filters.add(new QFilter(ID, "!=", id));
            }
            // Only the target book type field of the other rules is loaded.
            DynamicObject[] dyns =
                BusinessDataServiceHelper.load(GL_VOUCHER_RULECONDITION, TARGETACCBOOKTYPE, filters.toArray(new QFilter[0]));
            for (DynamicObject dyn : dyns) {
                for (Long bookid : targetAccountBookIds) {
                    DynamicObjectCollection accountBooks = dyn.getDynamicObjectCollection(TARGETACCBOOKTYPE);
                    for (DynamicObject accountBook : accountBooks) {
                        // The Long unboxes to long, so ids are compared by value. Example:
                        // selected ids 10 and 20 against another rule holding 20 gives a tip
                        // naming book type 20 and cancels the save at the first match.
                        if (bookid == accountBook.getLong(FBASEDATAID_ID)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在[%s]的目标账簿类型。", "VoucherConvertRuleEdit_4", "fi-gl-formplugin", new Object[0]),
                                accountBook.getDynamicObject("fbasedataid").getString(NAME)));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

}
