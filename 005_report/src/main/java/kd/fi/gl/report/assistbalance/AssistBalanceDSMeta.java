/*
 * Builds the ordered column definitions that turn each AssistBalanceSubtotal into one report row,
 * each column pairing a field name and data type with a function over the subtotal. The
 * constructor reads the query parameters, the account index from the thread's AssistBalanceContext
 * and a tree-assist alias from ThreadCache, so both must be set on the thread before construction.
 * It adds identity columns first, then the year-begin, period-begin, period, year-accumulated and
 * period-end amount groups, and column order follows that add order. build() hands the finished
 * list to the caller.
 */
package kd.fi.gl.report.assistbalance;

import static java.math.BigDecimal.ZERO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.cache.ThreadCache;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.ColumnMeta;
import kd.fi.gl.util.IDataSetMeta;

public class AssistBalanceDSMeta implements IDataSetMeta<AssistBalanceSubtotal> {

    private static final String ASSIST_FIELD_PREFIX = "assval";

    /**
     * 报表行转换器对象
     */
    private List<ColumnMeta<AssistBalanceSubtotal>> rowConverter = new ArrayList<>(8);

    /**
     * assistLength sets how many assval columns are made and comassistLength how many comassistNid
     * columns; each non-total subtotal must carry at least that many values in the matching lists.
     */
    public AssistBalanceDSMeta(int assistLength, MulOrgQPRpt qParam, int comassistLength) {
        // Present only when isShowRpt is true and getCurRpt is non-null; it decides whether the
        // currencyrptid column exists at all.
        Optional<Long> rptCurrency = Optional.ofNullable(qParam.isShowRpt() ? qParam.getCurRpt() : null);
        long localCurrency = qParam.getCurLocal();
        boolean isShowCurrencyColumn = qParam.isAllCurrency();
        // Read once here and captured by the number column, whereas the name column looks the
        // account up through AssistBalanceContext at conversion time.
        AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();


        // 行类型
        rowConverter.add(new ColumnMeta<>("_rowtype", DataType.StringType, subtotal -> subtotal.getType().toString()));

        // When no alias is cached this is null, Objects.equals never matches, and every assist
        // column takes the plain branch.
        String treeAssistAlias = (String) ThreadCache.get("_tree_assist_field");

        // 辅助项
        for (int i = 0; i < assistLength; i++) {
            // A per-iteration copy so each lambda reads its own position rather than the loop
            // variable.
            int index = i;
            // The first column has no suffix: i = 0 gives "assval", i = 1 gives "assval1", i = 2
            // gives "assval2".
            String fieldKey = String.format("%s%s", ASSIST_FIELD_PREFIX, i == 0 ? "" : i);
            // 是否是树型辅助属性
            if (Objects.equals(treeAssistAlias, fieldKey)) {
                // For the tree-assist column, a subtotal that carries a tree category shows that
                // category's id in place of the assist value; total rows stay empty.
                rowConverter.add(new ColumnMeta<>(fieldKey, DataType.StringType, subtotal -> {
                    if (subtotal.getType() == SubtotalType.Total) {
                        return "";
                    } else {
                        return null == subtotal.getAssistTreeCategoryVO() ?
                                subtotal.getSampleBalanceKey().getAssistValues().get(index) : subtotal.getAssistTreeCategoryVO().getId();
                    }
                }));
            } else {
                rowConverter.add(new ColumnMeta<>(fieldKey, DataType.StringType, subtotal -> {
                    if (subtotal.getType() == SubtotalType.Total) {
                        return "";
                    } else {
                        // Reads the assist value at the same position as the column, so for a
                        // non-total row the list must hold more than index entries or get throws.
                        return subtotal.getSampleBalanceKey().getAssistValues().get(index);
                    }
                }));
            }
        }

        // 科目编码
        rowConverter.add(new ColumnMeta<>("number", DataType.StringType, subtotal -> {
            if (subtotal.getType() == SubtotalType.Total) {
                return "";
            } else {
                // The account of every non-total row must be in the index, since getNumber is
                // called on the looked-up value directly.
                return accountIndex.getAccountVO(subtotal.getSampleBalanceKey().getAccountId()).getNumber();

            }
        }));
        // 科目ID
        rowConverter.add(new ColumnMeta<>("account", DataType.LongType, subtotal -> subtotal.getType() == SubtotalType.Total ?
                0L : subtotal.getSampleBalanceKey().getAccountId()));

        // 原币id
        rowConverter.add(new ColumnMeta<>("currencyid", DataType.LongType, subtotal -> {
            // Without the all-currency column every row, totals included, gets the sample key's
            // currency id; with it, only Currency, Org, MeasureUnit and ComAssist subtotals get
            // it. Example: isAllCurrency true and a Total row gives 0, while isAllCurrency false
            // and a Total row gives the key's currency id.
            boolean isSetOriginCurrency = (isShowCurrencyColumn && (SubtotalType.Currency == subtotal.getType()
                    || SubtotalType.Org == subtotal.getType()
                    || SubtotalType.MeasureUnit == subtotal.getType()
                    || SubtotalType.ComAssist == subtotal.getType())) || !isShowCurrencyColumn;

            if (isSetOriginCurrency) {
                return subtotal.getSampleBalanceKey().getCurrencyId();
            }
            return 0L;
        }));
        // 组织id
        rowConverter.add(new ColumnMeta<>("orgid", DataType.LongType, subtotal -> subtotal.getType() != SubtotalType.Org ?
                Long.valueOf(0L) : subtotal.getSampleBalanceKey().getOrgId()));
        // 计量单位id
        rowConverter.add(new ColumnMeta<>("measureunit", DataType.LongType, subtotal -> subtotal.getType() != SubtotalType.MeasureUnit ?
                Long.valueOf(0L) : subtotal.getSampleBalanceKey().getMeasureUnitId()));
        // 计量单位
        rowConverter.add(new ColumnMeta<>("measureunitname", DataType.StringType, subtotal -> subtotal.getType() != SubtotalType.MeasureUnit ?
                "" : subtotal.getSampleBalanceKey().getMeasureUnitName()));

        // A local currency of 0 in the query marks local amounts as hidden; this flag drives
        // currencylocalid and every local amount column below.
        final boolean isHideLocalAmount = localCurrency == 0L;
        // 本位币id
        rowConverter.add(new ColumnMeta<>("currencylocalid", DataType.LongType, subtotal -> {
            // When local amounts are shown, or on an Org subtotal with isShowOrg, the currency
            // comes from the per-org map by the row's org id. Otherwise localCurrency is returned,
            // which in that branch is always 0. Example: localCurrency 0, isShowOrg true and an
            // Org row looks up the map, while a Total row gives 0.
            if ((qParam.isShowOrg() && subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount) {
                return qParam.getOrgCurMap().get(subtotal.getSampleBalanceKey().getOrgId());
            }
            return localCurrency;
        }));

        // 核算项目id
        for (int i = 0; i < comassistLength; i++) {
            int index = i;
            // Names are one-based: i = 0 gives "comassist1id", i = 1 gives "comassist2id".
            rowConverter.add(new ColumnMeta<>(String.format("comassist%sid", i + 1), DataType.LongType, (subtotal) -> {
                // Only non-total rows with no nested subtotals take the value at this position;
                // totals and rows that group others get 0.
                if (subtotal.getType() != SubtotalType.Total && subtotal.getNestSubtotals().isEmpty()) {
                    return subtotal.getSampleBalanceKey().getComAssistVals().get(index);
                } else {
                    return 0L;
                }
            }));
        }

        // 科目名称
        rowConverter.add(new ColumnMeta<>("name", DataType.StringType, subtotal -> subtotal.getType() == SubtotalType.Total ?
                ReportMulLang.getHeJi() : AssistBalanceContext.getAccountVOById(subtotal.getSampleBalanceKey().getAccountId()).getName()));

        // 报告币小计/合计填充列
        if (rptCurrency.isPresent()) {
            // Every row, totals and subtotals included, gets the same report currency id.
            rowConverter.add(new ColumnMeta<>("currencyrptid", DataType.LongType, x -> rptCurrency.get()));
        }

        // 树形辅助属性
        rowConverter.add(new ColumnMeta<>("treeid", DataType.LongType, subtotal -> null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getId()));

        rowConverter.add(new ColumnMeta<>("treeparent", DataType.LongType, subtotal -> {
            // A subtotal with a parent point takes the parent's category id, so that parent must
            // carry a tree category; rows without a parent get null.
            if (null != subtotal.getParentPoint()) {
                return subtotal.getParentPoint().getAssistTreeCategoryVO().getId();
            }
            return null;
        }));
        rowConverter.add(new ColumnMeta<>("treename", DataType.StringType, subtotal -> null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getName()));
        rowConverter.add(new ColumnMeta<>("treenumber", DataType.StringType, subtotal -> null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getNumber()));
        rowConverter.add(new ColumnMeta<>("longnumber", DataType.StringType, subtotal -> null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getLongNumber()));
        rowConverter.add(new ColumnMeta<>("treelevel", DataType.IntegerType, subtotal -> null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getLevel()));
        // The leaf flag becomes 1 for a leaf and 0 otherwise, and null when there is no category.
        rowConverter.add(new ColumnMeta<>("treeleaf", DataType.IntegerType, subtotal -> null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getIsLeaf() ? 1 : 0));

        // The five amount groups are appended in this order, so their columns follow the identity
        // and tree columns in the same order.
        buildYearBegin(isHideLocalAmount, qParam.isShowOrg());
        buildPeriodBegin(isHideLocalAmount, qParam.isShowOrg());
        buildPeriod(isHideLocalAmount, qParam.isShowOrg());
        buildYearAccumulated(isHideLocalAmount, qParam.isShowOrg());
        buildPeriodEnd(isHideLocalAmount, qParam.isShowOrg());

    }

    /**
     * Adds the year-begin amount columns in the order origin, local, quantity, report, debit
     * before credit in each pair. buildPeriodBegin, buildPeriod, buildYearAccumulated and
     * buildPeriodEnd follow this same layout and rules with their own balance fields.
     */
    private void buildYearBegin(boolean isHideLocalAmount, boolean isShowOrg) {
        // 年初原币借方
        rowConverter.add(new ColumnMeta<>("yearbegindebitfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            // An absent original-currency amount gives ZERO rather than null.
            return origin.isPresent() ? origin.get().getYearBeginDebit() : ZERO;
        }));

        // 年初原币贷方
        rowConverter.add(new ColumnMeta<>("yearbegincreditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getYearBeginCredit() : ZERO;
        }));

        // 年初本位币借方
        rowConverter.add(new ColumnMeta<>("yearbegindebitlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getYearBeginDebit() : ZERO));

        // 年初本位币贷方
        rowConverter.add(new ColumnMeta<>("yearbegincreditlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getYearBeginCredit() : ZERO));

        // 年初数量借方
        rowConverter.add(new ColumnMeta<>("yearbegindebitqty", DataType.BigDecimalType, subtotal -> {
            // Quantities appear only on MeasureUnit subtotals; any other row gets ZERO even when a
            // quantity is present.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearBeginDebit() : ZERO;
            }
            return ZERO;
        }));

        // 年初数量贷方
        rowConverter.add(new ColumnMeta<>("yearbegincreditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearBeginCredit() : ZERO;
            }
            return ZERO;
        }));

        // 年初报告币借方
        rowConverter.add(new ColumnMeta<>("yearbegindebitrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            // Report-currency amounts fall back to ZERO when absent, which is also the case when
            // no report currency was requested.
            return rpt.isPresent() ? rpt.get().getYearBeginDebit() : ZERO;
        }));

        // 年初报告币贷方
        rowConverter.add(new ColumnMeta<>("yearbegincreditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getYearBeginCredit() : ZERO;
        }));
    }

    /**
     * Period-begin columns use getBeginDebit and getBeginCredit under the same origin, local,
     * quantity and report rules.
     */
    private void buildPeriodBegin(boolean isHideLocalAmount, boolean isShowOrg) {
        // 期初原币借方
        rowConverter.add(new ColumnMeta<>("begindebitfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getBeginDebit() : ZERO;
        }));

        // 期初原币贷方
        rowConverter.add(new ColumnMeta<>("begincreditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getBeginCredit() : ZERO;
        }));

        // 期初本位币借方
        rowConverter.add(new ColumnMeta<>("begindebitlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getBeginDebit() : ZERO));

        // 期初本位币贷方
        rowConverter.add(new ColumnMeta<>("begincreditlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getBeginCredit() : ZERO));

        // 期初数量借方
        rowConverter.add(new ColumnMeta<>("begindebitqty", DataType.BigDecimalType, subtotal -> {
            // Only MeasureUnit subtotals carry begin quantities.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getBeginDebit() : ZERO;
            }
            return ZERO;
        }));

        // 期初数量贷方
        rowConverter.add(new ColumnMeta<>("begincreditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getBeginCredit() : ZERO;
            }
            return ZERO;
        }));

        // 期初报告币借方
        rowConverter.add(new ColumnMeta<>("begindebitrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getBeginDebit() : ZERO;
        }));

        // 期初报告币贷方
        rowConverter.add(new ColumnMeta<>("begincreditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getBeginCredit() : ZERO;
        }));
    }

    /**
     * Current-period columns use getDebit and getCredit with the same layout as the other groups.
     */
    private void buildPeriod(boolean isHideLocalAmount, boolean isShowOrg) {
        // 原币本期借方
        rowConverter.add(new ColumnMeta<>("debitfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getDebit() : ZERO;
        }));

        // 原币本期贷方
        rowConverter.add(new ColumnMeta<>("creditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getCredit() : ZERO;
        }));

        // 本位币本期借方
        rowConverter.add(new ColumnMeta<>("debitlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getDebit() : ZERO));

        // 本位币本期贷方
        rowConverter.add(new ColumnMeta<>("creditlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getCredit() : ZERO));

        // 数量本期借方
        rowConverter.add(new ColumnMeta<>("debitqty", DataType.BigDecimalType, subtotal -> {
            // Quantities are filled only on MeasureUnit subtotals.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getDebit() : ZERO;
            }
            return ZERO;
        }));

        // 数量本期贷方
        rowConverter.add(new ColumnMeta<>("creditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getCredit() : ZERO;
            }
            return ZERO;
        }));

        // 报告币本期借方
        rowConverter.add(new ColumnMeta<>("debitrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            // Absent report amount gives ZERO.
            return rpt.isPresent() ? rpt.get().getDebit() : ZERO;
        }));

        // 报告币本期贷方
        rowConverter.add(new ColumnMeta<>("creditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getCredit() : ZERO;
        }));
    }

    /**
     * Year-to-date columns use getYearDebit and getYearCredit with the same layout.
     */
    private void buildYearAccumulated(boolean isHideLocalAmount, boolean isShowOrg) {
        // 原币本年累计借方
        rowConverter.add(new ColumnMeta<>("yeardebitfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getYearDebit() : ZERO;
        }));

        // 原币本年累计贷方
        rowConverter.add(new ColumnMeta<>("yearcreditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getYearCredit() : ZERO;
        }));

        // 本位币本年累计借方
        rowConverter.add(new ColumnMeta<>("yeardebitlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getYearDebit() : ZERO));

        // 本位币本年累计贷方
        rowConverter.add(new ColumnMeta<>("yearcreditlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getYearCredit() : ZERO));

        // 数量本年累计借方
        rowConverter.add(new ColumnMeta<>("yeardebitqty", DataType.BigDecimalType, subtotal -> {
            // Only MeasureUnit subtotals carry year-to-date quantities.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearDebit() : ZERO;
            }
            return ZERO;
        }));

        // 数量本年累计贷方
        rowConverter.add(new ColumnMeta<>("yearcreditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearCredit() : ZERO;
            }
            return ZERO;
        }));

        // 报告币本年累计借方
        rowConverter.add(new ColumnMeta<>("yeardebitrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getYearDebit() : ZERO;
        }));

        // 报告币本年累计贷方
        rowConverter.add(new ColumnMeta<>("yearcreditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getYearCredit() : ZERO;
        }));
    }

    /**
     * Period-end columns use getEndDebit and getEndCredit and are the last columns added, so they
     * close the row layout.
     */
    private void buildPeriodEnd(boolean isHideLocalAmount, boolean isShowOrg) {
        // 期末原币借方
        rowConverter.add(new ColumnMeta<>("enddebitfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getEndDebit() : ZERO;
        }));

        // 期末原币贷方
        rowConverter.add(new ColumnMeta<>("endcreditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getEndCredit() : ZERO;
        }));

        // 期末本位币借方
        rowConverter.add(new ColumnMeta<>("enddebitlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getEndDebit() : ZERO));

        // 期末本位币贷方
        rowConverter.add(new ColumnMeta<>("endcreditlocal", DataType.BigDecimalType, subtotal -> (isShowOrg &&
                subtotal.getType() == SubtotalType.Org) || !isHideLocalAmount ? subtotal.getAmount().getLocal().getEndCredit() : ZERO));

        // 期末数量借方
        rowConverter.add(new ColumnMeta<>("enddebitqty", DataType.BigDecimalType, subtotal -> {
            // End quantities are filled only on MeasureUnit subtotals.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getEndDebit() : ZERO;
            }
            return ZERO;
        }));

        // 期末数量贷方
        rowConverter.add(new ColumnMeta<>("endcreditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getEndCredit() : ZERO;
            }
            return ZERO;
        }));

        // 期末报告币借方
        rowConverter.add(new ColumnMeta<>("enddebitrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            // Absent report amount gives ZERO, as in every other group.
            return rpt.isPresent() ? rpt.get().getEndDebit() : ZERO;
        }));

        // 期末报告币贷方
        rowConverter.add(new ColumnMeta<>("endcreditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getEndCredit() : ZERO;
        }));
    }

    @Override
    public List<ColumnMeta<AssistBalanceSubtotal>> build() {
        // Returns the list filled by the constructor as it stands, with no copy made, so every
        // call returns that same list.
        return this.rowConverter;
    }
}
