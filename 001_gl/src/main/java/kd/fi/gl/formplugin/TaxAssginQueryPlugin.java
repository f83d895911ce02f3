/*
 * Lists and cancels income-tax assignments made from one creating organization to its using
 * organizations, for a given account table and type. The creating org id, account table id and
 * type come from the custom parameters of the form's show parameter. afterCreateNewData and a
 * successful cancel both call batchSetVal, which queries gl_taxassigntable with those three
 * filters and fills entryentity with one createorg and useorg pair per record. On OK, the using
 * orgs of the selected rows are collected, and their assignment records are deleted, followed by
 * the matching edit and expression records, all inside one transaction; the grid is then cleared
 * and reloaded.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 所得税分配中取消分配界面插件
 */
public class TaxAssginQueryPlugin extends AbstractFormPlugin {
  public static final String BD_ORG = "org";

  @Override
  public void initialize() {
    super.initialize();
    // Only the OK button gets a click listener, so click acts only on btnok.
    this.addClickListeners(new String[] {"btnok"});
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control control = ((Control) evt.getSource());
    //取消分配
    if (control.getKey().equals("btnok")) {
      IDataModel model = getModel();
      IFormView view = getView();
      EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
      int[] selIndexs = entryGrid.getEntryState().getSelectedRows();
      // With no selected rows there is nothing to cancel, so the user is warned and no transaction
      // is opened.
      if (selIndexs.length == 0) {
        getView().showTipNotification(ResManager.loadKDString("请选择要取消分配的组织", "TaxAssginQueryPlugin_0", "fi-gl-formplugin", new Object[0]), 2000);
        return;
      }
      // The assignment deletes and the balance sheet or income deletes share one transaction, so a
      // failure in any of them rolls back the whole cancel.
      try (TXHandle h = TX.required()) {
        try {
          // A set is used, so two selected rows with the same using org give a single filter
          // value.
          Set<Long> selUseOrgIds = new HashSet<>(selIndexs.length);
          // 获取要取消分配记录的使用组织
          for (int index : selIndexs) {
            long useOrgId = (Long) model.getValue("useorg_id", index);
            selUseOrgIds.add(useOrgId);
          }

          // 获取数据库分配数据
          FormShowParameter showParameter = view.getFormShowParameter();
          String type = (String) showParameter.getCustomParam("type");
          // Unlike batchSetVal, this path does not check the parameters for null. When they are
          // missing, batchSetVal loads no rows, so nothing can be selected and the earlier return
          // is taken.
          long orgId = Long.parseLong(showParameter.getCustomParam("orgId").toString());
          long accTableId = Long.parseLong(showParameter.getCustomParam("accTableId").toString());
          QFilter forgId = new QFilter("createorg", "=", orgId);
          QFilter fuseOrgIds = new QFilter("useorg", "in", selUseOrgIds);
          QFilter faccTableId = new QFilter("accounttable", "=", accTableId);
          QFilter ftype = new QFilter("type", "=", type);

          // Removes only the assignment records of this creating org, account table and type whose
          // using org was selected; other using orgs keep theirs.
          DeleteServiceHelper.delete("gl_taxassigntable", new QFilter[]{forgId, fuseOrgIds, faccTableId, ftype});

          // 删除分配的参数
          deleteTaxTable(selUseOrgIds, orgId, accTableId, type);
          view.showSuccessNotification(ResManager.loadKDString("取消分配成功", "TaxAssginQueryPlugin_1", "fi-gl-formplugin", new Object[0]), 2000);
          // The entry is emptied before the reload; otherwise batchSetVal would append the
          // remaining assignments after the old rows.
          model.deleteEntryData("entryentity");
          // 重新加载分录数据
          batchSetVal();
        } catch (final Throwable e) {
          //此处的catch为捕获db清除异常以及清除表达式的异常
          getView().showTipNotification(String.format("%1$s%2$s", ResManager.loadKDString("取消分配失败：", "TaxAssginQueryPlugin_2", "fi-gl-formplugin", new Object[0]), e.getMessage()));
          // Marks the transaction for rollback and rethrows, so the error still propagates after
          // the tip is shown.
          h.markRollback();
          throw e;
        }
      }
    }
  }

  /**
   * The type decides the target tables. "balancesheet" deletes balance sheet edit and expression
   * records filtered by org and account table only, and any other type deletes income records
   * filtered by type as well. For example, type "balancesheet" with orgs {5, 7} removes the
   * gl_balancesheetedit and gl_balancesheetexpression records of orgs 5 and 7 for that account
   * table.
   */
  private void deleteTaxTable(Set<Long> selUseOrgIds, long orgId, long acctTableId, String taxType) {
    QFilter fuseOrgIds = new QFilter("org", "in", selUseOrgIds);
    QFilter facctTable = new QFilter("accounttable", "=", acctTableId);
    if ("balancesheet".equals(taxType)) {
      delBalanceSheet(new QFilter[] {fuseOrgIds, facctTable});
    } else {
      QFilter ftaxType = new QFilter("type", "=", taxType);
      delIncome(new QFilter[] {fuseOrgIds, facctTable, ftaxType});
    }
  }

  private void delBalanceSheet(QFilter[] filters) {
    DeleteServiceHelper.delete("gl_balancesheetedit", filters);
    DeleteServiceHelper.delete("gl_balancesheetexpression", filters);
  }

  private void delIncome(QFilter[] filters) {
    DeleteServiceHelper.delete("gl_incomeedit", filters);
    DeleteServiceHelper.delete("gl_incomeexpression", filters);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    this.batchSetVal();
  }

  private void batchSetVal() {
    IFormView view = this.getView();
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    FormShowParameter showParameter = view.getFormShowParameter();
    String type = (String) showParameter.getCustomParam("type");
    if (type == null || showParameter.getCustomParam("orgId") == null || showParameter.getCustomParam("accTableId") == null)
      return;

    long orgId = Long.parseLong(showParameter.getCustomParam("orgId").toString());
    long accTableId = Long.parseLong(showParameter.getCustomParam("accTableId").toString());

    QFilter forgId = new QFilter("createorg", "=", orgId);
    QFilter faccTableId = new QFilter("accounttable", "=", accTableId);
    QFilter ftype = new QFilter("type", "=", type);
    DataSet querySet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
        "gl_taxassigntable",
        "createorg, useorg, accounttable, type",
        new QFilter[] {forgId, faccTableId, ftype},
        null);
    // The rows are added between beginInit and endInit, and the grid is repainted only after
    // endInit.
    model.beginInit();
    TableValueSetter vs = new TableValueSetter();
    // Each addRow passes its values in the order the fields were added: createorg first, then
    // useorg.
    vs.addField("createorg");
    vs.addField("useorg");
    for (Row row : querySet) {
      long createOrgId = row.getLong("createorg");
      long useOrgId = row.getLong("useorg");
      vs.addRow(createOrgId, useOrgId);
    }
    model.batchCreateNewEntryRow("entryentity", vs);
    model.endInit();
    view.updateView("entryentity");
  }
}
