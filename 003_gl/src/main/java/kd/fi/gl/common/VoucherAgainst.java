/*
 * Checks and opens voucher reversals in the general ledger. against validates a source voucher and
 * opens a new voucher form marked as a reversal. On save, saveValidator loads the source voucher,
 * pairs its entries with the reversal's by position and finishes with judgeBalanceIsZero.
 * Remaining balances come from getWriteOffBalance, which reads effective rows of
 * gl_reverserelation, loads the linked reversal vouchers' entries and hands both to
 * getWriteOffBalanceBatch to sum them per entry seq. The save path can reuse source vouchers and
 * balances placed in ThreadCache, the balances in the shape that judgeBalanceBatch returns.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.util.GLApp;

/**
 * @Description 凭证反冲
 *
 */
public class VoucherAgainst {
    public static final String REVERSE_RELATION = "gl_reverserelation"; // 红蓝字关系表

    public static final String SOURCE_ENTITY_ID = "srcentity"; // 源单

    public static final String AGAINST_VOUCHER_ID = "targentity"; // 反冲凭证

    /**
     * Relation field holding the reversal type; exist filters on it together with the source
     * voucher id.
     */
    public static final String AGAINSTTYPE = "againsttype";

    /**
     * Entry-count threshold in saveValidator: a reversal voucher read from the database is
     * reloaded in full when its source voucher has more than 5000 entries.
     */
    private static final int BATCHSIZE = 5000;

    /**
     * 校验原凭证是否可冲销，通过后以新增状态打开反冲凭证界面。
     *
     * @param view
     */
    public static void against(IFormView view) {
        Object voucherid;
        if (view instanceof IListView) {
            voucherid = ((IListView)view).getSelectedRows().getPrimaryKeyValues()[0]; // 取列表第一条选中行
        } else {
            voucherid = view.getModel().getDataEntity().getPkValue(); // 获取原始凭证Id
        }

        DynamicObject loadSingle; // 原始凭证
        // A failed load ends the action silently, with no notification to the user.
        try {
            loadSingle = BusinessDataServiceHelper.loadSingle(voucherid, "gl_voucher");
        } catch (RuntimeException e) {
            return;
        }

        // Cross-year check: when the voucher's period year differs from the current period year of
        // its book, any entry whose account type code is "4" stops the reversal with a tip. Within
        // the same year no account type is checked.
        int vn = loadSingle.getDynamicObject("period").getInt("periodyear");
        DynamicObject cuPeriod = QueryServiceHelper.queryOne("gl_accountbook", "curperiod.periodyear periodyear",
            new QFilter("id", "=", loadSingle.get("book.id")).toArray());
        int bn = cuPeriod.getInt("periodyear");
        if (vn != bn) {
            DynamicObjectCollection entries = loadSingle.getDynamicObjectCollection("entries");
            for (DynamicObject entry : entries) {
                long accounttypeid = entry.getDynamicObject("account").getDynamicObject("accounttype").getLong("id");
                // The account type is loaded once per entry, and a null result skips the check for
                // that entry.
                DynamicObject accounttype = BusinessDataServiceHelper.loadSingle(accounttypeid, "bd_accounttype");
                if ((accounttype != null) && accounttype.getString("accounttype").equals("4")) {
                    view.showTipNotification(
                        ResManager.loadKDString("损益类科目不允许跨年冲销，建议通过“以前年度损益调整”科目做调整凭证。",
                            "VoucherAgainst_1", "fi-gl-common", new Object[0]));
                    return;
                }
            }
        }

        // judgeBalance reads all effective reversals of this voucher. A non-blank result means no
        // row still has a reversible local amount, and the tip shown here is the same text.
        String str = judgeBalance(loadSingle); // 判断当前原始凭证是否可用
        if (StringUtils.isNotBlank(str)) {
            view.showTipNotification(ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销。",
                "VoucherAgainst_2", "fi-gl-common", new Object[0]));
            return;
        }

        // The new voucher opens in add-new state, and the custom params carry the reversal flag
        // and the source id to the opened voucher form.
        BillShowParameter show = new BillShowParameter();
        Map<String, Object> map = new HashMap<>();
        map.put("voucheragainst", "true");
        map.put("voucherid", voucherid); // 扩展参数 原始凭证Id
        show.setCustomParams(map);
        show.setFormId("gl_voucher");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setBillStatus(BillOperationStatus.ADDNEW);

        view.showForm(show);
    }

    /**
     * 查看反冲信息（反冲凭证），如果为1条则为凭证界面，如果为多条则为列表界面。
     */
    public static void openVoucher(IFormView view, Collection<Object> voucherids) {
        // Each source voucher yields at most one target, its latest reversal, so selecting several
        // sources opens a list. When no reversal exists, nothing opens.
        List<Long> targetVocuhers = getTargetVocuhers(voucherids);
        if (targetVocuhers.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("gl_voucher");
            showParameter.setPkId(targetVocuhers.get(0));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setStatus(OperationStatus.EDIT);
            view.showForm(showParameter);
        } else if (targetVocuhers.size() > 1) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("gl_voucher");
            list.setFormId("bos_list");
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            list.getOpenStyle().setTargetKey("tabap");
            targetVocuhers.forEach(list::addLinkQueryPkId);
            view.showForm(list);
        }
    }

    /**
     * Returns, for each source voucher with an effective relation, the largest target id, taken as
     * its latest reversal. Sources without one add nothing, so the list may be shorter than the
     * input, and its order follows the query result.
     */
    public static List<Long> getTargetVocuhers(Collection<Object> srcVoucherIds) {
        List<Long> targetVoucherIds = new ArrayList<>(srcVoucherIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder().appendIn(
            "SELECT FSRCENTITYID, MAX(FTARGENTITYID) LATESTVOUCHERID FROM t_gl_reverserelation WHERE FISEFFECTIVE = '1'"
                + "AND FSRCENTITYID", srcVoucherIds.toArray())
            .append(" GROUP BY FSRCENTITYID", new Object[0]);
        // The query runs as SQL on the fi route, and try-with-resources closes the DataSet even if
        // reading a row fails.
        try (DataSet dataSet = DB.queryDataSet("VoucherAgainst#getTargetVouchers", DBRoute.of("fi"), sqlBuilder)) {
            dataSet.forEachRemaining(row -> targetVoucherIds.add(row.getLong("LATESTVOUCHERID")));
        }
        return targetVoucherIds;
    }

    /**
     * 根据源凭证Id和反冲类型 判断关系表是否存在数据
     *
     * @param sourceId
     * @param type
     * @return
     */
    public static boolean exist(long sourceId, String type) {
        // Both conditions must match, and the result is true as soon as one relation row exists.
        QFilter[] qf = new QFilter[] { new QFilter(SOURCE_ENTITY_ID, "=", sourceId),
            new QFilter(AGAINSTTYPE, "=", type) };
        return QueryServiceHelper.exists(REVERSE_RELATION, qf);
    }

    /**
     * 获取原始凭证冲销 原币数量金额,如果存在本位币为负 或者 原位币为零，则不允许反冲
     *
     * @param srcVchDyn
     * @return
     */
    public static String judgeBalance(DynamicObject srcVchDyn) {
        QFilter[] qFilters = new QFilter[] { new QFilter("srcentity", "=", srcVchDyn.getPkValue()) };
        Map<Integer, WriteOffBalance> writeOffBalance = getWriteOffBalance(srcVchDyn, qFilters);
        // canReverse is true when at least one row is not reported by isLocBeyongOrZero. A voucher
        // whose rows are all used up, or whose balance map is empty, yields the message.
        boolean canReverse = writeOffBalance.values().stream().anyMatch(x -> !x.isLocBeyongOrZero());
        if (!canReverse) {
            return ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销。", "VoucherAgainst_2", "fi-gl-common", new Object[0]);
        }
        return "";
    }

    /**
     * 批量获取原凭证冲销结余
     *
     * @param srcVchDyn
     * @param excludeTargetIds
     * @return
     */
    public static Map<Long, Map<Integer, WriteOffBalance>> judgeBalanceBatch(Map<Long, DynamicObject> srcVchDyn,
        Collection<Long> excludeTargetIds) {
        // Relations for all given sources, leaving out the excluded targets; the effective
        // condition is attached to the first filter.
        QFilter[] qFilters = new QFilter[] {new QFilter("srcentity", "in", srcVchDyn.keySet()),
            new QFilter("targentity", "not in", excludeTargetIds)};
        String effectiveField = "iseffective";
        qFilters[0].and(new QFilter(effectiveField, "=", Boolean.TRUE));
        // Keyed by target id: a later relation row with the same target replaces the earlier one.
        Map<Long, Long> against2sourceIds = new HashMap<>(srcVchDyn.size());
        DynamicObjectCollection relationDynColl = QueryServiceHelper.query("gl_reverserelation",
            "targentity,srcentity", qFilters);

        for (DynamicObject dyn : relationDynColl) {
            Long sourceId = dyn.getLong("srcentity");
            Long againstId = dyn.getLong("targentity");
            against2sourceIds.put(againstId, sourceId);
        }

        Map<Long, DynamicObjectCollection> againstDynColMap = new HashMap<>(srcVchDyn.size());
        // Selecting entry fields flattens each voucher into one row per entry, all sharing the
        // voucher id, so the grouping below collects entry rows, not vouchers.
        String vchSelectFields =
            "id,entries.debitori debitori,entries.creditori creditori,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.quantity quantity,entries.seq seq";
        DynamicObjectCollection reverseVchDynColl = QueryServiceHelper.query("gl_voucher", vchSelectFields,
            new QFilter("id", "in", against2sourceIds.keySet()).toArray());

        for (DynamicObject dyn : reverseVchDynColl) {
            Long id = dyn.getLong("id");
            Long sourceId = against2sourceIds.get(id);
            // Grouping by source merges the entries of every reversal of that source into one
            // collection, the form getWriteOffBalanceBatch expects.
            if (againstDynColMap.containsKey(sourceId)) {
                againstDynColMap.get(sourceId).add(dyn);
            } else {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(dyn);
                againstDynColMap.put(sourceId, collection);
            }
        }

        Map<Long, Map<Integer, WriteOffBalance>> result = new HashMap<>(srcVchDyn.size());
        for (Map.Entry<Long, DynamicObject> entry : srcVchDyn.entrySet()) {
            // A source with no reversal gets an empty collection, so its balance equals the sum of
            // its own entries. Every source key appears in the result.
            Map<Integer, WriteOffBalance> writeOffBalance = getWriteOffBalanceBatch(entry.getValue(),
                (CollectionUtils.isEmpty(againstDynColMap) || !againstDynColMap.containsKey(entry.getKey()))
                    ? new DynamicObjectCollection() : againstDynColMap.get(entry.getKey()));
            result.put(entry.getKey(), writeOffBalance);
        }
        return result;
    }

    /**
     * 获取原始凭证冲销后 原币数量金额,如果存在本位币为负 或者 原位币为零，则不允许反冲
     *
     * @param revPK
     */
    @Deprecated
    public static String judgeBalance(DynamicObject loadSingle, Object revPK) {
        // The effective flag is not added here because getWriteOffBalance adds it. revPK is
        // excluded so that a reversal being edited is not counted against itself.
        QFilter qf = new QFilter("srcentity", "=", loadSingle.getPkValue());
        // 如果反冲凭证存在（反冲凭证保存） 则获取该反冲凭证去除的金额 默认获取所有反冲凭证的总金额
        if (StringUtils.isNotBlank(revPK)) {
            qf.and(new QFilter("targentity", "!=", revPK));
        }
        Map<Integer, List<Object>> calculateAmount = calculateAmount(loadSingle, qf.toArray());
        if (calculateAmount.size() > 0) {
            // Only the row with seq 1 is checked, and only when the map is not empty. The message
            // is returned when the first value of its list form is not greater than the second.
            List<Object> b = calculateAmount.get(1);
            if (((BigDecimal)b.get(0)).compareTo((BigDecimal)b.get(1)) <= 0) {
                return ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销。", "VoucherAgainst_2", "fi-gl-common",
                    new Object[0]);
            }
        }
        return "";
    }

    public static String saveValidator(DynamicObject reverseVoucher, boolean isSave) {
        DynamicObject voucher;
        // On save, source vouchers keyed by id may already sit in ThreadCache under
        // REVERSEVOU_DYN. If so, the reversal's sourcebill picks the source from there; otherwise
        // the source is loaded.
        if (isSave) {
            Map<Long, DynamicObject> srcVchDyn = (Map<Long, DynamicObject>)ThreadCache
                .get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN).toString());
            if (!CollectionUtils.isEmpty(srcVchDyn)) {
                voucher = srcVchDyn.get(reverseVoucher.getLong("sourcebill"));
            } else {
                voucher = BusinessDataServiceHelper.loadSingle(reverseVoucher.get("sourcebill"), "gl_voucher");
            }
        } else {
            voucher = BusinessDataServiceHelper.loadSingle(reverseVoucher.get("sourcebill"), "gl_voucher");
        }
        DynamicObjectCollection sourceEntries = voucher.getDynamicObjectCollection("entries");
        // The reversal is reloaded from the database in three cases: outside an edit action, when
        // its type has no entries property, or when it came from the database and the source has
        // more than BATCHSIZE entries. After a reload its entries reflect the saved state rather
        // than the form.
        if (!VoucherOpOption.isEditAction() || Objects.isNull(reverseVoucher.getDataEntityType().getProperties().get("entries"))
            || (reverseVoucher.getDataEntityState().getFromDatabase() && sourceEntries.size() > BATCHSIZE)) {
            reverseVoucher =
                BusinessDataServiceHelper.loadSingle(reverseVoucher.getLong("id"), "gl_voucher");
        }
        // 记账日期校验：反冲登记日期小于原凭证记账日期时，提示：冲销凭证记账日期不能早于源凭证记账日期。
        if (reverseVoucher.getDate("bookeddate").compareTo(voucher.getDate("bookeddate")) < 0) {
            return ResManager.loadKDString("冲销凭证记账日期不能早于源凭证记账日期。", "VoucherAgainst_13", "fi-gl-common",
                new Object[0]);
        }
        DynamicObjectCollection reverseEntries = reverseVoucher.getDynamicObjectCollection("entries");

        // Maps each source entry id to its unwritten-off balance in the current-account ledger.
        Map<Long, BigDecimal> accurentVchIdSet = getOriVchWriteOffBal(voucher);

        int index = 0;
        // Entries are paired by position: the n-th source entry is checked against the n-th
        // reversal entry. The reversal must therefore list its entries in source order and have at
        // least as many.
        for (DynamicObject sv : sourceEntries) {
            DynamicObject rv = reverseEntries.get(index);
            // 获取往来账中源凭证分录的未核销余额
            BigDecimal amountbalfor = accurentVchIdSet.get(sv.getLong("id"));
            // The reversal entry's original-currency amount is its debit if non-zero, else its
            // credit, both as absolute values. For example, debitori 0 and creditori -300 gives
            // 300.
            BigDecimal oriamount =
                rv.getBigDecimal("debitori").abs().compareTo(BigDecimal.ZERO) == 0 ? rv.getBigDecimal("creditori").abs()
                    : rv.getBigDecimal("debitori").abs();
            int seq = index + 1;
            // 源凭证在往来账中查询不到，不做校验
            if (!isSave && Objects.nonNull(amountbalfor) && oriamount.compareTo(amountbalfor.abs()) > 0) {
                return String.format(
                    ResManager.loadKDString("凭证%1$s冲销失败，第%2$s行冲销金额不得大于往来账的未核销余额。", "VoucherAgainst_14",
                        "fi-gl-common", new Object[0]),
                    voucher.getString("billno"), seq);
            }

            // The reversal type is re-read for each entry. Its validate compares the source entry
            // with the reversal entry, and a present error stops the loop.
            WriteOffTypeEnum type = WriteOffTypeEnum.get(reverseVoucher.getString("againsttype"));
            Optional<String> error = type.validate(sv, rv);
            if (error.isPresent()) {
                return String.format(
                    ResManager.loadKDString("第%1$s行，%2$s", "VoucherAgainst_15", GLApp.instance.commonModule(),
                        new Object[0]),
                    seq, error.get());
            }
            index++; // 比较下一行
        }

        // Once every row check passes, the per-row remaining amounts decide the result, and an
        // empty Optional becomes "".
        Optional<String> isCanRev = judgeBalanceIsZero(voucher, reverseVoucher.getPkValue(), reverseEntries, isSave);
        return isCanRev.orElse("");
    }

    /**
     * Reads this voucher's current-account records with a status other than "0" and maps each
     * voucher entry id to amountbalfor. When several records share an entry id, the last one read
     * wins.
     */
    private static Map<Long, BigDecimal> getOriVchWriteOffBal(DynamicObject voucher) {
        Map<Long, BigDecimal> accurentVchIdSet = new HashMap<>(voucher.getDynamicObjectCollection("entries").size());
        QFilter fentryId = new QFilter("voucherid", "=", voucher.getLong("id"));
        QFilter fstatus = new QFilter("status", "!=", "0"); // 排除状态为0的往来记录
        DynamicObjectCollection acccurent =
            QueryServiceHelper.query("gl_acccurrent", "voucherid,voucherentry,amountbalfor", new QFilter[] {fentryId, fstatus});
        for (DynamicObject dyn : acccurent) {
            long voucherentry = dyn.getLong("voucherentry");
            BigDecimal amountbalfor = dyn.getBigDecimal("amountbalfor");
            accurentVchIdSet.put(voucherentry, amountbalfor);
        }
        return accurentVchIdSet;
    }

    /**
     * 1.按传入的qFilters查询关系表中有效的反冲关系，拿到反冲凭证
     * <p>
     * 2.按分录行号计算原凭证扣除已反冲金额和数量后的余额
     * <p>
     * 默认为第一个条件中 额外增加一个条件，判断relation的关系是否有效。
     *
     * @param srcVchDyn
     *            原始凭证
     * @param qFilters
     *            查询过滤条件
     * @return key: 分录行号 value: 该行的冲销余额
     */
    public static Map<Integer, WriteOffBalance> getWriteOffBalance(DynamicObject srcVchDyn, QFilter[] qFilters) {
        // The effective condition is attached to the first filter, so a non-null array needs at
        // least one element. With null filters, no effective condition is added.
        if (qFilters != null) {
            String effectiveField = "iseffective";
            qFilters[0].and(new QFilter(effectiveField, "=", Boolean.TRUE));
        }
        DynamicObjectCollection relationDynColl = QueryServiceHelper.query(REVERSE_RELATION, AGAINST_VOUCHER_ID,
            qFilters);
        // A Set removes duplicate target ids before the voucher query. The flattened entry rows of
        // all those reversal vouchers then go to getWriteOffBalanceBatch together.
        Set<Object> vchIdSet = relationDynColl.stream().map(x -> x.get(AGAINST_VOUCHER_ID)).collect(Collectors.toSet());
        String vchSelectFields =
            "entries.debitori debitori,entries.creditori creditori,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.quantity quantity,entries.seq seq";
        DynamicObjectCollection reverseVchDynColl = QueryServiceHelper.query("gl_voucher", vchSelectFields,
            new QFilter("id", "in", vchIdSet).toArray());
        return getWriteOffBalanceBatch(srcVchDyn, reverseVchDynColl);
    }

    public static Map<Integer, WriteOffBalance> getWriteOffBalanceBatch(DynamicObject srcVchDyn, DynamicObjectCollection reverseVchDynColl) {
        // Reverse rows from every reversal voucher are grouped by seq together, so amounts from
        // several reversals of the same row combine.
        Map<Integer, List<DynamicObject>> seqReverseVchEntryDynMap = reverseVchDynColl.stream()
            .collect(Collectors.groupingBy(x -> x.getInt("seq")));
        DynamicObjectCollection srcVchEntryColl = srcVchDyn.getDynamicObjectCollection("entries");
        Map<Integer, List<DynamicObject>> seqSrcVchEntryDynMap = srcVchEntryColl.stream()
            .collect(Collectors.groupingBy(x -> x.getInt("seq")));
        // 每行的冲销余额
        Map<Integer, WriteOffBalance> rowBalMap = new LinkedHashMap<>();

        for (Map.Entry<Integer, List<DynamicObject>> seqSrcVchEntryDyn : seqSrcVchEntryDynMap.entrySet()) {
            int srcEntrySeq = seqSrcVchEntryDyn.getKey();
            List<DynamicObject> srcVchEntryDynList = seqSrcVchEntryDyn.getValue();
            // 处理原凭证每行的余额
            for (DynamicObject srcVchEntryDyn : srcVchEntryDynList) {
                BigDecimal drLoc = srcVchEntryDyn.getBigDecimal("debitlocal");
                BigDecimal crLoc = srcVchEntryDyn.getBigDecimal("creditlocal");
                BigDecimal drOri = srcVchEntryDyn.getBigDecimal("debitori");
                BigDecimal crOri = srcVchEntryDyn.getBigDecimal("creditori");
                BigDecimal qty = srcVchEntryDyn.getBigDecimal("quantity");
                // Source entries sharing a seq are summed into one balance: the first creates it,
                // and later ones add to it.
                rowBalMap.compute(srcEntrySeq, (k, v) -> {
                    if (v == null) {
                        v = new WriteOffBalance(drLoc, crLoc, drOri, crOri, qty);
                    } else {
                        v.add(drLoc, crLoc, drOri, crOri, qty);
                    }
                    return v;
                });
            }
            // 减去已经反冲的金额和数量
            List<DynamicObject> reverseVchEntryDynList = seqReverseVchEntryDynMap.get(srcEntrySeq);
            // A seq with no reversal rows keeps the source sum. Reversal rows whose seq has no
            // source entry are never read.
            if (reverseVchEntryDynList == null || reverseVchEntryDynList.isEmpty()) {
                continue;
            }
            WriteOffBalance writeOffBalance = rowBalMap.get(srcEntrySeq);
            for (DynamicObject reverseEntryDyn : reverseVchEntryDynList) {
                BigDecimal drLoc = reverseEntryDyn.getBigDecimal("debitlocal");
                BigDecimal crLoc = reverseEntryDyn.getBigDecimal("creditlocal");
                BigDecimal drOri = reverseEntryDyn.getBigDecimal("debitori");
                BigDecimal crOri = reverseEntryDyn.getBigDecimal("creditori");
                BigDecimal qty = reverseEntryDyn.getBigDecimal("quantity");
                // Reversal amounts go through the same add call, so the row balance is the plain
                // sum. For example, source debitlocal 100 plus earlier reversals totalling -40
                // leaves 60.
                writeOffBalance.add(drLoc, crLoc, drOri, crOri, qty);
            }
        }
        return rowBalMap;
    }

    /**
     * 按分录行号获取原凭证的冲销余额，并转换为列表形式。
     *
     * @param srcVchDyn
     *            原始凭证
     * @param qFilters
     *            查询过滤条件
     * @return key: 分录行号 value: 该行冲销余额的列表形式
     */
    public static Map<Integer, List<Object>> calculateAmount(DynamicObject srcVchDyn, QFilter[] qFilters) {
        // Gives the same balances as getWriteOffBalance, with each WriteOffBalance turned into its
        // list form; the deprecated judgeBalance reads it.
        return getWriteOffBalance(srcVchDyn, qFilters).entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toList()));
    }

    /**
     * 按反冲凭证分录的seq获取原凭证对应行的冲销余额，逐行累加本次反冲的金额和数量，
     * 本位币、原币或数量超过未冲销部分时返回提示信息。
     *
     * @param srcVchDyn
     * @param reverseVchId
     * @param reverseEntryDynColl
     * @param isSave
     * @return
     */
    private static Optional<String> judgeBalanceIsZero(DynamicObject srcVchDyn, Object reverseVchId,
        DynamicObjectCollection reverseEntryDynColl, boolean isSave) {
        // Excludes the reversal being validated, so its stored amounts are not counted alongside
        // the amounts added below.
        QFilter qFilter = new QFilter("srcentity", "=", srcVchDyn.getPkValue());
        if (StringUtils.isNotBlank(reverseVchId)) {
            qFilter.and(new QFilter("targentity", "!=", reverseVchId));
        }
        Map<Integer, WriteOffBalance> writeOffBalance;
        // On save, a balance map keyed by source id may come from ThreadCache under REVERSE_INFO;
        // otherwise it is computed for this source alone.
        if (isSave) {
            Map<Long, Map<Integer, WriteOffBalance>> map =
                (Map<Long, Map<Integer, WriteOffBalance>>)ThreadCache.get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO).toString());
            if (!CollectionUtils.isEmpty(map)) {
                writeOffBalance = map.get(srcVchDyn.getLong("id"));
            } else {
                writeOffBalance = getWriteOffBalance(srcVchDyn, qFilter.toArray());
            }
        } else {
            writeOffBalance = getWriteOffBalance(srcVchDyn, qFilter.toArray());
        }
        for (DynamicObject reverseVchEntryDyn : reverseEntryDynColl) {
            int seq = reverseVchEntryDyn.getInt("seq");
            // Each reversal entry looks up the source row by its own seq field, unlike the
            // positional pairing in saveValidator.
            WriteOffBalance rowBal = writeOffBalance.get(seq);

            BigDecimal drLoc = reverseVchEntryDyn.getBigDecimal("debitlocal");
            BigDecimal crLoc = reverseVchEntryDyn.getBigDecimal("creditlocal");
            BigDecimal drOri = reverseVchEntryDyn.getBigDecimal("debitori");
            BigDecimal crOri = reverseVchEntryDyn.getBigDecimal("creditori");
            BigDecimal qty = reverseVchEntryDyn.getBigDecimal("quantity");
            // add is called on the object held in the balance map. When that map came from
            // ThreadCache, the cached balance then includes this voucher's amounts.
            rowBal.add(drLoc, crLoc, drOri, crOri, qty);

            // Checks run on local, then original, then quantity, and the first row that exceeds
            // its balance returns; later rows are not examined.
            if (rowBal.isLocBeyond()) {
                return Optional.of(String.format(
                    ResManager.loadKDString("第%d行冲销凭证本位币金额超过未冲销金额，请进行修改。", "VoucherAgainst_12", "fi-gl-common",
                        new Object[0]),
                    seq));
            }
            if (rowBal.isOriBeyond()) {
                return Optional.of(String.format(
                    ResManager.loadKDString("第%d行冲销凭证原币金额超过未冲销金额，请进行修改。", "VoucherAgainst_16", "fi-gl-common",
                        new Object[0]),
                    seq));
            }
            if (rowBal.isQtyBeyond()) {
                return Optional.of(String.format(
                    ResManager.loadKDString("第%d行冲销凭证数量超过未冲销数量，请进行修改。", "VoucherAgainst_17", "fi-gl-common",
                        new Object[0]),
                    seq));
            }
        }
        return Optional.empty();
    }

}
