/*
 * Report form plugin for a balance report that compares old and new accounts. It refuses to query
 * until a period is chosen. When new data is created or the org or book type changes, it restricts
 * and preselects the period, and a period change selects an account table. After the query,
 * processRowData walks the rows in order: it can flip debit and credit to the account's balance
 * direction, clears repeated new-account columns on adjacent rows, and writes running
 * local-currency totals into every non-detail row. When a saved scheme is applied, its orgs are
 * checked against the orgs the user may view, and rejected orgs are cleared.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

public class AccountRefBalanceFormPlugin extends AbstractReportFormPlugin {

    private static final String ROWTYPE = "rowtype";

    /**
     * Suffix joined to a reference field name to read the referenced record's id, as in
     * "fbasedataid.id".
     */
    private static final String _ID = ".id";

    private static final String SHOWASSIST = "showassist";

    /**
     * Value of an account's "dc" field that marks the debit direction; it is also written to a
     * summary row's "dc" when the total difference is positive.
     */
    private static final String DC_DEBIT = "1";

    private static final String ID = "id";


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // A period id of 0 is taken as no period chosen, so the query stops with a tip instead of
        // running.
        if (filterInfo.getLong("effectiveperiod") == 0 ) {
            getView().showTipNotification(ResManager.loadKDString("请选择会计期间","AccountRefBalanceFormPlugin_0","fi-gl-formplugin", new Object[0]));
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        // Keys of the last row whose new-account columns were kept. Starting at 0, the first
        // detail row keeps its columns unless its own ids are also 0.
        Long preAcctId = 0L;
        Long preAssgrpId = 0L;
        Long preCurrencyId = 0L;
        FilterInfo filterInfo = queryParam.getFilter();
        boolean isShowAssist = filterInfo.getBoolean(SHOWASSIST);
        Long orgId = filterInfo.getLong("org");
        // Decides whether setAmountByDC flips amounts at all; it is read once per batch of rows,
        // not per row.
        Boolean isShowByDC = this.isShowByAccDc(orgId);

        BigDecimal totalOldDebit = BigDecimal.ZERO;
        BigDecimal totalOldCredit = BigDecimal.ZERO;
        BigDecimal totalNewDebit = BigDecimal.ZERO;
        BigDecimal totalNewCredit = BigDecimal.ZERO;
        BigDecimal totalDiff = BigDecimal.ZERO;

        for(DynamicObject row : rowData){
            String rowType = row.getString(ROWTYPE);

            // Rowtype "0" marks a detail row. Any other row is a summary row and gets the totals
            // gathered so far. The totals are never reset, so a later summary row also includes
            // the rows before an earlier one.
            if("0".equals(rowType)) {
                // 按科目方向反转金额显示
                setAmountByDC(isShowByDC, row, "oldaccountid", "olddebitfor", "oldcreditfor");
                // Old-side amounts are flipped on every detail row, whether or not its new side is
                // cleared below.
                setAmountByDC(isShowByDC, row, "oldaccountid", "olddebitlocal", "oldcreditlocal");

                Long newAccountId = row.getLong("newaccountid.id");
                Long newAssgrpId = row.getLong("newassgrpid.id");
                Long currencyId = row.getLong("currencyfor.id");

                // Only the last kept row is compared, so the new side is cleared only when the
                // duplicates are adjacent. The assist group joins the key only when assist display
                // is on.
                boolean isEql = preAcctId.equals(newAccountId) && preCurrencyId.equals(currencyId);
                if(isShowAssist){
                    isEql = isEql && preAssgrpId.equals(newAssgrpId);
                }

                // Same new account and currency (and assist group when shown) as the row above:
                // the new side and the difference already appear there, so they are cleared here
                // and the new account is shown once per run of rows.
                if(isEql){
                    row.set("newaccountid", null);
                    row.set("newaccountname", null);
                    row.set("newassgrpid", null);
                    row.set("newdebitfor", null);
                    row.set("newcreditfor", null);
                    row.set("newdebitlocal", null);
                    row.set("newcreditlocal", null);
                    row.set("dc", null);
                    row.set("diffamountfor", null);
                    row.set("diffamountlocal", null);
                }else{
                    // This row starts a new run, so its keys become the comparison base and its
                    // new-side amounts are flipped once.
                    preAcctId = newAccountId;
                    preAssgrpId = newAssgrpId;
                    preCurrencyId = currencyId;
                    setAmountByDC(isShowByDC, row, "newaccountid", "newdebitfor", "newcreditfor");
                    setAmountByDC(isShowByDC, row, "newaccountid", "newdebitlocal", "newcreditlocal");
                }

                // Totals use local-currency amounts after any flip. For example, a credit of 100
                // on a debit-direction account is added as debit -100 and credit 0.
                totalOldDebit = totalOldDebit.add(row.getBigDecimal("olddebitlocal"));
                totalOldCredit = totalOldCredit.add(row.getBigDecimal("oldcreditlocal"));
                totalNewDebit = totalNewDebit.add(row.getBigDecimal("newdebitlocal"));
                totalNewCredit = totalNewCredit.add(row.getBigDecimal("newcreditlocal"));
                totalDiff = totalDiff.add(row.getBigDecimal("diffamountlocal"));

            }else{
                row.set("olddebitlocal", totalOldDebit);
                row.set("oldcreditlocal", totalOldCredit);
                row.set("newdebitlocal", totalNewDebit);
                row.set("newcreditlocal", totalNewCredit);
                row.set("diffamountlocal", totalDiff);

                // The summary direction follows the sign of the total difference: -5 gives "-1", 0
                // gives "0", and any positive total gives "1".
                if(totalDiff.compareTo(BigDecimal.ZERO) > 0) {
                    row.set("dc", DC_DEBIT);
                }else if(totalDiff.compareTo(BigDecimal.ZERO) < 0){
                    row.set("dc", "-1");
                }else{
                    row.set("dc", "0");
                }
            }
        }
    }


    /**
     * Does nothing when the parameter is off or the row has no account. For a debit-direction
     * account, a positive credit becomes a negative debit and the credit is set to 0, so debit 0
     * and credit 80 become debit -80 and credit 0. For any other direction, a positive debit is
     * moved to credit the same way. Zero or negative amounts are left as they are.
     */
    private void setAmountByDC(Boolean isShowByDC, DynamicObject row, String accountField, String debitField, String creditField) {
        if(!isShowByDC) {
            return;
        }

        DynamicObject account = row.getDynamicObject(accountField);
        if(null == account) {
            return;
        }

        String dc = account.getString("dc");
        BigDecimal debitAmt = row.getBigDecimal(debitField);
        BigDecimal creditAmt = row.getBigDecimal(creditField);
        if(DC_DEBIT.equals(dc)) {
            if(creditAmt.compareTo(BigDecimal.ZERO) > 0) {
                // 科目方向:借，贷方金额> 0，将金额反向显示
                row.set(debitField, creditAmt.negate());
                row.set(creditField, 0);
            }
        }else {
            if(debitAmt.compareTo(BigDecimal.ZERO) > 0) {
                // 科目方向:贷，借方金额> 0
                row.set(debitField, 0);
                row.set(creditField, debitAmt.negate());
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the period filter and its default from the initial org and book type, then builds
        // the currency list.
        setBook();
        initCurrency();
    }


    private List<ComboItem> getCurrencyItems() {
        List<ComboItem> currColl = new ArrayList<>();
        // Every currency is read with no filter. Item values are the ids as strings, and
        // "allcurrency" is appended last as a catch-all choice.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
        for(DynamicObject obj : coll){
            ComboItem item = new ComboItem();
            item.setValue(obj.getString(ID));
            item.setCaption(new LocaleString(obj.getString("name")));
            currColl.add(item);
        }

        ComboItem allCur = new ComboItem();
        allCur.setValue("allcurrency");
        allCur.setCaption(getAllCurrency());
        currColl.add(allCur);
        return currColl;
    }

    private static LocaleString getAllCurrency() {
        return new LocaleString(ResManager.loadKDString("所有币别","AccountRefBalanceFormPlugin_1","fi-gl-formplugin", new Object[0]));
    }


    private void initCurrency() {
        // The combo items are replaced on each call rather than added to.
        ComboEdit currency = (ComboEdit)this.getControl("currency");
        currency.setComboItems(this.getCurrencyItems());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Only the first change entry is read. A change to null is ignored, so clearing the org or
        // the period leaves the pickers as they were.
        Object value = e.getChangeSet()[0].getNewValue();
        if(value == null){
            return;
        }

        switch (propertyName) {
            case "org":
            case "booktype":
                this.setBook();
                break;
            case "effectiveperiod":
                IDataModel model = this.getModel();
                // The new period's id is the end period used to look up the versioned account
                // tables.
                long endPeriod = ((DynamicObject) value).getLong(ID);
                List<Long> orgIds = new ArrayList<>();
                Long orgId = (Long) this.getModel().getValue("org_id");
                // A null or 0 org leaves the org list empty for the lookup.
                if(orgId != null && orgId != 0){
                    orgIds.add(orgId);
                }
                long btId = (long) model.getValue("booktype_id");
                List<Long> tableIds = ReportFormUtil.getVerAcctTable(orgIds, btId, endPeriod);

                // With no matching table, the account-table picker and its value are left
                // unchanged. Otherwise the picker is limited to the found tables and the first one
                // is selected.
                if(!tableIds.isEmpty()){
                    BasedataEdit accountTableEdit = (BasedataEdit) getControl("accounttable");
                    GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter(ID, "in", tableIds));
                    model.setValue("accounttable", tableIds.get(0));
                }

                break;
            default:
                break;
        }

    }


    /**
     * Changing the org or book type only re-derives the period. The account table follows later,
     * through the period change.
     */
    private void setBook(){
        this.initPeriod();
    }

    private void initPeriod(){
        Long orgId = (Long) this.getModel().getValue("org_id");
        Long bookTypeId = (Long) this.getModel().getValue("booktype_id");

        // Limits the period picker to the effective periods of the current org and book type. It
        // selects the period with the largest id, or clears the period when none is found.
        Set<Long> periodIds = BalanceTransferUtils.queryEffectivePeriod(orgId, bookTypeId);
        BasedataEdit periodEdit = (BasedataEdit) getControl("effectiveperiod");
        periodEdit.setQFilter(new QFilter(ID, "in", periodIds));
        if(periodIds.isEmpty()){
            this.getModel().setValue("effectiveperiod", null);
        }else{
            this.getModel().setValue("effectiveperiod", Collections.max(periodIds));
        }
    }


    private Boolean isShowByAccDc(Long orgId) {
        // A parameter that is not set reads as null and is treated as false.
        Boolean bIsShowByAccountDC = (Boolean) GLUtil.getSystemParam("showbyaccountdc", orgId);
        if (bIsShowByAccountDC == null) {
            bIsShowByAccountDC = false;
        }
        return bIsShowByAccountDC;
    }


    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        IDataModel model = getModel();
        List<Long> newOrgs = new ArrayList<>();
        // Read before either branch, so the permitted set is built even when the single-org branch
        // returns early.
        Set<Long> allPermOrgs = getPermOrgs();

        // The form either has the multi-org field "orgs" or the single "org" field, and each
        // branch checks the one present.
        if (model.getProperty("orgs") != null) {
            //方案的属性包含多级多组织核算体系基础字段时
            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
            if (!CollectionUtils.isEmpty(orgs)) {
                // Each entry in the multi-org collection holds its org under "fbasedataid". An
                // empty collection skips the check.
                orgs.stream().map(org -> org.getLong("fbasedataid" + _ID)).forEach(newOrgs::add);
                boolean allLegalOrg = allPermOrgs.containsAll(newOrgs);
                // One org outside the permitted set is enough to reject the scheme and clear every
                // org.
                if (!allLegalOrg) {
                    getView().showTipNotification(ResManager.loadKDString("没有该方案组织的查询权限，无法加载方案。", "GLRptTemplatePlugin_100",
                            GLApp.instance.formpluginModule()));
                    model.setValue("orgs", null);
                }
            }
        } else {
            Long orgId = (Long) model.getValue("org_id");
            // An org id of 0 means the scheme has no org, so there is nothing to check.
            if (orgId == 0L) {
                return;
            }
            newOrgs.add(orgId);
            boolean allLegalOrg = allPermOrgs.containsAll(newOrgs);
            if (!allLegalOrg) {
                getView().showTipNotification(ResManager.loadKDString("没有该方案组织的查询权限，无法加载方案。", "GLRptTemplatePlugin_100",
                        GLApp.instance.formpluginModule()));
                model.setValue("org", null);
            }

        }
    }

    /**
     * 取有报表查询权限的组织
     */
    protected Set<Long> getPermOrgs() {
        List<Long> permOrgs;
        // A serialized list in the page cache is used when present. Otherwise the list is rebuilt
        // from the entity id, the "issupvir" flag and view permission, and it is not written back
        // to the cache here. Wrapping the list in a set makes containsAll a set lookup.
        String str = this.getPageCache().get("_permOrgList");
        if (str != null) {
            permOrgs = (List<Long>) GLUtil.fromSerializedString(str);
        } else {
            Boolean isSupVir = (Boolean) this.getModel().getValue("issupvir");
            permOrgs = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), isSupVir, PermissonType.VIEW);
        }

        return new HashSet<>(permOrgs);
    }


}
