/*
 * Recomputes the stored gl_balance rows of one account book after its opening balances change,
 * then writes the results back. call() first runs updateBal, which reads the existing balance rows
 * for the batch's dimensions and groups consecutive rows by a composite key. For each group that
 * has a pending opening balance, it rolls the begin, year-to-date and end amounts forward period
 * by period into BalInfo objects kept on the InitBalInfo. Opening balances with no existing rows
 * become new gl_balance objects. call() then walks each group's periods backwards to set end
 * periods, sorts them into updates and deletions, and writes deletes, inserts and SQL updates in
 * batches of 2000; the infos map carries all this state from updateBal to call(), so updateBal
 * must run first.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.closeinit.BalInfo;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.closeinit.InitBalInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 初始化余额修改线程类
 * 
 */
class UpdateBalThread implements Callable<Boolean> {
    // 需要调整的期初余额
    Map<String, InitBalInfo> infos = new HashMap<>(1000);
    private BatchInitInfo batchInitInfo; // 需要操作的数据的批量化封装对象
    private DynamicObject book; // 当前账簿数据
    /**
     * Logs under the CloseInitBalanceOp class's logger, not under this class.
     */
    private static final Log logger = LogFactory.getLog(CloseInitBalanceOp.class);
    /**
     * Base columns read from gl_balance. The comassist columns are appended in updateBal, because
     * how many there are depends on the batch.
     */
    private static final String FIELD = String.join(",", "id", "accounttable", "assgrp", "account", "currency",
        "measureunit", "period", "endperiod", "beginqty", "beginfor", "beginlocal", "debitqty", "debitfor", "debitlocal",
        "creditqty", "creditfor", "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty",
        "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal");

    /**
     * gl_balance更新线程类
     * 
     * @param batchInitInfo 需要进行余额更新的期初余额相关封装信息数据对象
     * @param book 账簿对象
     */
    public UpdateBalThread(BatchInitInfo batchInitInfo, DynamicObject book) {
        this.batchInitInfo = batchInitInfo;
        this.book = book;
    }

    /**
     * 根据余额构建的key
     * 
     * @param initBal gl_balance的行数据对象
     * @param orgId 核算主体id
     * @param btId 账簿类型id
     * @return 构建的key
     */
    private String getKey(Row initBal, long orgId, long btId) {
        // Gives the same string shape as getKey(InitBalInfo), so a balance row can be matched
        // against the pending opening balances. Example: org 1, booktype 2, accounttable 3,
        // account 4, assgrp 0, currency 5, measureunit 0 and comassist values 7 and 0 give
        // "1-2-3-4-0-5-0-7-0".
        String s = String.join("-", String.valueOf(orgId), String.valueOf(btId), initBal.getString("accounttable"),
            initBal.getString("account"), initBal.getString("assgrp"), initBal.getString("currency"),
            initBal.getString("measureunit"));

        StringBuilder sb = new StringBuilder(s);
        // The column count comes from batchInitInfo.getComassist(), the same map updateBal uses to
        // add comassist1..N to the select, so each column read here is present in the row.
        for (int i = 1; i <= batchInitInfo.getComassist().size(); i++) {
            sb.append("-").append(initBal.getLong("comassist" + i));
        }
        return sb.toString();
    }

    /**
     * 根据期初信息规则生成key
     * 
     * @param initBal 期初信息对象
     * @return 期初信息生成的key
     */
    private String getKey(InitBalInfo initBal) {
        String s = String.join("-", String.valueOf(initBal.getOrg()), String.valueOf(initBal.getBookType()),
            String.valueOf(initBal.getAccounttable()), String.valueOf(initBal.getAccount()),
            String.valueOf(initBal.getAssgrp()), String.valueOf(initBal.getCurrency()),
            String.valueOf(initBal.getMeasureunit()));

        StringBuilder sb = new StringBuilder(s);
        // Values are appended in list order, so list position i-1 matches column comassist i, as
        // newBalance also assumes.
        initBal.getComassist().forEach(x -> sb.append("-").append(x));
        return sb.toString();
    }

    /**
     * 判断给出的值是否为0
     * 
     * @param decimal 数据
     * @return true 是0, false 非0
     */
    private boolean isZero(BigDecimal decimal) {
        // compareTo ignores scale, so 0 and 0.00 both count as zero, where equals would treat them
        // as different.
        return decimal.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 返回新增的gl_balance对象
     * 
     * @param initBalInfo 新增的gl_balance的封装数据对象
     * @param book 账簿对象
     * @param endPeriodId 结束期间
     * @return 新增的gl_balance对象，所有值均为0时返回null
     */
    protected DynamicObject newBalance(InitBalInfo initBalInfo, DynamicObject book, long endPeriodId) {
        // 期初数据
        BigDecimal beginQty = initBalInfo.getBeginqty();
        BigDecimal beginFor = initBalInfo.getBeginfor();
        BigDecimal beginLocal = initBalInfo.getBeginlocal();
        // 年借累计数
        BigDecimal ydq = initBalInfo.getYeardebitqty();
        BigDecimal ydf = initBalInfo.getYeardebitfor();
        BigDecimal ydl = initBalInfo.getYeardebitlocal();
        // 年贷累计数
        BigDecimal ycq = initBalInfo.getYearcreditqty();
        BigDecimal ycf = initBalInfo.getYearcreditfor();
        BigDecimal ycl = initBalInfo.getYearcreditlocal();

        // 任意一个值不为0则添加该数据
        if (!(isZero(beginQty) && isZero(beginFor) && isZero(beginLocal) && isZero(ydq) && isZero(ydf) && isZero(ydl)
            && isZero(ycq) && isZero(ycf) && isZero(ycl))) {
            // A new row is built only when at least one of the nine opening or year-to-date values
            // is non-zero.
            DynamicObject b = ORM.create().newDynamicObject("gl_balance");
            // The row starts at the book's start period. Its end period comes from the caller:
            // either the period of the group's first existing row, or GLUtil.MAX_PERIOD when no
            // row exists.
            b.set("period", book.getLong(GLField.id_("startperiod")));
            b.set("org", initBalInfo.getOrg());
            b.set("booktype", initBalInfo.getBookType());
            b.set("endperiod", endPeriodId);
            b.set("accounttable", initBalInfo.getAccounttable());
            b.set("account", initBalInfo.getAccount());
            b.set("measureunit", initBalInfo.getMeasureunit());
            b.set("assgrp", initBalInfo.getAssgrp());
            b.set("currency", initBalInfo.getCurrency());

            b.set("beginqty", beginQty);
            b.set("beginfor", beginFor);
            b.set("beginlocal", beginLocal);
            // A fresh opening row has no period debits or credits, so its end amounts equal its
            // begin amounts.
            b.set("endqty", beginQty);
            b.set("endfor", beginFor);
            b.set("endlocal", beginLocal);

            b.set("yeardebitqty", ydq);
            b.set("yeardebitfor", ydf);
            b.set("yeardebitlocal", ydl);
            b.set("yearcreditqty", ycq);
            b.set("yearcreditfor", ycf);
            b.set("yearcreditlocal", ycl);

            // Fills comassist1..N from the list, one column per entry.
            List<Long> comassist = initBalInfo.getComassist();
            for (int i = 1; i <= comassist.size(); i++) {
                b.set("comassist" + i, comassist.get(i - 1));
            }
            return b;
        }
        // Null means every value was zero. Callers then skip the group and insert nothing.
        return null;
    }

    /**
     * 初始化余额类是否变动
     * 
     * @param initBal 初始化余额数据封装对象
     * @param bal 原本gl_balance余额数据对象
     * @return 是否变化, false 为没有变动, true为有变动
     */
    private boolean isBalChange(InitBalInfo initBal, Row bal) {
        // 两者期初数量、原币、本币是否一致
        if (initBal.getBeginqty().compareTo(bal.getBigDecimal("beginqty")) == 0
            && initBal.getBeginfor().compareTo(bal.getBigDecimal("beginfor")) == 0
            && initBal.getBeginlocal().compareTo(bal.getBigDecimal("beginlocal")) == 0) {
            // Reached only when all three begin amounts already match the stored row.
            BigDecimal ydq = initBal.getYeardebitqty();
            BigDecimal ydf = initBal.getYeardebitfor();
            BigDecimal ydl = initBal.getYeardebitlocal();
            BigDecimal ycq = initBal.getYearcreditqty();
            BigDecimal ycf = initBal.getYearcreditfor();
            BigDecimal ycl = initBal.getYearcreditlocal();
            // 重新，计算对比
            BigDecimal debitqty = bal.getBigDecimal("yeardebitqty").subtract(bal.getBigDecimal("debitqty"));
            BigDecimal debitfor = bal.getBigDecimal("yeardebitfor").subtract(bal.getBigDecimal("debitfor"));
            BigDecimal debitlocal = bal.getBigDecimal("yeardebitlocal").subtract(bal.getBigDecimal("debitlocal"));
            BigDecimal creditqty = bal.getBigDecimal("yearcreditqty").subtract(bal.getBigDecimal("creditqty"));
            BigDecimal creditfor = bal.getBigDecimal("yearcreditfor").subtract(bal.getBigDecimal("creditfor"));
            BigDecimal creditlocal = bal.getBigDecimal("yearcreditlocal").subtract(bal.getBigDecimal("creditlocal"));
            // 年借累计，年贷累计，是否一致。
            if (debitqty.compareTo(ydq) == 0 && debitfor.compareTo(ydf) == 0 && debitlocal.compareTo(ydl) == 0
                && creditqty.compareTo(ycq) == 0 && creditfor.compareTo(ycf) == 0 && creditlocal.compareTo(ycl) == 0) {
                return false;
            }
        }
        // Any difference in a begin amount or a prior-year total counts as a change.
        return true;
    }

    /**
     * 依照期间，从小到大，逐一更新期初余额
     * 
     * @param batchInitInfo 期初余额和期间更新的封装对象
     * @param book 账簿对象
     */
    private void updateBal(BatchInitInfo batchInitInfo, DynamicObject book) {
        // 账簿的启用期间、核算主体、账簿类型
        long startPeriodId = book.getLong(GLField.id_("startperiod"));
        // The book supplies the start period and the org and book type used to filter the rows and
        // to build their keys.
        long org = book.getLong(GLField.id_("org"));
        long bookType = book.getLong(GLField.id_("bookstype"));
        // 期初维度过滤条件
        QFBuilder qfBuilder = new QFBuilder();
        // Each dimension filter is a separate set, so the query can return combinations with no
        // pending opening balance. The containsKey check below drops those rows.
        qfBuilder.add(new QFilter("org", "=", org));
        qfBuilder.add(new QFilter("booktype", "=", bookType));

        qfBuilder.add(new QFilter("account", "in", batchInitInfo.getAccounts()));
        qfBuilder.add(new QFilter("assgrp", "in", batchInitInfo.getAssgrps()));
        qfBuilder.add(new QFilter("currency", "in", batchInitInfo.getCurrencys()));
        qfBuilder.add(new QFilter("measureunit", "in", batchInitInfo.getMeasureunits()));
        // 辅助数据，动态加入过滤条件
        Map<Integer, Set<Long>> comassist = batchInitInfo.getComassist();
        // Adds one "in" filter for each comassist index in the batch.
        comassist.forEach((k, v) -> {
            qfBuilder.add("comassist" + k, "in", v);
        });

        // 待调整的期初余额数据
        Map<String, InitBalInfo> initBals = batchInitInfo.getInitBal();

        // Sorting by dimensions keeps each key's rows next to each other. The grouping loop relies
        // on this, because a change of key marks the end of a group.
        StringBuilder orderBy = new StringBuilder("account,assgrp,currency,measureunit");
        StringBuilder sel = new StringBuilder(FIELD);
        for (int i = 1; i <= comassist.size(); i++) {
            orderBy.append(",comassist").append(i);
            sel.append(",comassist").append(i);
        }
        // endperiod is the last sort field, so each group's rows arrive oldest first. Both the
        // forward roll here and the backward pass in call() depend on this order.
        orderBy.append(",endperiod");

        // Holds the key of the previous row. A different key on the current row means a new group
        // has started.
        String lastKey = null;
        try (DataSet balSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance",
            sel.toString(), qfBuilder.toArray(), orderBy.toString())) {
            InitBalInfo initBalInfo = null;
            // Set when a group's first row shows no recalculation is needed. The group's remaining
            // rows are then skipped.
            boolean isContinue = false;
            for (Row row : balSet) {
                String key = getKey(row, org, bookType);
                // 如果进入同一组，且上次进入continue，跳过该期间数据
                if (key.equals(lastKey) && isContinue) {
                    lastKey = key;
                    continue;
                } else if (!key.equals(lastKey)) {
                    // Removes the finished group from the pending map. After the loop, only
                    // opening balances with no existing rows are left in it.
                    initBals.remove(lastKey);
                }

                // 判断key是否包含在此组内
                if (initBals.containsKey(key)) {
                    long periodId = row.getLong("period");
                    // 进入待计算状态
                    if (!key.equals(lastKey)) {
                        isContinue = false;
                        initBalInfo = initBals.get(key);
                        initBalInfo.setExist(true);
                        // 非启用期间，无初始化值进行参与
                        if (periodId != startPeriodId) {
                            DynamicObject newBal = newBalance(initBalInfo, book, periodId);
                            if (newBal == null) {
                                // 同组key，不进行初始化
                                logger.info("initbalance is null,key=" + key);
                                // An all-zero opening balance with no start-period row needs
                                // neither a new row nor a roll-forward, so the whole group is
                                // skipped.
                                isContinue = true;
                                lastKey = key;
                                continue;
                            } else {
                                initBalInfo.getInserts().add(newBal);
                            }
                        } else {
                            // 启用期间，存在初始化值进行参与
                            if (!isBalChange(initBalInfo, row)) {
                                isContinue = true;
                                lastKey = key;
                                continue;
                            }
                        }
                        // Only groups that reach this point are written back in call().
                        infos.put(key, initBalInfo);
                    }
                    if (initBalInfo == null) {
                        continue;
                    }

                    // 赋值新的数据
                    BalInfo balInfo = new BalInfo(row);
                    // 期初上期末值
                    balInfo.setBeginfor(initBalInfo.getEndfor());
                    balInfo.setBeginqty(initBalInfo.getEndqty());
                    balInfo.setBeginlocal(initBalInfo.getEndlocal());
                    // 年度累计值
                    boolean isCurrYear = ((periodId / GLUtil.YEAR_PERIOD_L) == (initBalInfo.getLastPeriodId()
                        / GLUtil.YEAR_PERIOD_L));
                    if (isCurrYear) {
                        initBalInfo.setYeardebitfor(initBalInfo.getYeardebitfor().add(balInfo.getDebitfor()));
                        initBalInfo.setYeardebitqty(initBalInfo.getYeardebitqty().add(balInfo.getDebitqty()));
                        initBalInfo.setYeardebitlocal(initBalInfo.getYeardebitlocal().add(balInfo.getDebitlocal()));
                        initBalInfo.setYearcreditfor(initBalInfo.getYearcreditfor().add(balInfo.getCreditfor()));
                        initBalInfo.setYearcreditqty(initBalInfo.getYearcreditqty().add(balInfo.getCreditqty()));
                        initBalInfo.setYearcreditlocal(initBalInfo.getYearcreditlocal().add(balInfo.getCreditlocal()));
                    } else {
                        // 跨年，借贷累计从本期发生额重新开始
                        initBalInfo.setYeardebitfor(balInfo.getDebitfor());
                        initBalInfo.setYeardebitqty(balInfo.getDebitqty());
                        initBalInfo.setYeardebitlocal(balInfo.getDebitlocal());
                        initBalInfo.setYearcreditfor(balInfo.getCreditfor());
                        initBalInfo.setYearcreditqty(balInfo.getCreditqty());
                        initBalInfo.setYearcreditlocal(balInfo.getCreditlocal());
                    }
                    // The row stores the running year totals after this period's debits and
                    // credits are included.
                    balInfo.setYeardebitqty(initBalInfo.getYeardebitqty());
                    balInfo.setYeardebitfor(initBalInfo.getYeardebitfor());
                    balInfo.setYeardebitlocal(initBalInfo.getYeardebitlocal());
                    balInfo.setYearcreditqty(initBalInfo.getYearcreditqty());
                    balInfo.setYearcreditfor(initBalInfo.getYearcreditfor());
                    balInfo.setYearcreditlocal(initBalInfo.getYearcreditlocal());
                    // 期末值
                    initBalInfo.setEndqty(initBalInfo.getEndqty().add(balInfo.getDebitqty())
                        .subtract(balInfo.getCreditqty()));
                    // Running end equals the previous end plus this period's debits minus its
                    // credits.
                    initBalInfo.setEndfor(
                        initBalInfo.getEndfor().add(balInfo.getDebitfor()).subtract(balInfo.getCreditfor()));
                    initBalInfo.setEndlocal(
                        initBalInfo.getEndlocal().add(balInfo.getDebitlocal()).subtract(balInfo.getCreditlocal()));
                    // Example: running end 100, debits 30 and credits 10 give 120. That becomes
                    // this row's end amount and the next row's begin amount.
                    balInfo.setEndqty(initBalInfo.getEndqty());
                    balInfo.setEndfor(initBalInfo.getEndfor());
                    balInfo.setEndlocal(initBalInfo.getEndlocal());

                    // 加入临时列表中，延后进行处理
                    initBalInfo.getInfoTemp().add(balInfo);
                    // Recorded so the next row's year comparison can be made.
                    initBalInfo.setLastPeriodId(periodId);
                }
                // Skipped rows, unmatched rows and processed rows all update lastKey, so group
                // changes are detected the same way in each case.
                lastKey = key;
            }
            // The last group never sees a change of key, so it is removed here.
            initBals.remove(lastKey);
            // 存在新的数据
            if (!initBals.isEmpty()) {
                // Whatever is left had no stored balance rows. Each becomes one new row from the
                // start period up to GLUtil.MAX_PERIOD, unless all its values are zero.
                Iterator<InitBalInfo> iterator = initBals.values().iterator();
                while (iterator.hasNext()) {
                    InitBalInfo itBalInfo = iterator.next();
                    String key = getKey(itBalInfo);
                    DynamicObject newBal = newBalance(itBalInfo, book, GLUtil.MAX_PERIOD);
                    if (newBal != null) {
                        itBalInfo.getInserts().add(newBal);
                        infos.put(key, itBalInfo);
                    }
                }
            }
        }

    }

    @Override
    public Boolean call() throws Exception {
        // 更新对应的期初余额数据
        updateBal(batchInitInfo, book);
        // 将期间倒序，统计遍历临时信息
        for (Map.Entry<String, InitBalInfo> infosEntry : infos.entrySet()) {
            InitBalInfo initBalInfo = infosEntry.getValue();
            List<BalInfo> infoTemps = initBalInfo.getInfoTemp();
            // 上期数据
            long lastPeriod = GLUtil.MAX_PERIOD;
            // Walks each group newest first. Each row's end period is then the period of the next
            // later row that is kept, or GLUtil.MAX_PERIOD. Example: with periods 1, 2 and 3 where
            // 3 is all zero, row 3 is deleted, row 2 ends at MAX_PERIOD and row 1 ends at 2.
            for (int i = infoTemps.size() - 1; i >= 0; i--) {
                BalInfo balInfo = infoTemps.get(i);
                // 注入结束期间
                balInfo.setEndperiod(lastPeriod);
                boolean isAllZero = true; // 存在有前面非0数据，后面全变成了0，需要进行判断
                // One non-zero value is enough to keep the row, and that row's period becomes the
                // end period of the earlier rows.
                for (BigDecimal val : balInfo.getAllValues()) {
                    if (val.compareTo(BigDecimal.ZERO) != 0) {
                        lastPeriod = balInfo.getPeriod();
                        initBalInfo.getUpdateList().add(balInfo);
                        isAllZero = false;
                        break;
                    }
                }
                // 所有值全为0的期间不需要保留，加入删除列表
                if (isAllZero) {
                    // A row whose values have all become zero is deleted by id. Its end period is
                    // not passed to earlier rows.
                    initBalInfo.getRmvList().add(balInfo.getId());
                }
            }
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_balance");
        // 更新，移除，插入(部分)
        List<Object> deletes = new ArrayList<>(2000);
        List<DynamicObject> inserts = new ArrayList<>(2000);
        List<Object[]> updates = new ArrayList<>(2000);
        // Parameters are getNocurValues() in order followed by the row id. That array must list
        // the twelve columns in the same order as this statement.
        String sql = "update t_gl_balance set fbeginqty=?,fbeginfor=?,fbeginlocal=?,fendqty=?,"
            + "fendfor=?,fendlocal=?,fyeardebitqty=?,fyeardebitfor=?,fyeardebitlocal=?,"
            + "fyearcreditqty=?,fyearcreditfor=?,fyearcreditlocal=? where fid=?";
        for (Map.Entry<String, InitBalInfo> infosEntry : infos.entrySet()) {
            InitBalInfo initBalInfo = infosEntry.getValue();
            deletes.addAll(initBalInfo.getRmvList());
            inserts.addAll(initBalInfo.getInserts());
            for (BalInfo updateInfo : initBalInfo.getUpdateList()) {
                List<Object> params = new ArrayList<>(updateInfo.getNocurValues().length + 1);
                for (Object val : updateInfo.getNocurValues()) {
                    params.add(val);
                }
                params.add(updateInfo.getId());
                updates.add(params.toArray());
            }

            // 分批次保存
            if (deletes.size() >= 2000) {
                BusinessDataWriter.delete(entityType, deletes.toArray());
                deletes.clear();
            }
            if (inserts.size() >= 2000) {
                BusinessDataWriter.save(entityType, inserts.toArray());
                inserts.clear();
            }
            if (updates.size() >= 2000) {
                // Pending deletes are written before an update batch runs.
                if (!deletes.isEmpty()) {
                    BusinessDataWriter.delete(entityType, deletes.toArray());
                    deletes.clear();
                }
                executeBatchCur(DBRoute.of("gl"), sql, updates);
                updates.clear();
            }
        }
        // Writes whatever is left below the 2000 threshold once every group has been processed.
        if (!deletes.isEmpty()) {
            BusinessDataWriter.delete(entityType, deletes.toArray());
            deletes.clear();
        }
        if (!inserts.isEmpty()) {
            BusinessDataWriter.save(entityType, inserts.toArray());
            inserts.clear();
        }
        if (!updates.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), sql, updates);
            updates.clear();
        }
        // Returns true once all writes finish. Any failure comes out as an exception instead.
        return true;
    }

    /**
     * 进行批次执行
     * 
     * @param gl 数据源
     * @param sql sql语句
     * @param updates 修改语句数据
     */
    private void executeBatchCur(DBRoute gl, String sql, List<Object[]> updates) {
        // Passes the update batch to DB.executeBatch on the given route unchanged.
        DB.executeBatch(gl, sql, updates);
    }

}
