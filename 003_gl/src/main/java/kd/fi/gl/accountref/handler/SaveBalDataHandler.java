/*
 * Rewrites general-ledger balance rows in T_GL_BALANCE for one account-table swap context. handle
 * inserts the context's new balances under generated ids, then overwrites the twelve amount and
 * quantity columns of existing rows by FID, then calls the inherited deleteBalData for the same
 * table. Insert and update each collect parameter arrays and pass them to patchExecute in batches
 * of 5000, flushing any remainder after the loop.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

public class SaveBalDataHandler extends  AbstractSaveDataHandler {


    /**
     * Also passed as the table name to deleteBalData in handle.
     */
    protected static final String T_GL_BALANCE = "T_GL_BALANCE";


    /**
     * Has 22 placeholders, filled by index in insertBalData; the column order here fixes that
     * index order.
     */
    private static final String INSERT_BAL_SQL = "INSERT INTO T_GL_BALANCE(FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID," +
            "FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID,FASSGRPID,FMEASUREUNITID," +
            "FBEGINFOR,FBEGINLOCAL,FBEGINQTY," +
            "FYEARDEBITFOR,FYEARDEBITLOCAL,FYEARDEBITQTY," +
            "FYEARCREDITFOR,FYEARCREDITLOCAL,FYEARCREDITQTY," +
            "FENDFOR,FENDLOCAL,FENDQTY) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Rewrites only the begin, year-debit, year-credit and end values in foreign currency, local
     * currency and quantity; ids, periods and dimensions stay as stored.
     */
    private static final String UPDATE_BAL_SQL = "UPDATE T_GL_BALANCE SET FBEGINFOR=?,FBEGINLOCAL=?,FBEGINQTY=?," +
            "FYEARDEBITFOR=?,FYEARDEBITLOCAL=?,FYEARDEBITQTY=?," +
            "FYEARCREDITFOR=?,FYEARCREDITLOCAL=?,FYEARCREDITQTY=?," +
            "FENDFOR=?,FENDLOCAL=?,FENDQTY=? WHERE FID=?";

    /**
     * 总账余额表处理方式
     * @param context
     */
    @Override
    public void handle(SingleAccountRefContext context) {

        // 新增转换成新科目的业务数据
        insertBalData(context);

        // 更新余额数据
        updateBalData(context);

        // 删除余额数据
        deleteBalData(context, T_GL_BALANCE);
    }

    /**
     * 更新数据
     * @param context
     */
    protected void updateBalData(SingleAccountRefContext context) {

        List<Object[]> updateParams = new ArrayList<Object[]>(1024);
        Collection<AbstractBalData> updateBalDatas = context.getUpdateBalDatas();

        for (AbstractBalData updateBalData : updateBalDatas) {
            // The cast requires the context's update list to hold BalData; any other subtype
            // throws ClassCastException.
            BalData balData = (BalData) updateBalData;
            Object[] updateParam = new Object[13];
            updateParam[0] = balData.getBeginFor();
            updateParam[1] = balData.getBeginLocal();
            updateParam[2] = balData.getBeginQty();
            updateParam[3] = balData.getYearDebitFor();
            updateParam[4] = balData.getYearDebitLocal();
            updateParam[5] = balData.getYearDebitQty();
            updateParam[6] = balData.getYearCreditFor();
            updateParam[7] = balData.getYearCreditLocal();
            updateParam[8] = balData.getYearCreditQty();
            updateParam[9] = balData.getEndFor();
            updateParam[10] = balData.getEndLocal();
            updateParam[11] = balData.getEndQty();
            // The id goes last because it binds to the WHERE FID=? placeholder after the twelve
            // SET values.
            updateParam[12] = balData.getId();

            updateParams.add(updateParam);
            // Flushes and clears at 5000 rows, so 7000 updates are sent as 5000 and then 2000.
            if(updateParams.size() >= 5000) {
                patchExecute(UPDATE_BAL_SQL, updateParams);
                updateParams.clear();
            }
        }

        if(!updateParams.isEmpty()) {
            patchExecute(UPDATE_BAL_SQL, updateParams);
        }
    }

    /**
     * 新增余额数据
     * @param context
     */
    private void insertBalData(SingleAccountRefContext context) {

        List<Object[]> insertParams = new ArrayList<Object[]>(1024);
        Collection<AbstractBalData> newBalDatas = context.getInsertBalDatas();
        // One generated id per new row, consumed in iteration order through pkIdx.
        long[] pkIds = DB.genLongIds(T_GL_BALANCE, newBalDatas.size());
        int pkIdx = 0;
        Long orgId = context.getOrgId();
        Long bookTypeId = context.getBookTypeId();
        Long acctTblId = context.getAcctTblRef().getNewAccountTableId();
        // Every inserted row takes the context's period as its start period, while the end period
        // comes from each row.
        Long periodId = context.getPeriodId();

        for (AbstractBalData newBalData : newBalDatas) {
            BalData balData = (BalData) newBalData;
            Object[] insertParam = new Object[22];
            insertParam[0] = pkIds[pkIdx];
            insertParam[1] = orgId;
            insertParam[2] = bookTypeId;
            insertParam[3] = periodId;
            insertParam[4] = balData.getEndPeriodId();
            insertParam[5] = acctTblId;
            // The FACCOUNTID column receives the account master id, not the account id.
            insertParam[6] = balData.getAcctMasterId();
            insertParam[7] = balData.getCurrencyId();
            insertParam[8] = balData.getAssgrpId();
            insertParam[9] = balData.getMeasureUnitId();
            insertParam[10] = balData.getBeginFor();
            insertParam[11] = balData.getBeginLocal();
            insertParam[12] = balData.getBeginQty();
            insertParam[13] = balData.getYearDebitFor();
            insertParam[14] = balData.getYearDebitLocal();
            insertParam[15] = balData.getYearDebitQty();
            insertParam[16] = balData.getYearCreditFor();
            insertParam[17] = balData.getYearCreditLocal();
            insertParam[18] = balData.getYearCreditQty();
            insertParam[19] = balData.getEndFor();
            insertParam[20] = balData.getEndLocal();
            insertParam[21] = balData.getEndQty();
            insertParams.add(insertParam);
            pkIdx++;
            if (insertParams.size() >= 5000) {
                patchExecute(INSERT_BAL_SQL, insertParams);
                insertParams.clear();
            }
        }

        // Sends the final partial batch; when there are no new balances, no insert SQL runs.
        if (!insertParams.isEmpty()) {
            patchExecute(INSERT_BAL_SQL, insertParams);
        }

    }

}
