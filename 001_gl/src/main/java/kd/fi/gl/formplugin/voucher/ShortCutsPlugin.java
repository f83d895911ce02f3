/*
 * Registers voucher keyboard shortcuts with the client when listeners are registered, then handles
 * the "shortCuts" custom events the client sends back, each carrying a key-code string. Some codes
 * call form operations (save, submit, new, copy, print preview). Others edit the "entries" grid,
 * using the grid's focused field and the model's current row. Several of these edits first check
 * VoucherStatus.canModify and the row's enabled state, which comes from a control-state recorder
 * created on first use. A click on a shortcut control opens a small settings form.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.BillViewPluginProxy;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.bill.BillModel;
import kd.fi.bd.consts.VoucherStatus;

/**
 * description : 凭证快捷键处理
 **/
public class ShortCutsPlugin extends AbstractFormPlugin {
    private static final String GL_VOUCHER_ENTRY = "entries";
    private static final String KEY_EDESCRIPTION = "edescription";
    private static final String KEY_DEBITLOCAL = "debitlocal";
    private static final String KEY_CREDITLOCAL = "creditlocal";

    /**
     * Created on first use by getControlStateRecoder; the rest of the class always reads it
     * through that getter.
     */
    private VoucherEditControlStateRecoder controlStateRecoder;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setShortCuts();
        // Clicks on the two shortcut controls are routed to click(), which opens the shortcut
        // settings form.
        addItemClickListeners("tbmain");
        addClickListeners("shortcuts", "shortcutspg");
    }

    // 向客户端注册需要监听的快捷键
    private void setShortCuts() {
        // Collects one entry per shortcut, ten in all, each fired on key release, and sends them
        // to the client as a single "setShortCuts" action.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "ctrl+s");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "alt+n");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "ctrl+r");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "ctrl+p");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "ctrl+enter");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "=");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "space");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "F4");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "ctrl+x");// 快捷键
        arrayItem.add(item);

        item = new JSONObject();
        item.put("type", "keyUp");// 快捷键多种事件类型(类比：键盘按下、键盘按住、键盘松开)
        item.put("shortCuts", "alt+c");// 快捷键
        arrayItem.add(item);

        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        // The action's arguments are themselves an array, so the shortcut list goes in as its one
        // element.
        JSONArray action = new JSONArray();
        action.add(arrayItem);

        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        // The event name is matched ignoring case, but the key string must match a case label
        // exactly; any other string falls to default and does nothing.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            switch (key) {
                case "[17,83]": // "ctrl+s"
                    this.getView().invokeOperation("save");
                    break;
                case "[17,13]": // "ctrl+enter"
                    this.getView().invokeOperation("submit");
                    break;
                case "[18,78]": // "alt+n"
                case "alt+":
                    this.getView().invokeOperation("new");
                    break;
                case "[17,82]": // "ctrl+r"
                    this.getView().invokeOperation("copy");
                    break;
                case "[17,80]": // "ctrl+p"
                    this.getView().invokeOperation("printpreview");
                    break;
                case "[191,191]": // "/"
                    // Row 0 is skipped because it is the source of the description. With the
                    // cursor on row 3, row 0's edescription is copied into row 3.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
                    // 非首行，取一次首行摘要填充到本行
                    if (rowIndex > 0) {
                        Object explation = this.getModel().getValue("edescription", 0);
                        this.getModel().setValue("edescription", explation, rowIndex);
                    }
                    break;
                case "[190,190]": // "."
                    // Copies from the row just above, so a run of rows can be filled by pressing
                    // the key on each row in turn.
                    rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
                    // 非首行，取一次上一行摘要填充到本行
                    if (rowIndex > 0) {
                        Object explation = this.getModel().getValue("edescription", rowIndex - 1);
                        this.getModel().setValue("edescription", explation, rowIndex);
                    }
                    break;
                case "[187]": // "="
                    autoBalanceAmount();
                    break;
                case "[32]": // "space"
                    exchangeDebitAndCredit();
                    break;
                case "[18,38]": // "alt+↑"
                    rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
                    // The first row cannot move up, so index 0 is ignored.
                    if (rowIndex > 0) {
                        this.getModel().moveEntryRowsUp("entries", new int[]{rowIndex});
                    }
                    break;
                case "[18,40]": // "alt+↓"
                    int rowCount = this.getModel().getEntryRowCount(GL_VOUCHER_ENTRY);
                    rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
                    // Moves down only when a row exists below. With 3 rows and the cursor on index
                    // 2, 3 > 3 is false and nothing moves.
                    if (rowCount > rowIndex + 1) {
                        this.getModel().moveEntryRowsDown("entries", new int[]{rowIndex});
                    }
                    break;
                case "[16,67]": // "shift+c"
                    copyPreRow();
                    break;
                case "[115]": // "F4*"
                    autoBalMainCFAmt();
                    break;
                case "[17,88]": // "ctrl+x*"
                    replace();
                    break;
                case "[18,67]": // "alt+c*"
                    showDescRepo();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 快捷键查看摘要库
     */
    private void showDescRepo() {
        // Acts only when the description cell has focus, the voucher can be modified, and the
        // recorder marks edescription enabled on the current row.
        EntryGrid entryGrid = this.getControl(GL_VOUCHER_ENTRY);
        String focusField = entryGrid.getEntryState().getFocusField();
        if (!focusField.equals(KEY_EDESCRIPTION)) {
            return;
        }
        if (!VoucherStatus.canModify(this.getModel().getDataEntity())) {
            return;
        }
        // 凭证分录行层次禁用，则执行快捷键操作时直接返回，忽略此操作
        int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
        if (!this.getControlStateRecoder().getEntryState(KEY_EDESCRIPTION, rowIndex)) {
            return;
        }
        TextEdit edescEdit = this.getControl("edescription");
        BillViewPluginProxy pluginProxy = (BillViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        // Finds the first VoucherEdit plugin on this bill view and adds it as a click listener of
        // the description field, so the click() that follows runs that plugin's click handling. If
        // no such plugin exists, the click still fires without it.
        pluginProxy.getPlugIns().stream().filter(plugin -> plugin instanceof VoucherEdit).findFirst()
                .ifPresent(voucherEditPlugin -> edescEdit.addClickListener((VoucherEdit) voucherEditPlugin));
        edescEdit.click();
    }

    /**
     * 快捷键替换
     */
    private void replace() {
        // The search form opens modally, and only when billstatus is "A" or "B"; any other status
        // does nothing.
        Object status = this.getModel().getValue("billstatus");
        if ("A".equals(status) || "B".equals(status)) {
            FormShowParameter show = new FormShowParameter();
            show.setFormId("gl_voucher_search");
            show.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(show);
        }
    }

    /**
     * 快捷平衡差额到主要现金项目金额上
     */
    private void autoBalMainCFAmt() {
        // 快捷键生效条件判断
        int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
        IDataModel model = this.getModel();
        DynamicObject mainCf = (DynamicObject) model.getValue("maincf");
        // Runs only when the current row has an account and the voucher has a main cash-flow item;
        // a zero cashunused leaves the amount untouched.
        if (null != model.getValue("account", rowIndex) && null != mainCf) {
            BigDecimal cashunused = (BigDecimal) model.getValue("cashunused");
            if (cashunused.compareTo(BigDecimal.ZERO) != 0) {
                // The sign depends on the item's direction. With cashunused 20 and maincfamt 100,
                // direction "o" gives 100 - 20 = 80, and any other direction gives 120.
                int dc = ("o".equals(mainCf.getString("direction")) ? -1 : 1);
                // 加上原有现金金额
                BigDecimal maincfamt = (BigDecimal) model.getValue("maincfamt");
                model.setValue("maincfamt", cashunused.multiply(new BigDecimal(dc)).add(maincfamt));
            }
        }
    }

    /**
     * Fills a zero debit or credit cell on the current row with the value of the opposite cell on
     * that row, which stays unchanged.
     */
    private void exchangeDebitAndCredit() {
        EntryGrid entryGrid = this.getControl(GL_VOUCHER_ENTRY);
        String focusField = entryGrid.getEntryState().getFocusField();
        if ((!focusField.equalsIgnoreCase(KEY_DEBITLOCAL)) && (!focusField.equalsIgnoreCase(KEY_CREDITLOCAL))) {
            return;
        }
        if (!VoucherStatus.canModify(this.getModel().getDataEntity())) {
            return;
        }
        // 凭证分录行层次禁用，则执行快捷键操作时直接返回，忽略此操作
        int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
        // Both amount cells must be enabled on the row, because the value is read from one and
        // written to the other.
        if (!(this.getControlStateRecoder().getEntryState(KEY_DEBITLOCAL, rowIndex) && this.getControlStateRecoder().getEntryState(KEY_CREDITLOCAL, rowIndex))) {
            return;
        }

        BigDecimal focusLocalAmount = (BigDecimal) this.getModel().getValue(focusField, rowIndex);
        // 为0，则可操作
        if (focusLocalAmount.signum() != 0) {
            return;
        }

        // focusField is matched here by exact equals, while the guard above ignored case.
        String srcField = focusField.equals(KEY_DEBITLOCAL) ? KEY_CREDITLOCAL : KEY_DEBITLOCAL;
        this.getModel().setValue(focusField, this.getModel().getValue(srcField, rowIndex), rowIndex);
    }

    /**
     * 自动平衡金额
     */
    private void autoBalanceAmount() {
        // Sets the focused amount on the current row so that the voucher's total debits equal its
        // total credits.
        EntryGrid entryGrid = this.getView().getControl(GL_VOUCHER_ENTRY);
        String focusField = entryGrid.getEntryState().getFocusField();
        if ((!focusField.equalsIgnoreCase("debitlocal")) && (!focusField.equalsIgnoreCase("creditlocal"))) {
            return;
        }

        // 获取当前行
        int currentRow = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
        // Rows are matched to the current one by seq, read here as the 1-based position, so the
        // current row sits at seq = index + 1.
        int currentSeq = currentRow + 1;
        DynamicObjectCollection items = this.getModel().getEntryEntity(GL_VOUCHER_ENTRY);
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        for (DynamicObject obj : items) {
            // 排除当前行
            if (obj.getInt("seq") == currentSeq) {
                continue;
            }
            BigDecimal deAmount = obj.getBigDecimal(KEY_DEBITLOCAL);
            debitAmount = debitAmount.add(deAmount);
            BigDecimal crAmount = obj.getBigDecimal(KEY_CREDITLOCAL);
            creditAmount = creditAmount.add(crAmount);
        }

        // 获取本位币按币别精度存储后的值
        DynamicObject currency = (DynamicObject) this.getModel().getValue("localcur");
        int scale = currency.getInt("amtprecision");
        // The remaining difference is rounded to the local currency's amount precision. Example:
        // other rows total debit 100.00 and credit 30.00, giving 70.00; with focus on credit,
        // credit is set to 70.00.
        BigDecimal amount = debitAmount.subtract(creditAmount).setScale(scale, RoundingMode.HALF_UP);
        if (focusField.equals(KEY_DEBITLOCAL)) {// 借方焦点
            // With focus on debit the same difference becomes -70.00 in the debit cell, which
            // brings total debit down to 30.00 to match credit.
            amount = amount.multiply(new BigDecimal(-1));
        }
        this.getModel().setValue(focusField, amount, currentRow);

    }

    /**
     * 1、复制当前行，新行追加到末尾
     * 2、将新行逐行上移，直至位于当前行的下一行
     */
    private void copyPreRow() {
        // The row count is read before copying, so entryRowCount is also the index the copy lands
        // at.
        int entryRowCount = this.getModel().getEntryRowCount(GL_VOUCHER_ENTRY);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(GL_VOUCHER_ENTRY);
        this.getModel().copyEntryRow(GL_VOUCHER_ENTRY, new int[]{rowIndex}, true);
        ((BillModel) this.getModel()).setEntryCurrentRowIndex(GL_VOUCHER_ENTRY, entryRowCount, true);
        // Each pass moves the copy up one place, from index entryRowCount - i. Example: 5 rows
        // with the cursor at index 1 puts the copy at 5, and three passes move it to 2, just below
        // the source. When the cursor is on the last row, the loop does not run.
        for (int i = 0; i < entryRowCount - rowIndex - 1; i++) {
            this.getModel().moveEntryRowsUp("entries", new int[]{entryRowCount - i});
        }
    }

    /**
     * description ： 弹框设置显示快捷键
     **/
    @Override
    public void click(EventObject evt) {
        // Every click routed here opens the settings form, with no check on which control fired
        // it.
        super.click(evt);
        Showinfo();
    }

    // 新建一个动态表单让用户自行设置快捷键
    private void Showinfo() {
        FormShowParameter parameter = new FormShowParameter();
        // Non-modal, so the voucher stays usable while the 450 x 500 px settings form is open.
        parameter.getOpenStyle().setShowType(ShowType.NonModal);
        //打开新页面控制在pc客户端范围坐标内
        StyleCss css = new StyleCss();
        css.setWidth("450px");
        css.setHeight("500px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setFormId("gl_vouchershortcutset");
        getView().showForm(parameter);
    }

    private VoucherEditControlStateRecoder getControlStateRecoder() {
        // Built over this page's cache the first time it is needed; this plugin instance then
        // reuses it.
        if (controlStateRecoder == null) {
            controlStateRecoder = new VoucherEditControlStateRecoder(this.getPageCache());
        }
        return controlStateRecoder;
    }
}
