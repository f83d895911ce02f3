package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener,
    RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener,
    CellClickListener, ProgresssListener, EntryGridBindDataListener {

  private void copyLine(int[] copyLines, EntryGrid grid) {
    IDataModel m = getModel();
    // 批量复制的格式，增加默认行
    int maxLine = copyLines[copyLines.length - 1];
    // Each copy goes directly below the previous copy, starting after the last listed row. The
    // source indexes stay valid only while no listed row lies below that insertion point.
    // copyLines must not be empty.
    for (int curIndex : copyLines) {
      // Values are set between beginInit and endInit, so the balance bookkeeping for the new row
      // is done once in afterCopyLine rather than per field.
      m.beginInit();
      maxLine++;
      maxLine = m.insertEntryRow("entries", maxLine);
      // 复制摘要
      m.setValue("edescription", m.getValue("edescription", curIndex), maxLine);
      // 复制科目
      m.setValue("account", m.getValue("account", curIndex), maxLine);
      // 复制核算维度
      m.setValue("assgrp", m.getValue("assgrp", curIndex), maxLine);
      // 复制币别
      m.setValue("currency", m.getValue("currency", curIndex), maxLine);
      // 复制汇率
      m.setValue("localrate", m.getValue("localrate", curIndex), maxLine);
      // 复制计量单位
      m.setValue("measureunit", m.getValue("measureunit", curIndex), maxLine);
      // 复制单价
      m.setValue("price", m.getValue("price", curIndex), maxLine);
      // 复制数量
      m.setValue("quantity", m.getValue("quantity", curIndex), maxLine);
      // 复制借方本位币
      m.setValue("debitlocal", m.getValue("debitlocal", curIndex), maxLine);
      // 复制贷方本位币
      m.setValue("creditlocal", m.getValue("creditlocal", curIndex), maxLine);
      // 复制原币金额
      m.setValue("oriamount", m.getValue("oriamount", curIndex), maxLine);
      m.setValue("creditori", m.getValue("creditori", curIndex), maxLine);
      m.setValue("debitori", m.getValue("debitori", curIndex), maxLine);
      // 复制主项目
      m.setValue("maincfitem", m.getValue("maincfitem", curIndex), maxLine);
      // 复制主项目金额
      m.setValue("maincfamount", m.getValue("maincfamount", curIndex), maxLine);
      // 复制主项目核算维度
      m.setValue("maincfassgrp", m.getValue("maincfassgrp", curIndex), maxLine);
      // 复制对应项目
      m.setValue("suppcfitem", m.getValue("suppcfitem", curIndex), maxLine);
      // 复制对应项目金额
      m.setValue("suppcfamount", m.getValue("suppcfamount", curIndex), maxLine);
      // 复制借贷方向
      m.setValue("entrydc", m.getValue("entrydc", curIndex), maxLine);
      // 失效日期
      m.setValue("expiredate", m.getValue("expiredate", curIndex), maxLine);
      // 复制业务核对号
      m.setValue("businessnum", m.getValue("businessnum", curIndex), maxLine);
      // 复制汇率类型
      m.setValue("ratetype", m.getValue("ratetype", curIndex), maxLine);

      int index = 0;
      // Common assist fields are numbered from 1. The loop stops at the first number with no
      // control, so a gap ends the copy.
      while (getControl(CommonAssistUtil.getComassistField(++index)) != null) {
        String comAssistKey = CommonAssistUtil.getComassistField(index);
        // 复制辅助资料值
        m.setValue(comAssistKey, m.getValue(comAssistKey, curIndex), maxLine);
      }
      m.endInit();
      afterCopyLine(maxLine);
      getView().updateView("entries", maxLine);
    }
    // This leaves only the last inserted copy selected.
    grid.selectRows(maxLine);
  }

  private void afterCopyLine(int newEntryRowIndex) {
    // Create-row listeners run first, before the totals are updated.
    getAspectPluginProxy().fireOnCreate(new CreateRowEventArgs(getVoucherEditView(),
        getModel().getEntryRowEntity("entries", newEntryRowIndex), newEntryRowIndex));

    // The old amount is given as zero, so the whole copied amount is added to the account balance.
    updateAccountBalance(newEntryRowIndex, "debit", BigDecimal.ZERO,
        getValueGetter().getDebitLocal(newEntryRowIndex));
    updateAccountBalance(newEntryRowIndex, "credit", BigDecimal.ZERO,
        getValueGetter().getCreditLocal(newEntryRowIndex));

    BigDecimal debitLocal = getValueGetter().getDebitLocal(newEntryRowIndex);
    BigDecimal creditLocal = getValueGetter().getCreditLocal(newEntryRowIndex);
    // This is the net effect of the new row on the totals. For example, debit 100 and credit 0
    // gives +100.
    BigDecimal diffAmount = debitLocal.subtract(creditLocal);

    DynamicObject account = getValueGetter().getAccount(newEntryRowIndex);
    // Budget-type accounts return here. Their balance was updated above, but the cash,
    // profit-and-loss and flow totals are not.
    if (account != null && AccountType.isBudgetType(account.getLong("accounttype_id"))) {
      return;
    }

    if (GLUtil.isCashAcct(account)) {
      // 如果分录的科目为现金科目，更新本方项目余额和本方项目未授权余额
      BigDecimal cashTotal = getValueGetter().getCashTotal();
      cashTotal = cashTotal.add(diffAmount);
      getModel().setValue("cashtotal", cashTotal);

      BigDecimal cashUnused = getValueGetter().getCashUnused();
      cashUnused = cashUnused.add(diffAmount);
      getModel().setValue("cashunused", cashUnused);

      // 更新现金科目个数
      String cashAcctCount = getCacheManager().get("cashAcctCount");
      // The counts are kept as strings in the page cache, and a blank value counts as 0.
      int cashCount = StringUtils.isNotBlank(cashAcctCount) ? Integer.parseInt(cashAcctCount) : 0;
      cashCount += 1;
      getCacheManager().set("cashAcctCount", String.valueOf(cashCount));
    }
    if (GLUtil.isPLAcct(account)) {
      // 如果分录的科目为损益科目，更新对方项目余额和对方项目未授权余额
      BigDecimal plTotal = getValueGetter().getPlTotal();
      plTotal = plTotal.add(diffAmount);
      getModel().setValue("pltotal", plTotal);

      BigDecimal plUnused = getValueGetter().getPlUnused();
      plUnused = plUnused.add(diffAmount);
      getModel().setValue("plunused", plUnused);

      // 更新损益科目个数
      String plAcctCount = getCacheManager().get("plAcctCount");
      int plCount = StringUtils.isNotBlank(plAcctCount) ? Integer.parseInt(plAcctCount) : 0;
      plCount += 1;
      getCacheManager().set("plAcctCount", String.valueOf(plCount));
    }
    if (GLUtil.isNCashNPLAcct(account)) {
      // 非现金非损益科目个数
      String nnAcctCount = getCacheManager().get("notCashNotPLCount");
      int nnCount = StringUtils.isNotBlank(nnAcctCount) ? Integer.parseInt(nnAcctCount) : 0;
      nnCount += 1;
      getCacheManager().set("notCashNotPLCount", String.valueOf(nnCount));
    }

    DynamicObject mainCfItem = getValueGetter().getMainCfItem(newEntryRowIndex);
    if (mainCfItem != null) {
      // This runs after cashunused has already taken diffAmount. Direction "o" adds the main item
      // amount, and any other direction subtracts it.
      if ("o".equals(mainCfItem.getString("direction"))) {
        getModel().setValue("cashunused", getValueGetter().getCashUnused()
            .add(getValueGetter().getMainCfAmount(newEntryRowIndex)));
      } else {
        getModel().setValue("cashunused", getValueGetter().getCashUnused()
            .subtract(getValueGetter().getMainCfAmount(newEntryRowIndex)));
      }
    }

    DynamicObject suppCfItem = getValueGetter().getSuppCfItem(newEntryRowIndex);
    if (suppCfItem != null) {
      // The supplementary item amount always reduces plunused, whatever its direction.
      getModel().setValue("plunused", getValueGetter().getPlUnused()
          .subtract(getValueGetter().getSuppCfAmount(newEntryRowIndex)));
    }
  }

  // 点击科目或核算维度超链接联查明细账
  @Override
  public void hyperLinkClick(HyperLinkClickEvent evt) {
    String key = evt.getFieldName();
    if ("account".equals(key)) {
      String status = (String) getModel().getValue("billstatus");
      // The ledger is opened from a link only when billstatus is "C"; other statuses ignore the
      // click.
      if ("C".equals(status)) {
        int rowIndex = evt.getRowIndex();
        hyperSublidger(rowIndex);
      }
    } else if ("assgrp".equals(key)) {
      String status = (String) getModel().getValue("billstatus");
      if ("C".equals(status)) {
        int rowIndex = evt.getRowIndex();
        hyperSubsidiaryledger(rowIndex);
      }
    }
  }

  // 联查明细账，进入详情
  private void hyperSublidger(int rowIndex) {
    IDataModel model = getModel();
    DynamicObject voucher = model.getDataEntity(true);
    // The row needs an account and a currency, because both ids are unboxed to long.
    long acctId = (Long) model.getValue(Voucher.id_("account"), rowIndex);
    DynamicObject account = (DynamicObject) model.getValue("account", rowIndex);
    // With no account, 0 is passed as the account table id.
    long accountTableId = 0;
    if (account != null) {
      accountTableId = account.getLong("accounttable_id");
    }
    long curId = (Long) model.getValue(Voucher.id_("currency"), rowIndex);
    VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
  }

  // 联查明细账，进入详情
  private void hyperSubsidiaryledger(int rowIndex) {
    IDataModel model = getModel();
    DynamicObject voucher = model.getDataEntity(true);
    long acctId = (Long) model.getValue(Voucher.id_("account"), rowIndex);
    DynamicObject account = (DynamicObject) model.getValue("account", rowIndex);
    long accountTableId = 0;
    if (account != null) {
      accountTableId = account.getLong("accounttable_id");
    }
    long curId = (Long) model.getValue(Voucher.id_("currency"), rowIndex);
    DynamicObject assgrp = (DynamicObject) model.getValue("assgrp", rowIndex);
    BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
    // Without an assgrp, this opens the same account ledger as the account link.
    if (assgrp == null) {
      VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
    } else {
      VoucherUtil.hyperSubsidiaryledger(voucher, acctId, curId, assgrp, quantity, this.getView(),
          accountTableId);
    }
  }

  private void fillData(Map<String, Object> data, List<Map<String, Object>> entrys) {
    IDataModel model = getModel();
    Object book = model.getValue("book");
    // Without a book nothing is filled, and the template form still opens with empty data and
    // entries.
    if (book == null) {
      return;
    }
    data.put("book", ((DynamicObject) book).get("id"));
    data.put("booktype", model.getValue("booktype_id"));

    data.put("localcur", model.getValue("localcur_id"));
    data.put("attachment", model.getValue("attachment"));
    data.put("description", model.getValue("description"));
    // org is cast and read without a null check, so it must be set.
    data.put("org", ((DynamicObject) model.getValue("org")).getLong("id"));
    data.put("creator", RequestContext.get().getCurrUserId());
    if (model.getValue("vouchertype") != null) {
      data.put("vouchertype", ((DynamicObject) model.getValue("vouchertype")).get("id"));
    }

    int size = model.getEntryEntity("entries").size();
    for (int i = 0; i < size; i++) {
      Map<String, Object> entry = new HashMap<>(18);
      // Description, quantity and price are always put, even when null. The other fields are left
      // out when empty.
      entry.put("edescription", model.getValue("edescription", i));
      if (model.getValue("entrydc", i) != null) {
        entry.put("entrydc", model.getValue("entrydc", i));
      }
      // 科目
      if (model.getValue("account", i) != null) {
        // Reference fields are passed as ids, not objects.
        entry.put("account", ((DynamicObject) model.getValue("account", i)).get("id"));
      }
      // 核算维度
      if (model.getValue("assgrp", i) != null) {
        entry.put("assgrp", ((DynamicObject) model.getValue("assgrp", i)).get("id"));
      }
      // 主项目核算维度
      if (model.getValue("maincfassgrp", i) != null) {
        entry.put("maincfassgrp", ((DynamicObject) model.getValue("maincfassgrp", i)).get("id"));
      }
      // 币别
      if (model.getValue("currency", i) != null) {
        entry.put("currency", ((DynamicObject) model.getValue("currency", i)).get("id"));
      }
      entry.put("quantity", model.getValue("quantity", i));
      entry.put("price", model.getValue("price", i));
      if (model.getValue("measureunit", i) != null) {
        entry.put("measureunit", ((DynamicObject) model.getValue("measureunit", i)).get("id"));
      }
      if (model.getValue("debitori", i) != null) {
        entry.put("debitori", model.getValue("debitori", i));
      }
      if (model.getValue("creditori", i) != null) {
        entry.put("creditori", model.getValue("creditori", i));
      }

      if (model.getValue("debitlocal", i) != null) {
        entry.put("debitlocal", model.getValue("debitlocal", i));
      }
      if (model.getValue("creditlocal", i) != null) {
        entry.put("creditlocal", model.getValue("creditlocal", i));
      }
      if (model.getValue("oriamount", i) != null) {
        entry.put("oriamount", model.getValue("oriamount", i));
      }
      if (model.getValue("localrate", i) != null) {
        entry.put("localrate", model.getValue("localrate", i));
      }
      // 主项目
      if (model.getValue("maincfitem", i) != null) {
        entry.put("maincfitem", ((DynamicObject) model.getValue("maincfitem", i)).get("id"));
      }
      // 主项目金额
      if (model.getValue("maincfamount", i) != null) {
        entry.put("maincfamount", model.getValue("maincfamount", i));
      }
      // 对应项目
      if (model.getValue("suppcfitem", i) != null) {
        entry.put("suppcfitem", ((DynamicObject) model.getValue("suppcfitem", i)).get("id"));
      }
      // 对应项目金额
      if (model.getValue("suppcfamount", i) != null) {
        entry.put("suppcfamount", model.getValue("suppcfamount", i));
      }
      int index = 0;
      while (getControl(CommonAssistUtil.getComassistField(++index)) != null) {
        entry.put(CommonAssistUtil.getComassistField(index),
            model.getValue(GLField.id_(CommonAssistUtil.getComassistField(index)), i));
      }
      entrys.add(entry);
    }
  }

  private void dealOutTemp() {
    FormShowParameter outPut = new FormShowParameter();
    Map<String, Object> data = new HashMap<>();
    List<Map<String, Object>> entrys = new ArrayList<>();
    fillData(data, entrys);
    outPut.setCustomParams(data);
    // The entries go in a separate custom parameter next to the header data.
    outPut.setCustomParam("voucherEntry", entrys);
    VoucherUtil.showForm("gl_outputtotemplate", ShowType.Modal, outPut,
        new CloseCallBack(this, "outputtotemplate"), this.getView());
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    Object result = closedCallBackEvent.getReturnData();
    // A close with no return data changes nothing for any action.
    if (result == null) {
      return;
    }
    switch (closedCallBackEvent.getActionId()) {
      case "addfromtemplate":// 模板添加分录
        ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
        // Only the first selected template is applied.
        addTemplate((Long) rows.get(0).getPrimaryKeyValue());
        // 补差行数据清空，要重新计算本方对方项目余额
        caclSumDebitLocalAmt();
        // 根据分录核算维度的成员是否全存在,更新费汇科目以及版本
        boolean updateEK = updateAccountVersion(getModel());
        // The grid is refreshed only when updateAccountVersion reports a change. The first row is
        // then clicked and selected so its details are shown.
        if (updateEK) {
          getView().updateView("entries");// 刷新分录数据
          // 显示第一行数据
          EntryGrid eg = this.getControl("entries");
          entryRowClick(new RowClickEvent(eg, 0));
          eg.selectRows(0);
        }
        break;
      case "voucherabstract":// 凭证摘要的关闭事件
        // Only a Long id is handled; any other result is ignored.
        if (result instanceof Long) {
          // 设置当前选择的摘要信息到分录中
          Long id = (Long) result;
          DynamicObject vabstract = BusinessDataServiceHelper.loadSingle(id,
              "gl_voucherabstract", "abstract");
          int curIndex = getModel().getEntryCurrentRowIndex("entries");
          getModel().setValue("edescription", vabstract.getString("abstract"), curIndex);
          // 恢复原先的焦点
          getVoucherEditView().getVoucherEntryGrid().focusCell(curIndex, "edescription");
        }
        break;
      case "businessnum":// 获取业务核对号
        ListSelectedRowCollection rs = (ListSelectedRowCollection) result;
        // Only the first selected ledger record is used.
        ListSelectedRow seldata = rs.get(0);
        Object id = seldata.getPrimaryKeyValue();
        QFilter fid = new QFilter("id", "=", id);
        DynamicObject acccurrent = QueryServiceHelper.queryOne("gl_acccurrent",
            "org, period, assgrp.value assgrpvalue, amountbal, account.dc, biznum, voucherentry, voucherid",
            new QFilter[] {fid});
        IDataModel m = getModel();
        Long vchentryId = acccurrent.getLong("voucherentry");
        DynamicObject vchEntryRefAcccu = null;
        // A voucherentry of 0 means the record has no voucher entry, and the reference stays null
        // for getNewAssgrpId.
        if (vchentryId != 0) {
          List<QFilter> voucherFilters = new ArrayList<>(4);
          voucherFilters.add(new QFilter("org", "=", acccurrent.getLong("org")));
          voucherFilters.add(new QFilter("period", "=", acccurrent.getLong("period")));
          voucherFilters.add(new QFilter("entries.id", "=", vchentryId));
          voucherFilters.add(new QFilter("id", "=", acccurrent.getLong("voucherid")));
          vchEntryRefAcccu = QueryServiceHelper.queryOne("gl_voucher",
              "entries.account.id accountid, entries.assgrp.value assgrpvalue",
              voucherFilters.toArray(new QFilter[0]));
        }
        // 获取当前凭证科目的核算维度
        int curIndex = getModel().getEntryCurrentRowIndex("entries");
        DynamicObject vchEntryAssgrp = (DynamicObject) m.getValue("assgrp", curIndex);
        // The current row must already have an account.
        Long vchEntryAccount = ((DynamicObject) m.getValue("account", curIndex)).getLong("id");
        // 得到对方核算维度
        long newAssgrpId =
            ReciprocalUtils.getNewAssgrpId(acccurrent, vchEntryAssgrp, vchEntryAccount,
                vchEntryRefAcccu);

        // 设置核算维度
        m.setValue("assgrp", newAssgrpId, curIndex);
        // 折算到分录上
        updateAcccurrentAmount(acccurrent, curIndex, m);
        m.setValue("businessnum", acccurrent.getString("biznum"), curIndex);// 业务核对号
        // This stores the id of the selected ledger record, so the row can point back to it.
        m.setValue("biznumrecord", id, curIndex);// 明细账id
        break;
      default:
        break;
    }
  }

  public void updateAcccurrentAmount(DynamicObject acccurrent, int curIndex, IDataModel m) {
    BigDecimal debitLocal = (BigDecimal) m.getValue("debitlocal", curIndex);
    BigDecimal creditLocal = (BigDecimal) m.getValue("creditlocal", curIndex);
    /**
     * 更新借方本位币
     */
    int accountDC = acccurrent.getInt("account.dc");// 科目的方向
    BigDecimal amountBal = acccurrent.getBigDecimal("amountbal");
    BigDecimal debitBal = BigDecimal.ZERO;
    BigDecimal creditBal = BigDecimal.ZERO;
    // When the account's dc is 1 the balance sign is flipped: a positive balance goes to credit
    // and a negative one to debit. For example, dc 1 with amountbal 200 gives credit 200 and debit
    // 0. Any other dc with amountbal -50 gives debit 0 and credit 50. A zero balance leaves both
    // at zero.
    if (accountDC == 1) {// 翻转借贷方向
      // 科目为贷方
      if (amountBal.compareTo(BigDecimal.ZERO) > 0) {// 余额 >0 ，放到本位币贷方
        creditBal = amountBal;
      }
      if (amountBal.compareTo(BigDecimal.ZERO) < 0) {// 余额 <0 ，放到本位币借方
        debitBal = amountBal.negate();
      }
    } else {
      // 科目为借方
      if (amountBal.compareTo(BigDecimal.ZERO) > 0) {// 余额 >0 ，放到本位币借方
        debitBal = amountBal;
      }
      if (amountBal.compareTo(BigDecimal.ZERO) < 0) {// 余额 <0 ，放到本位币贷方
        creditBal = amountBal.negate();
      }
    }
    // 如果本位币借贷方已有值，不需要重置，否则赋值
    if (debitLocal.compareTo(BigDecimal.ZERO) == 0
        && creditLocal.compareTo(BigDecimal.ZERO) == 0) {
      m.setValue("debitlocal", debitBal, curIndex);
      m.setValue("creditlocal", creditBal, curIndex);
    }

  }
}
