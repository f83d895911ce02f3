/*
 * Gathers the voucher edit form's view, data model and page cache, and the helpers built on them,
 * so that form plugins share one set of objects. The value getter, cache manager, label manager
 * and control-state recorder are all created in the constructor from these three objects, while
 * the summary helper is created on first use. Its own logic sets button and panel visibility,
 * works out how many entry rows the current page shows, and fills a row's assist group. For that
 * fill it merges the previous row's entries, looks up a default and writes the result to both the
 * model and the grid control.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Map;
import java.util.function.Predicate;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FlexEdit;
import kd.fi.bd.consts.VoucherStatus;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.flex.FlexValue;
import kd.fi.gl.flex.FlexValueEntry;
import kd.fi.gl.format.UserFormatter;
import kd.fi.gl.util.AssgrpDefValUtil;
import kd.fi.gl.util.FlexUtils;

public class VoucherEditView {

    private final IFormView vchFormView;
    private final IDataModel voucherEditModel;
    private final IPageCache pageCache;

    private final VoucherEditValueGetter valueGetter;
    private final VoucherEditCacheManager cacheManager;
    private final VoucherEditLabelManager labelManager;
    private final VoucherEditControlStateRecoder controlStateRecoder;
    private final UserFormatter userFormatter = new UserFormatter();

    /**
     * Created lazily by getVoucherEditSummry, since it needs this fully built view passed in.
     */
    private VoucherEditSummry voucherEditSummry;

    /**
     * Context variable on the model which, when true, makes entries count as loaded by page.
     */
    private static final String MODEL_INIT_LOADSPLITPAGE = "MODEL_INIT_LOADSPLITPAGE";

    public VoucherEditView(IFormView vchFormView, IDataModel voucherEditModel, IPageCache pageCache) {
        this.vchFormView = vchFormView;
        this.voucherEditModel = voucherEditModel;
        this.pageCache = pageCache;
        this.valueGetter = new VoucherEditValueGetter(voucherEditModel);
        this.cacheManager = new VoucherEditCacheManager(pageCache);
        this.labelManager = new VoucherEditLabelManager(vchFormView);
        this.controlStateRecoder = new VoucherEditControlStateRecoder(pageCache);
    }

    public IFormView getVchFormView() {
        return vchFormView;
    }

    public IDataModel getVoucherEditModel() {
        return voucherEditModel;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    public VoucherEditValueGetter getValueGetter() {
        return valueGetter;
    }

    public VoucherEditCacheManager getCacheManager() {
        return cacheManager;
    }

    protected VoucherEditLabelManager getLabelManager() {
        return labelManager;
    }

    protected UserFormatter getUserFormatter() {
        return userFormatter;
    }

    protected VoucherEditControlStateRecoder getControlStateRecoder() {
        return controlStateRecoder;
    }

    protected VoucherEditSummry getVoucherEditSummry() {
        if (voucherEditSummry == null) {
            this.voucherEditSummry = new VoucherEditSummry(this);
        }
        return voucherEditSummry;
    }

    protected EntryGrid getVoucherEntryGrid() {
        return vchFormView.getControl("entries");
    }

    protected boolean isEntryNeedPaged() {
        return getVoucherEntryGrid().isNeedPaged();
    }

    /**
     * A null value deletes the "acct-change" cache entry; otherwise the flag is stored as the
     * string "true" or "false".
     */
    protected void setAccountChanged(Boolean value) {
        if (value == null) {
            getCacheManager().removeCache("acct-change");
        } else {
            getCacheManager().set("acct-change", value.toString());
        }
    }

    /**
     * Only the exact string "true" counts, so a removed or never-set entry reads as false.
     */
    protected boolean isAccountChanged() {
        return Boolean.TRUE.toString().equals(getCacheManager().get("acct-change"));
    }

    protected void setEpmShowBalanceBtnVisiable() {
        boolean isShowBalance = EpmMserviceInvoker.INSTANCE.isShowBalance("gl_voucher", this.getValueGetter().getOrgId());
        this.getVchFormView().setVisible(isShowBalance, "btn_showepmbalance");
    }

    /**
     * Budget fields show only for a budget book. The generate button also needs a modifiable
     * voucher and a form not in view mode. The sum panel also needs all rows to fit one page, e.g.
     * 60 rows with a page size of 50 hides it.
     */
    public void setBudgetVisiable() {
        boolean enableBudget = valueGetter.isBudget();
        boolean canModify = VoucherStatus.canModify(voucherEditModel.getDataEntity());
        boolean canEdit = vchFormView.getFormShowParameter().getStatus() != OperationStatus.VIEW;
        boolean enableSum = voucherEditModel.getEntryRowCount("entries") <= voucherEditModel.getEntryPageSize();
        this.vchFormView.setVisible(enableBudget, "accountingtype");
        this.vchFormView.setVisible(enableBudget && canModify && canEdit, "generatebudget");
        this.vchFormView.setVisible(enableBudget && enableSum, "accountingtypesumpanel");
    }

    /**
     * With paging turned on by the grid, the system property or the context flag, the count is
     * capped at the grid's page row count. For example, a page row count of 50 gives 50 for 120
     * entries and 30 for 30 entries. Otherwise every entry counts.
     */
    protected int getEntryCurrentPageSize() {
        String splitPageProperty = AppHelper.getSystemProperty("billmodel.splitpage", Boolean.FALSE.toString());
        Object billSplitVariable = getVoucherEditModel().getContextVariable(MODEL_INIT_LOADSPLITPAGE);
        boolean billSplit = billSplitVariable != null && (boolean) billSplitVariable;

        DynamicObjectCollection entryColl = getVoucherEditModel().getDataEntity(true).getDynamicObjectCollection("entries");
        EntryGrid entryGrid = getVchFormView().getControl("entries");
        if (entryGrid.isSplitPage() || Boolean.parseBoolean(splitPageProperty) || billSplit) {
            return Math.min(entryGrid.getPageRow(), entryColl.size());
        } else {
            return entryColl.size();
        }
    }

    /**
     * Index in the full entry list of the first row held in the current page.
     */
    protected int getHeadRowIndex() {
        return getVoucherEditModel().getDataEntity().getDataEntityState().getEntryStartRowIndex("entries");
    }

    /**
     * Matches assist-group entries whose values come from bank account base data, so they can be
     * dropped when the currency changes or when no default applies.
     */
    private static final Predicate<FlexValueEntry> REMOVE_BANK = x -> {
        String valueSource = x.getFlexItem().getFlexProperty().getValueSource();

        return "bd_accountbanks".equals(valueSource) || "am_accountbank".equals(valueSource);
    };

    /**
     * The row's current assist values are first filtered to entries legal for the org, book type
     * and currency. If assist-group autofill is on, the previous row's entries are then added. The
     * merged map is passed to the default lookup. A returned id is written to the model and the
     * flex control. With no default, the row's stored value, without the merge, is saved again
     * with its bank entries removed.
     */
    protected void autoSetAssistValue(int rowIndex) {
        Map<String, Object> oldValueMap = valueGetter.getAssgrpValue(rowIndex);

        long currencyId = valueGetter.getCurrencyId(rowIndex);
        FlexValue flexValueBuf = new FlexValue(oldValueMap);
        //过滤不合法弹性域条目
        flexValueBuf.remove(x -> AssgrpDefValUtil.removeIllegalFlexEntry(valueGetter.getOrgId(), valueGetter.getBookTypeId(), currencyId, x));
        DynamicObject autoFillSetting = VoucherEditArgHelper.getAutoFillSetting(voucherEditModel);
        boolean isAutoFillAssgrep = autoFillSetting.getBoolean("assgrp");
        if (isAutoFillAssgrep) {
            Map<String, Object> lastAssgrpValueMap;
            // Row 0 has no previous row. The assignment inside the condition runs only when
            // rowIndex is above zero, and an empty previous value also skips the merge.
            if (rowIndex == 0 || (lastAssgrpValueMap = valueGetter.getAssgrpValue(rowIndex - 1)).isEmpty()) {
                //第一行不合入
            } else {
                lastAssgrpValueMap.forEach(flexValueBuf::addFlexEntry);
                //如果币别和上一行不一样就清空银行基础资料
                long lastCurrencyId = valueGetter.getCurrencyId(rowIndex - 1);
                // Bank accounts are tied to a currency, so copied bank entries are dropped when
                // this row's currency differs from the previous row's.
                if (currencyId != lastCurrencyId) {
                    flexValueBuf.remove(REMOVE_BANK);
                }
            }
        }
        oldValueMap = flexValueBuf.getFlexToValues();
        Object pk = AssgrpDefValUtil.getAssgrpDefVal(valueGetter.getOrgId(), valueGetter.getBookTypeId(), valueGetter.getAccountTableId(),
                valueGetter.getSystemUserId(), valueGetter.getAccountId(rowIndex), currencyId, oldValueMap);
        // Both the model and the FlexEdit control get the id, so the stored value and the grid
        // cell stay in step.
        if (pk != null) {
            voucherEditModel.setValue("assgrp", pk, rowIndex);
            FlexEdit flexEdit = vchFormView.getControl("assgrp");
            flexEdit.setFlexModelValue(pk, rowIndex);
        } else {
            // Re-read from the model, so this branch works on the row's stored value and not on
            // the merged buffer.
            oldValueMap = valueGetter.getAssgrpValue(rowIndex);
            if (!oldValueMap.isEmpty()) {
                //没有默认值时，去掉当前行的银行类条目后重新保存
                FlexValue flexValue = new FlexValue(oldValueMap);
                flexValue.remove(REMOVE_BANK);
                oldValueMap = flexValue.getFlexToValues();
                // The trimmed values are saved as a new flex record, and its id replaces the row's
                // assist group.
                long newId = FlexUtils.saveFlexData(oldValueMap);
                voucherEditModel.setValue("assgrp", newId, rowIndex);
                FlexEdit flexEdit = vchFormView.getControl("assgrp");
                flexEdit.setFlexModelValue(newId, rowIndex);
            }
        }

    }
}
