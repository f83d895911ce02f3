/*
 * Swaps two book types for the selected organizations across a fixed set of ledger tables, so that
 * rows tagged with the chosen master book type take the other book type and the reverse. A click
 * on "updategl" reads the org list and both book types from the form model, then replace works
 * through the orgs one at a time. Each org runs in its own new transaction. sqlExecute swaps the
 * column in every table from getGlList, and sqlRelationExecute swaps the relation rows that are
 * reached through their parent table. Orgs whose steps report failure are written by name into
 * failureorg; otherwise a success tip is shown.
 */
package kd.fi.gl.formplugin.replace;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.StringUtils;

public class ReplaceLedgerService extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(ReplaceLedgerService.class);
    private static final DBRoute gl = DBRoute.of("gl");
    /**
     * Temporary marker used so the swap can run as three plain updates. For master 10 and book 20,
     * rows holding 10 become 999999999, rows holding 20 become 10, then rows holding 999999999
     * become 20. Without the marker, the second update would merge both sets. A row that already
     * held this value before the swap would also end up with the book type id.
     */
    private static final Long NO_EXIST = 999999999L;

    private static final String BTN_OK = "btnok";
    private static final String UPDATE_GL = "updategl";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both keys are registered, but click acts only on updategl.
        this.addClickListeners(BTN_OK);
        this.addClickListeners(UPDATE_GL);
    }

    @Override
    public void click(EventObject evt) {
        // 组织账簿替换操作
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();

        switch (key) {
            case "updategl":
                this.updateTableData(UPDATE_GL);
                break;
            // Any other key, including btnok, lands here and only logs an error.
            default:
                LOGGER.error("update failure!");
                break;
        }
    }

    // 更新按钮
    private void updateTableData(String key) {
        IDataModel model = this.getModel();
        DynamicObjectCollection orgObject = (DynamicObjectCollection) model.getValue("org");
        // Each entry of the org collection carries the org id in fbasedataid_id.
        List<Long> orgIds = orgObject.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObject masterBookType = (DynamicObject) model.getValue("masterbooktype");
        // The swap uses the book types' masterid values, not their own row ids.
        Long masterBookTypeId = masterBookType.getLong("masterid");
        DynamicObject bookType = (DynamicObject) model.getValue("booktype");
        Long bookTypeId = bookType.getLong("masterid");
        // replace returns false both when input is rejected and when any org fails, so the tip
        // appears only on full success.
        boolean replace = replace(orgIds, masterBookTypeId, bookTypeId, key);
        if (replace) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织下账簿替换成功", "ReplaceLedgerService_1",
                    "fi-gl-formplugin", new Object[0]));
        }
    }


    // 账簿替换
    private boolean replace(List<Long> orgIdList, Long masterBookTypeId, Long bookTypeId, String key) {
        // A zero book type id or an empty org list stops the method before any database work is
        // done.
        if (bookTypeId.equals(0L) || masterBookTypeId.equals(0L) || orgIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("组织和账簿不能为空", "ReplaceLedgerService_2",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        try {
            // The table lists are built once and reused for every org.
            List<Object[]> glList = getGlList();
            List<Object[]> relationList = getRelationList();
            List<Long> orgList = new ArrayList<>();
            boolean isGlSucceed = true;
            boolean isRelationSucceed = true;
            boolean isBdaiSucceed = true;
            // 账簿替换
            for (Long orgId : orgIdList) {
                if (key.equalsIgnoreCase(UPDATE_GL)) {
                    // A new transaction per org lets each org's changes stand alone. An exception
                    // rolls back only the current org and is rethrown, which ends the loop and is
                    // wrapped at the outer catch. Orgs handled earlier keep their changes.
                    try (TXHandle txh = TX.requiresNew()) {
                        try {
                            isGlSucceed = sqlExecute(glList, orgId, masterBookTypeId, bookTypeId, gl);
                            isRelationSucceed = sqlRelationExecute(relationList, orgId, masterBookTypeId, bookTypeId);
                        } catch (Exception ex) {
                            txh.markRollback();
                            throw ex;
                        }
                    }
                }
                // The helpers catch their own exceptions and return false rather than throwing, so
                // that kind of failure is recorded here instead of reaching the rollback path.
                if (!isGlSucceed || !isRelationSucceed) {
                    orgList.add(orgId);
                }
                if (!isBdaiSucceed) {
                    orgList.add(orgId);
                }
            }
            //如果失败列表为空，更新成功，反之，更新失败，设置失败组织字段
            if (orgList.isEmpty()) {
                return true;
            }
            // The failed orgs are shown as one comma-separated string of names, for example "A,
            // B".
            String orgNames = getOrgName(orgList);
            this.getModel().setValue("failureorg", orgNames);
            return false;
        } catch (Exception ex) {
            String str = GLUtil.printError(ex);
            LOGGER.error("account replace exception..." + str);
            throw new KDBizException(str);
        }
    }

    // 获取组织名称
    private String getOrgName(List<Long> orgList) {
        List<String> orgNameList = new ArrayList<>(10);
        for (Long orgId : orgList) {
            // Names come from the cached bos_org record. String.valueOf turns a null name into the
            // text "null".
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            String orgName = String.valueOf((Object) bosOrg.get("name"));
            orgNameList.add(orgName);
        }
        return StringUtils.join(orgNameList.toArray(), ", ");
    }

    // 批量更新账簿的替换
    private boolean sqlExecute(List<Object[]> glList, Long orgId, Long masterBookTypeId, Long bookTypeId, DBRoute gl) {
        try {
            // Each entry holds {table, book type column, org column}. For t_gl_voucher, org 5,
            // master 10 and book 20, the first statement is: update t_gl_voucher set fbooktypeid =
            // 999999999 where forgid = 5 and fbooktypeid = 10. The second and third statements
            // complete the swap described at NO_EXIST.
            for (Object[] objects : glList) {
                // 生成3条sql语句
                StringBuilder sb = new StringBuilder();
                sb.append("update ").append(objects[0]).append(" set ").append(objects[1]).append(" = ").append(NO_EXIST).
                        append(" where ").append(objects[2]).append(" = ").append(orgId).
                        append(" and ").append(objects[1]).append(" = ").append(masterBookTypeId);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("update ").append(objects[0]).append(" set ").append(objects[1]).append(" = ").append(masterBookTypeId).
                        append(" where ").append(objects[2]).append(" = ").append(orgId).
                        append(" and ").append(objects[1]).append(" = ").append(bookTypeId);
                StringBuilder sb3 = new StringBuilder();
                sb3.append("update ").append(objects[0]).append(" set ").append(objects[1]).append(" = ").append(bookTypeId).
                        append(" where ").append(objects[2]).append(" = ").append(orgId).
                        append(" and ").append(objects[1]).append(" = ").append(NO_EXIST);

                // 更新单表的 3 个 sql
                bdExecuteGl(gl, sb, sb2, sb3);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.error("sqlExecute exception.." + ex);
            return false;
        }
    }

    /**
     * Each entry holds {relation table, base data column, its link column, parent table, parent
     * org column, parent key}. Relation rows are found through their parent row's org. Rows equal
     * to the master book type get bookTypeId, and every other row, whatever its value, gets
     * masterBookTypeId.
     */
    private boolean sqlRelationExecute(List<Object[]> getRelationList, Long orgId, Long masterBookTypeId, Long bookTypeId) {
        try {
            for (Object[] objects : getRelationList) {
                StringBuilder sb4 = new StringBuilder();
                // For the single entry and org 5, this builds: select b.fbasedataid
                // fbasedata,fpkid from t_ai_vchbooktypes b, t_ai_vchtemplate l where b.fid = l.fid
                // and l.forgid = 5.
                sb4.append("select b.").append(objects[1]).append(" fbasedata,fpkid").append(" from ").append(objects[0]).append(" b, ").
                        append(objects[3]).append(" l").append(" where b.").append(objects[2]).append(" = l.").append(objects[5]).
                        append(" and l.").append(objects[4]).append(" = ").append(orgId);
                List<Long> masterBaseList = new ArrayList<>(20);
                List<Long> managerList = new ArrayList<>(20);
                // Both id lists are filled from the values read before any update runs, so this
                // swap needs no marker value.
                loadRefId(masterBookTypeId, sb4, masterBaseList, managerList);
                // The set column is fixed as fbasedataid rather than taken from the entry, which
                // matches the base data column of the single listed entry.
                String updateSql = "update " + objects[0] + " set fbasedataid = ? where fpkid=?";
                List<Object[]> param1 = new ArrayList<>(10);
                for (Long pkid : masterBaseList) {
                    param1.add(new Object[]{bookTypeId, pkid});
                }
                // 更新中间表
                if (!param1.isEmpty()) {
                    executeUpdate(updateSql, param1);
                }
                List<Object[]> param2 = new ArrayList<>(10);
                for (Long pkid : managerList) {
                    param2.add(new Object[]{masterBookTypeId, pkid});
                }
                if (!param2.isEmpty()) {
                    executeUpdate(updateSql, param2);
                }
            }
            return true;
        } catch (Exception ex) {
            LOGGER.error("sqlRelationExecute exception.." + ex);
            return false;
        }
    }

    /**
     * The query handler fills the two caller-supplied lists as it reads rows. Its own return value
     * is discarded.
     */
    private void loadRefId(Long masterBookTypeId, StringBuilder sb4, List<Long> masterBaseList, List<Long> managerList) {
        DB.query(gl, sb4.toString(),
                new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            Long baseDataId = resultSet.getLong("fbasedata");
                            // Under JDBC rules, a NULL fbasedata reads as 0, so such a row goes to
                            // managerList.
                            if (baseDataId.equals(masterBookTypeId)) {
                                masterBaseList.add(resultSet.getLong("fpkid"));
                            } else {
                                managerList.add(resultSet.getLong("fpkid"));
                            }
                        }
                        return Collections.emptyList();
                    }
                });
    }

    /**
     * Runs one update per parameter array, each array being {new value, fpkid}.
     */
    private void executeUpdate(String updateSql, List<Object[]> param) {
        DB.executeBatch(gl, updateSql, param);
    }

    /**
     * Runs the three statements on the gl route in the order they are passed.
     */
    private void bdExecuteGl(DBRoute gl, StringBuilder sb, StringBuilder sb2, StringBuilder sb3) {
        DB.execute(gl, sb.toString());
        DB.execute(gl, sb2.toString());
        DB.execute(gl, sb3.toString());
    }

    private List<Object[]> getGlList() {
        // Each triple is {table name, book type column, org column}. Table and column names vary
        // per table, for example faccountbook with ftallycompany.
        List<Object[]> list = new ArrayList<>(35);
        list.add(new Object[]{"t_ai_accountmaptype", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_ai_daptracker", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_ai_recon_scheme", "fbooktype", "forgid"});
        list.add(new Object[]{"t_ai_vchtemplate", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_bd_accountbooks", "fbookstypeid", "forgid"});
        list.add(new Object[]{"t_fr_manutalbill", "faccountbook", "ftallycompany"});
        list.add(new Object[]{"t_gl_acccurrent", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_cfnotice", "fbookstypeid", "forgid"});
        list.add(new Object[]{"t_gl_acnotice", "faccountbookstypeid", "forgid"});
        list.add(new Object[]{"t_gl_adjustexchangerate", "fbookstypeid", "forgid"});
        list.add(new Object[]{"t_gl_autotrans", "fbookid", "forgid"});
        list.add(new Object[]{"t_gl_balance", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_balance_log", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_balancesheet", "fbooktypeid", "faccountorgid"});
        list.add(new Object[]{"t_gl_balancesheetexpmain", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_book_version", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_cashflow", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_cashflow_log", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_financial_indicators", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_incomeedit", "fbooktypeid", "faccountorgid"});
        list.add(new Object[]{"t_gl_incomeexp", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_initacccurrent", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_initbalance", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_initcashflow", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_multcolumn_scheme", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_openedperiod", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_reci_init_state", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_reciprocal_log", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_taxassigntable", "fbooktypeid", "fuseorgid"});
        list.add(new Object[]{"t_gl_templatevoucher", "fbookstypeid", "forgid"});
        list.add(new Object[]{"t_gl_transplprogram", "fbookid", "forgid"});
        list.add(new Object[]{"t_gl_voucher", "fbooktypeid", "forgid"});
        list.add(new Object[]{"t_gl_voucheramortscheme", "faccountbooksid", "forgid"});
        return list;
    }

    // 需要双基础数据的表
    private List<Object[]> getRelationList() {
        List<Object[]> list = new ArrayList<>(2);
        // Only one relation table is listed, joined to its voucher template parent on fid and
        // filtered on the parent's forgid.
        list.add(new Object[]{"t_ai_vchbooktypes", "fbasedataid", "fid", "t_ai_vchtemplate", "forgid", "fid"});
        return list;
    }
}
