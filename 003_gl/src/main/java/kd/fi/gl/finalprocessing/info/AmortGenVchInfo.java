/*
 * Holds the data needed to generate one amortization voucher from a scheme bill: directions,
 * currencies, abstract, common assist settings and, when the "inittable" option is set, two amount
 * tables. The target table splits the current period's amount across the detail rows, keyed by
 * account, assist group and common assists; in the last period it instead gives each row its total
 * less the amounts already recorded in the policies' period details. The dest table spreads each
 * destination row's amount evenly over every account × assist group × assist combination, and the
 * last combination takes the rounding remainder. Construction order matters: the style-independent
 * fields are read first, then the style-dependent ones, then the tables.
 */
package kd.fi.gl.finalprocessing.info;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.amort.amortstyle.AmortInfoGetterFactory;
import kd.fi.gl.finalprocessing.amort.amortstyle.IAmortInfoGetter;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class AmortGenVchInfo extends FinalProcessingInfo {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(AmortGenVchInfo.class);

    private AmountInfo amountForNow;

    private AmountInfo amountForTotal;

    /**
     * Current period's (original, local) amount per detail row key; it stays null unless the
     * constructor builds the tables.
     */
    Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> targetDetailInfoTable;

    /**
     * Per destination row id, the (original, local) amount for each account and assist combination
     * of that row; null unless the tables are built.
     */
    Map<String, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> destDetailInfoTable;

    private boolean isLastPeriod;

    private DynamicObjectCollection detailEntry, targetEntry, destEntry;

    /**
     * Directions come from the first target and destination rows, so both collections must be
     * non-empty.
     */
    private String targetDc, destDc;

    private DynamicObject locCurrencyDyn;

    /**
     * 自定义摊销时取第一行目标分录的币别
     */
    private DynamicObject destOriCurrencyDyn;

    private boolean isCustom;

    private String voucherAbstract;

    /**
     * Header-level common assist id per bill field name; a non-null, non-zero id replaces the
     * destination row's own choices for that assist.
     */
    private Map<String, Long> balanceAssistMap;

    /**
     * Assist indexes 1 to this count are used when building every assist map below.
     */
    private int comAssistCount; // 获取辅助项个数

    public AmortGenVchInfo(DynamicObject dataEntity, OperateOption option) {
        super(dataEntity, "accountbooks", option);
        // Must run first because initStyleRelevantValue reads targetEntry, which is assigned here.
        initSytleIrrelevantValue();
        initStyleRelevantValue();
        // Tables are built only when the caller sets the inittable variable and detail rows exist;
        // initTargetDetailInfoForUsual reads the last detail row unconditionally, so the emptiness
        // check guards it.
        if (option.containsVariable("inittable")) {
            if (!detailEntry.isEmpty()) {
                // Detail currencies are refreshed from their target rows before any amounts are
                // computed.
                reloadDetailEntry();
                initTargetDetailInfoTable();
                initDestDetailInfoTable();
                logIfEnable();
            }
        }
    }

    private void initDestDetailInfoTable() {
        destDetailInfoTable = new HashMap<>();
        VoucherAmortSchemeUtils.DestAmountCalculator destAmountCalculator =
                new VoucherAmortSchemeUtils.DestAmountCalculator(this);
        DynamicObjectCollection destEntry = dataEntity.getDynamicObjectCollection("destaccounts");
        // Assist groups for all destination row ids are loaded in one batch.
        Map<String, Set<Long>> rowToHgs = parseRowToHgs(destEntry);
        destEntry.forEach(destRow -> {
            BigDecimal rate = getDestRowRate(destRow);
            String destRowId = destRow.getString("destrowid");
            Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> detailMap = new HashMap<>(8);
            // The row's map is registered before any early return, so a row that yields no
            // combinations still appears with an empty map.
            destDetailInfoTable.put(destRowId, detailMap);
            Set<Long> allAccts = VoucherAmortSchemeUtils.getLeafAccountIds(destRow, this);
            // A row with no loaded assist groups uses the single assist group id 0.
            Set<Long> allHgs = Optional.ofNullable(rowToHgs.get(destRowId))
                    .orElseGet(() -> Stream.of(0L).collect(Collectors.toSet()));
            List<List<Object>> comAssistIdList = new ArrayList<>(balanceAssistMap.size());
            // One candidate list per assist index: the header's fixed balance assist when set,
            // otherwise the ids chosen in the row's comassistNdest multi-select field.
            for (int i = 1; i <= comAssistCount; i++) {
                Long balanceAssistId = balanceAssistMap.get(CommonAssistUtil.getComassistField(i));
                if (balanceAssistId != null && balanceAssistId != 0) {
                    comAssistIdList.add(Collections.singletonList(balanceAssistId));
                } else {
                    comAssistIdList.add(destRow.getDynamicObjectCollection(
                            CommonAssistUtil.getComassistField(i) + "dest").stream().map(comAssist -> comAssist.get("fbasedataid_id"))
                            .collect(Collectors.toList()));
                }
            }
            // Lists are ordered account, assist group, then assists 1..n; the key-building loops
            // below rely on these positions.
            List<List<Object>> combinationLists = new ArrayList<>(8);
            combinationLists.add(Arrays.asList(allAccts.toArray()));
            combinationLists.add(Arrays.asList(allHgs.toArray()));
            combinationLists.addAll(comAssistIdList);
            List<List<Object>> combination = FinalProcessUtil.getCartesianProduct(combinationLists);
            // Returning from the lambda skips only this row; an empty product leaves its map
            // empty.
            if (combination.isEmpty()) {return;}
            AmountInfo destAmount = destAmountCalculator.calculate(destRow);
            BigDecimal destrowOri = destAmount.getOriAmount();
            BigDecimal destrowLoc = destAmount.getLocAmount();
            // The local share is the row amount divided evenly at the book's local scale; for
            // example, 100.00 over 3 combinations gives 33.33 each.
            BigDecimal eachLoc = destrowLoc.divide(new BigDecimal(combination.size()),
                    VoucherAmortSchemeUtils.getLocScale(dataEntity), RoundingMode.HALF_UP);
            // Custom style splits the row's own original amount; other styles derive the original
            // share from the local share through the row rate.
            BigDecimal eachOri =
                    isCustom
                            ? destrowOri.divide(new BigDecimal(combination.size()),
                                    VoucherAmortSchemeUtils.getOriScale(destRow), RoundingMode.HALF_UP)
                            : eachLoc.divide(rate, VoucherAmortSchemeUtils.getOriScale(destRow),
                                    RoundingMode.HALF_UP);
            // Every combination but the last gets the even share; the last is handled below so the
            // shares add up exactly.
            for (int i = 0; i < combination.size() - 1; i++) {
                List<Long> destRowKetList = combination.get(i).stream()
                        .map(value -> Long.parseLong(value.toString())).collect(Collectors.toList());
                Map<Integer, Long> comAssistMap = new HashMap<>(8);
                // Positions 2 and up hold assist ids and become map keys 1, 2, …, matching the
                // keys built from detailcomassistN in the target table.
                for (int index = 2; index < destRowKetList.size(); index++) {
                    comAssistMap.put(index - 1, destRowKetList.get(index));
                }
                detailMap.put(
                        new AmortRowKey(destRowKetList.get(0), destRowKetList.get(1), comAssistMap),
                        Tuple.create(eachOri, eachLoc));
            }
            List<Long> lastDestRowKetList = combination.get(combination.size() - 1).stream()
                    .map(value -> Long.parseLong(value.toString())).collect(Collectors.toList());
            // Remainder of the local amount: with 100.00 and 3 combinations, 100.00 − 2 × 33.33 =
            // 33.34.
            BigDecimal lastLoc = destrowLoc
                    .subtract(eachLoc.multiply(new BigDecimal(combination.size() - 1)));
            Map<Integer, Long> comAssistMap = new HashMap<>(8);
            for (int index = 2; index < lastDestRowKetList.size(); index++) {
                comAssistMap.put(index - 1, lastDestRowKetList.get(index));
            }
            // In custom style the last original share is the remainder of the row's original amount.
            BigDecimal lastOri = isCustom
                    ? destrowOri.subtract(eachOri.multiply(new BigDecimal(combination.size() - 1)))
                    : lastLoc.divide(rate, VoucherAmortSchemeUtils.getOriScale(destRow),
                            RoundingMode.HALF_UP);
            // The last combination is stored only when the row rate is non-zero.
            if (rate.signum() != 0) {
                detailMap.put(
                        new AmortRowKey(lastDestRowKetList.get(0), lastDestRowKetList.get(1), comAssistMap),
                        Tuple.create(lastOri, lastLoc));
            }
        });
    }

    /**
     * Collects the distinct destination row ids so that their assist groups are fetched in one
     * call.
     */
    private Map<String, Set<Long>> parseRowToHgs(DynamicObjectCollection destEntry) {
        Set<String> destRowIds = destEntry.stream().map(destRow -> destRow.getString("destrowid"))
                .collect(Collectors.toSet());
        return VoucherAmortSchemeUtils.batchLoadRowId2Assgrp(destRowIds);
    }

    @Override
    public Date getBizDate() {
        // Returns the current time, so each call gives a new instant rather than a date taken from
        // the bill.
        return new Date();
    }

    public long getVoucherTypeId() {
        return dataEntity.getDynamicObject("vouchertype").getLong("id");
    }

    public String getVoucherDesc() {
        return dataEntity.getString("description");
    }

    private void initStyleRelevantValue() {
        // The getter chosen by the amortization style supplies the last-period flag and the total
        // and current amounts.
        AmortStyle amortstyle = AmortStyle.getEnumObj(dataEntity.getString("amortstyle"));
        IAmortInfoGetter amortInfoGetter = AmortInfoGetterFactory.get(amortstyle).build(dataEntity, this);
        isLastPeriod = amortInfoGetter.isLastPeriod();
        amountForTotal = amortInfoGetter.calAmountForTotal();
        amountForNow = amortInfoGetter.calAmountForNow();
        // Style value 4 is the custom style; there the original currency comes from the first
        // target row.
        isCustom = "4".equals(dataEntity.getString("amortstyle"));
        if (isCustom) {destOriCurrencyDyn =
                targetEntry.get(0).getDynamicObject("targetcurrency");}
    }

    private void initSytleIrrelevantValue() {
        voucherAbstract = dataEntity.getString("amortabstract");
        targetEntry = dataEntity.getDynamicObjectCollection("targetaccounts");
        destEntry = dataEntity.getDynamicObjectCollection("destaccounts");
        detailEntry = dataEntity.getDynamicObjectCollection("detailentry");
        targetDc = targetEntry.get(0).getString("plandirection");
        destDc = destEntry.get(0).getString("destdirection");
        locCurrencyDyn = getBaseCurrencyDyn();
        balanceAssistMap = new HashMap<>(8);
        // Header fields named comassist* that are not the target or dest variants are the fixed
        // balance assists, each stored with its id value.
        List<String> balanceAssistKeyList = ((BillEntityType) dataEntity.getDataEntityType()).getAllFields().keySet().stream()
                .filter(k -> k.startsWith("comassist") && !k.endsWith("target") && !k.endsWith("dest"))
                .collect(Collectors.toList());
        for (String balanceAssistKey : balanceAssistKeyList) {
            balanceAssistMap.put(balanceAssistKey, dataEntity.getLong(GLField.id_(balanceAssistKey)));
        }
        // The assist count comes from the account table of the book resolved by the superclass.
        comAssistCount = ComAssistTable
                .get(this.getAccountBookInfo().getAccountTableId()).getCommonAssists().size();
    }

    private void reloadDetailEntry() {
        detailEntry.forEach(detailRow -> {
            // Each detail row takes the currency of the target row with the same row id;
            // findFirst().get() throws if no target row matches.
            detailRow.set("detailcurrency",
                    targetEntry.stream().filter(targetRow -> targetRow.getString("targetrowid")
                            .equals(detailRow.getString("detailrowid"))).findFirst().get()
                            .getDynamicObject("targetcurrency"));
        });
    }

    private void initTargetDetailInfoTable() {
        targetDetailInfoTable = new HashMap<>(8);
        if (isLastPeriod) {
            initTargetDetailInfoForLastPeriod();
        } else {
            initTargetDetailInfoForUsual();
        }
    }

    private void initTargetDetailInfoForUsual() {
        // Share of the total that falls due this period, kept to 10 decimals; for example, 50 now
        // of 150 total gives 0.3333333333.
        BigDecimal oriCoefficient = amountForNow.getOriAmount().divide(amountForTotal.getOriAmount(), 10,
                RoundingMode.HALF_UP);
        BigDecimal locCoefficient = amountForNow.getLocAmount().divide(amountForTotal.getLocAmount(), 10,
                RoundingMode.HALF_UP);
        int index = 0;
        BigDecimal oriSum = BigDecimal.ZERO;
        BigDecimal locSum = BigDecimal.ZERO;
        // Every row but the last gets its total times the coefficient, rounded to its scale, and
        // the rounded values are summed.
        for (; index < detailEntry.size() - 1; index++) {
            DynamicObject detailRow = detailEntry.get(index);
            BigDecimal detailOriForNow = detailRow.getBigDecimal("detailoritotal").multiply(oriCoefficient)
                    .setScale(VoucherAmortSchemeUtils.getOriScale(detailRow), RoundingMode.HALF_UP);
            BigDecimal detailLocForNow = detailRow.getBigDecimal("detailloctotal").multiply(locCoefficient)
                    .setScale(VoucherAmortSchemeUtils.getLocScale(dataEntity), RoundingMode.HALF_UP);
            oriSum = oriSum.add(detailOriForNow);
            locSum = locSum.add(detailLocForNow);
            Map<Integer, Long> comAssistMap = new HashMap<>(8);
            for (int i = 1; i <= comAssistCount; i++) {
                comAssistMap.put(i, detailRow.getLong("detailcomassist" + i));
            }
            // Rows with equal account, assist group and assists share one key, so a later row
            // replaces an earlier one.
            targetDetailInfoTable.put(
                    new AmortRowKey(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"),
                            comAssistMap),
                    Tuple.create(detailOriForNow, detailLocForNow));
        }
        // The last row takes this period's amount less the others' rounded shares, so the table
        // sums exactly to amountForNow; for example, rows of 100 and 50 with 50 due now give 33.33
        // and 16.67.
        DynamicObject lastDetailRow = detailEntry.get(index);
        Map<Integer, Long> comAssistMap = new HashMap<>(8);
        for (int i = 1; i <= comAssistCount; i++) {
            comAssistMap.put(i, lastDetailRow.getLong("detailcomassist" + i));
        }
        targetDetailInfoTable
                .put(new AmortRowKey(lastDetailRow.getLong("detailaccount"),
                        lastDetailRow.getLong("detailassgrp"), comAssistMap),
                        Tuple.create(amountForNow.getOriAmount().subtract(oriSum),
                                amountForNow.getLocAmount().subtract(locSum)));
    }

    private void initTargetDetailInfoForLastPeriod() {
        // Starts from each row's full original and local totals; the amounts already amortized are
        // subtracted below.
        targetDetailInfoTable = detailEntry.stream().collect(Collector.of(HashMap::new, (key, detailRow) -> {
            Map<Integer, Long> comAssistMap = new HashMap<>(8);
            for (int index = 1; index <= comAssistCount; index++) {
                comAssistMap.put(index, detailRow.getLong("detailcomassist" + index));
            }
            key.put(
                    new AmortRowKey(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"), comAssistMap),
                    Tuple.create(detailRow.getBigDecimal("detailoritotal"),
                            detailRow.getBigDecimal("detailloctotal")));
        }, (table1, table2) -> {
            table1.putAll(table2);
            return table1;
        }, Collector.Characteristics.CONCURRENT));
        // 汇总各期间明细中已摊销的金额，并从全量金额中扣除
        Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> sumInfo =
                dataEntity.getDynamicObjectCollection("policies").stream()
                .filter(policyRow -> StringUtils.isNotBlank(policyRow.getString("perioddetail")))
                .map(policyRow -> {
            Object periodDetail = SerializationUtils
                    .deSerializeFromBase64(policyRow.getString("perioddetail"));
            // Period details may be stored as a Table of account id by assist group id; its cells
            // become keys with an empty assist map, so they match only keys whose assist map is
            // also empty.
            if (periodDetail instanceof Table) {
                Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> periodDetailMap = new HashMap<>(8);
                for (Table.Cell<Long, Long, Tuple<BigDecimal, BigDecimal>> periodDetailCell : ((Table<Long, Long, Tuple<BigDecimal, BigDecimal>>) periodDetail)
                        .cellSet()) {
                    AmortRowKey amortRowKey = new AmortRowKey(periodDetailCell.getRowKey(),
                            periodDetailCell.getColumnKey(), Collections.EMPTY_MAP);
                    periodDetailMap.put(amortRowKey, periodDetailCell.getValue());
                }
                return periodDetailMap;
            }
            // Otherwise the stored value is deserialized again and used directly as the keyed map.
            return (Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>) SerializationUtils
                    .deSerializeFromBase64(policyRow.getString("perioddetail"));
        }).collect(new AmortInfoSummaryCollector());
        if (!sumInfo.isEmpty()) {
            sumInfo.keySet().forEach(key -> {
                Tuple<BigDecimal, BigDecimal> resultAmountBuf;
                // On an exact key match, the summed amounts are subtracted from that row's tuple.
                if ((resultAmountBuf = targetDetailInfoTable.get(key)) != null) {
                    resultAmountBuf.merge(sumInfo.get(key), BigDecimal::subtract,
                            BigDecimal::subtract);
                } else {
                    // Without an exact match, the first target key with the same account and
                    // assist map absorbs the subtraction, whatever its assist group; keys matching
                    // neither are ignored.
                    Optional<AmortRowKey> inheritRow = targetDetailInfoTable.keySet().stream()
                            .filter(rowKey -> Objects.equals(rowKey.getAccountId(),
                                    key.getAccountId())
                                    && Objects.equals(rowKey.getComAssistIdMap(),
                                            key.getComAssistIdMap()))
                            .findFirst();
                    inheritRow.ifPresent(row -> targetDetailInfoTable.get(row)
                            .merge(sumInfo.get(key), BigDecimal::subtract, BigDecimal::subtract));
                }
            });
        }
    }

    public DynamicObjectCollection getDetailEntry() {
        return detailEntry;
    }

    public DynamicObjectCollection getTargetEntry() {
        return targetEntry;
    }

    public AmountInfo getAmountForNow() {
        return amountForNow;
    }

    public AmountInfo getAmountForTotal() {
        return amountForTotal;
    }

    public boolean isLastPeriod() {
        return isLastPeriod;
    }

    public String getTargetDc() {
        return targetDc;
    }

    public String getDestDc() {
        return destDc;
    }

    public Map<String, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> getDestDetailInfoTable() {
        return destDetailInfoTable;
    }

    public DynamicObjectCollection getDestEntry() {
        return destEntry;
    }

    public String getVoucherAbstract() {
        return voucherAbstract;
    }

    public Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> getTargetDetailInfoTable() {
        return targetDetailInfoTable;
    }

    private void logIfEnable() {
        // The tables are logged only while debug tracing is enabled.
        if (DebugTrace.enable()) {
            logger.info("target table:{}, dest table:{}", targetDetailInfoTable.toString(),
                    destDetailInfoTable.toString());
        }
    }

    public Map<String, Long> getBalanceAssistMap() {return balanceAssistMap;}

    public int getComAssistCount() {return comAssistCount;}

    /**
     * Rate that converts original into local amounts for a destination row. Custom style uses the
     * first target row's rate. Otherwise, for a zero original amount, the book's exchange rate
     * table is queried from the row currency to the base currency at the current period end,
     * falling back to the default rate; a non-zero amount gives local over original at 10
     * decimals, for example 700 / 100 = 7.0000000000.
     */
    private BigDecimal getDestRowRate(DynamicObject destRow) {
        BigDecimal result;
        if (AmortStyle.CUSTOME.getValue().equals(dataEntity.getString("amortstyle"))) {
            result = getTargetEntry().get(0).getBigDecimal("rate");
        } else {
            result = destRow.getBigDecimal("destamount").compareTo(BigDecimal.ZERO) == 0
                    ? Optional
                            .ofNullable(RateServiceHelper.getExchangeRate(
                                    destRow.getLong(GLField.id_("destcurrency")),
                                    getAccountBookInfo().getBaseCurrencyId(),
                                    getAccountBookInfo().getExrateTableId(), getCurPeriodEndDate()))
                            .orElseGet(RateServiceHelper::getDefaultOne)
                            .getDirectRate()
                            : destRow.getBigDecimal("destlocal").divide(
                                    destRow.getBigDecimal("destamount"), 10, RoundingMode.HALF_UP);
        }
        return result;
    }
}
