/*
 * Builds the entries of a voucher for a destination book from source voucher entry rows, one field
 * group per method. The caller's call order matters. setAccount stores the mapped account object,
 * which setOri, setAssGrp, setPriceQtyUnit and setExpireDate then read. setLocal must run before
 * setOri, because setOri may copy the local amounts into the original-currency fields. setOri sets
 * currency_id, which setAssGrp passes to the default-value lookup. Methods that can fail record a
 * message in the shared errorCache under the source voucher id and then throw; exchange rates are
 * cached per thread through getExchangeRate.
 */
package kd.fi.gl.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.flex.FlexDefaultValueParam;
import kd.fi.bd.util.flex.FlexDefaultValueUtil;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;

/**
 * @Description 分录字段转化工具
 */
public class VoucherEntryConvertUtil {

    /**
     * Holds the same key as the literal "assgrp_id" used later in setAssGrp, so both write the
     * same entry field.
     */
    private static final String ASSGRP_ID = "assgrp_id";

    /**
     * 设置科目
     * @param newEntry 复制的分录
     * @param srcEntryRow 源分录row
     * @param destAccIdDynMap 科目对应map
     * @param voucherConvertInfo 目标账簿
     * @throws Exception
     */
    public static void setAccount(DynamicObject newEntry,
                                  Row srcEntryRow,
                                  Map<Long, DynamicObject> destAccIdDynMap,
                                  VoucherConvertInfo voucherConvertInfo,
                                  Long srcVid,
                                  Map<Long, DynamicObject> accDynCache,
                                  Map<Long, String> errorCache) throws Exception {
        /*设置科目*/

        long srcAccId = srcEntryRow.getLong("entries.account");
        // The destination account is found only through the caller's mapping, keyed by the source
        // account id; a source account with no mapping stops conversion of this voucher.
        DynamicObject descAccDO = destAccIdDynMap.get(srcAccId);
        if (descAccDO == null) {
            // The account number is needed only for the error text; it comes from accDynCache if
            // present, otherwise it is loaded from the account view cache.
            DynamicObject srcAccDO = accDynCache.get(srcAccId);
            String booksTypeName = voucherConvertInfo.getDestBook().getBooksTypeName();
            String accountNumber = "";
            if (srcAccDO != null) {
                accountNumber = srcAccDO.getString("number");
            } else {
                accountNumber = BusinessDataServiceHelper.loadSingleFromCache(srcAccId, "bd_accountview", "number").getString("number");
            }
            String errorMsg = String.format(ResManager.loadKDString("根据科目[%1$s]获取目标账簿[%2$s]对应科目失败。", "SynBookVoucherService_5", GLApp.instance.mServiceModule()), accountNumber, booksTypeName);
            // The message is stored under the source voucher id before throwing, so the caller can
            // report the failure per voucher as well as catch the exception.
            errorCache.put(srcVid, errorMsg);
            throw new Exception(errorMsg);
        }
        // Both the id and the full object are set, because the later methods read properties such
        // as isassist, isqty, accheck and acctcurrency from the "account" object.
        Long descAccId = descAccDO.getLong("id");
        newEntry.set("account_id", descAccId);
        newEntry.set("account", descAccDO);
    }

    /**
     * 设置本位币金额
     * @param newEntry
     * @param srcEntryRow 源entryRow
     * @param voucherConvertInfo 目标账簿
     * @param srcVid
     * @param bookeddate 业务日期
     * @throws Exception
     */
    public static void setLocal(DynamicObject newEntry,
                                Row srcEntryRow,
                                VoucherConvertInfo voucherConvertInfo,
                                Long srcVid,
                                Date bookeddate,
                                Map<Long, String> errorCache) throws Exception {
        // The source rate is the default and is replaced only when the destination rate table
        // gives a different value.
        newEntry.set("localrate", srcEntryRow.getBigDecimal("entries.localrate"));
        // When the destination book does not need local recalculation, both local amounts are
        // copied unchanged in the final else branch.
        if (voucherConvertInfo.needCalcLocal()) {
            Long destExRateTable = voucherConvertInfo.getDestBook().getExRateTable();
            Long destLocCurrencyId = voucherConvertInfo.getDestBook().getLocCurrency().getLong("id");
            String destLocCurrencyName = voucherConvertInfo.getDestBook().getLocCurrency().getString("name");
            int amtprecision = voucherConvertInfo.getDestBook().getLocCurrency().getInt("amtprecision");
            Long oriCurrencyId = srcEntryRow.getLong("entries.currency");
            // Looks up the rate from the entry's original currency to the destination local
            // currency on the booked date, in the destination book's rate table; results,
            // including misses, are cached for the current thread.
            Optional<ExchangeRate> localRateOpt = getExchangeRate(destExRateTable, oriCurrencyId, destLocCurrencyId, bookeddate);
            if (!localRateOpt.isPresent()) {
                DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(oriCurrencyId, "bd_currency", "name");
                String oriCurrencyName = currencyDO.getString("name");
                String msg = String.format(ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule()), oriCurrencyName, destLocCurrencyName);
                errorCache.put(srcVid, msg);
                throw new Exception(msg);
            }
            ExchangeRate destLocalRate = localRateOpt.get();
            // Equal rates mean the source local amounts are already right and are copied. For
            // example, a source rate of 7.1 and a destination rate of 7.1 copy both amounts, while
            // a destination rate of 6.9 recalculates them.
            if (destLocalRate.getValue().compareTo(srcEntryRow.getBigDecimal("entries.localrate")) != 0) {
                newEntry.set("localrate", destLocalRate.getValue());
                // The rate type's calculator decides how the rate is applied to the original
                // amount and rounds to the destination local currency's amount precision.
                IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();
                // Only the side chosen by entrydc is written in this branch: "1" selects debit,
                // and any other value selects credit.
                String dc = srcEntryRow.getString("entries.entrydc");
                Long srcLocCurrencyId = voucherConvertInfo.getSrcBook().getLocCurrency().getLong("id");
                Long deskLocCurrencyId = voucherConvertInfo.getDestBook().getLocCurrency().getLong("id");
                if ("1".equalsIgnoreCase(dc)) {
                    BigDecimal debitOri = srcEntryRow.getBigDecimal("entries.debitori");
                    // A zero original amount gives nothing to convert, so the source local amount
                    // is reused. That is allowed only when both books share the same local
                    // currency; otherwise a KDBizException is thrown without an errorCache entry.
                    if (BigDecimal.ZERO.compareTo(debitOri) == 0) {
                        //当原币为0时，取源单本位币金额
                        if (Long.compare(srcLocCurrencyId, deskLocCurrencyId) != 0) {
                            throw new KDBizException(ResManager.loadKDString("当账簿本位币不相同时,原币为0不支持折算。", "SynBookVoucherService_18", GLApp.instance.mServiceModule()));
                        }
                        newEntry.set("debitlocal", srcEntryRow.getBigDecimal("entries.debitlocal"));
                    } else {
                        // For example, an original debit of 100 at a destination rate of 6.9 with
                        // precision 2 gives whatever the calculator returns for those three
                        // inputs, such as 690.00 for a multiplying rate type.
                        BigDecimal debitLoc = rateCalculator.calLocAmount(destLocalRate.getValue(), debitOri, amtprecision);
                        newEntry.set("debitlocal", debitLoc);
                    }
                } else {
                    // Mirrors the debit branch for credit entries, using the credit original and
                    // credit local fields.
                    BigDecimal creditOri = srcEntryRow.getBigDecimal("entries.creditori");
                    if (BigDecimal.ZERO.compareTo(creditOri) == 0) {
                        //当原币为0时，取源单本位币金额
                        if (Long.compare(srcLocCurrencyId, deskLocCurrencyId) != 0) {
                            throw new KDBizException(ResManager.loadKDString("当账簿本位币不相同时,原币为0不支持折算。", "SynBookVoucherService_18", GLApp.instance.mServiceModule()));
                        }
                        newEntry.set("creditlocal", srcEntryRow.getBigDecimal("entries.creditlocal"));
                    } else {
                        BigDecimal creditLoc = rateCalculator.calLocAmount(destLocalRate.getValue(), creditOri, amtprecision);
                        newEntry.set("creditlocal", creditLoc);
                    }
                }
            } else {
                newEntry.set("debitlocal", srcEntryRow.getBigDecimal("entries.debitlocal"));
                newEntry.set("creditlocal", srcEntryRow.getBigDecimal("entries.creditlocal"));
            }
        } else {
            newEntry.set("debitlocal", srcEntryRow.getBigDecimal("entries.debitlocal"));
            newEntry.set("creditlocal", srcEntryRow.getBigDecimal("entries.creditlocal"));
        }
    }

    /**
     * 原币设置
     */
    public static void setOri(DynamicObject newEntry,
                              Row srcEntryRow,
                              VoucherConvertInfo voucherConvertInfo) {
        // The destination local currency is the fallback currency when the mapped account cannot
        // carry the entry's currency.
        DynamicObject destLocCurreny = voucherConvertInfo.getDestBook().getLocCurrency();
        long destLocCurrenyId = destLocCurreny.getLong("id");

        Long oriCurrencyId = srcEntryRow.getLong("entries.currency");
        boolean adjust = false;
        // The Long id is unboxed against the primitive long, so this compares values and not
        // references.
        if (oriCurrencyId != destLocCurrenyId) {//原币与目标本位币不同时，检查目标科目是否支持该币别，不支持则按本位币处理
            DynamicObject descAccDO = newEntry.getDynamicObject("account");
            String acctcurrency = descAccDO.getString("acctcurrency");
            // A "nocurrency" account takes no foreign currency, so the entry is always adjusted. A
            // "descurrency" account takes only the currencies in its currencyentry list. Any other
            // acctcurrency value keeps the original currency.
            if ("nocurrency".equalsIgnoreCase(acctcurrency)) {
                adjust = true;
            } else if ("descurrency".equalsIgnoreCase(acctcurrency)) {
                DynamicObjectCollection currencyentry = descAccDO.getDynamicObjectCollection("currencyentry");
                adjust = true;
                for (DynamicObject currencye : currencyentry) {
                    // A match on any listed currency id cancels the adjustment; the loop stops at
                    // the first match.
                    if (currencye.getLong("currency.id") == oriCurrencyId) {
                        adjust = false;
                        break;
                    }
                }
            }
        }
        // The adjusted entry is restated in the destination local currency at rate 1, with the
        // original amounts equal to the local ones already set by setLocal. For example, USD 100
        // with a local amount of 690 on a "nocurrency" account becomes a local-currency entry with
        // debitori 690.
        if (adjust) {
            newEntry.set("localrate", BigDecimal.ONE);
            newEntry.set("debitori", newEntry.getBigDecimal("debitlocal"));
            newEntry.set("creditori", newEntry.getBigDecimal("creditlocal"));
            newEntry.set("currency_id", destLocCurrenyId);
            newEntry.set("currency", destLocCurreny);
        } else {
            // The non-adjusted path keeps the source original amounts and sets only currency_id,
            // not the currency object.
            newEntry.set("debitori", srcEntryRow.getBigDecimal("entries.debitori"));
            newEntry.set("creditori", srcEntryRow.getBigDecimal("entries.creditori"));
            newEntry.set("currency_id", srcEntryRow.getLong("entries.currency"));
        }
    }

    /**
     * 复制辅助核算项
     *
     * @param newEntry
     * @param srcEntryRow
     * @param voucherConvertInfo
     */
    public static void setAssGrp(DynamicObject newEntry,
                                 Row srcEntryRow,
                                 VoucherConvertInfo voucherConvertInfo) {
        /*设置辅助核算项*/
        long srcAssgrpId = srcEntryRow.getLong("entries.assgrp");
        // When the mapped account has the same id as the source account, the source assist group
        // set below is kept unchanged.
        long srcAccountId = srcEntryRow.getLong("entries.account");
        long destAccountId = newEntry.getLong("account_id");
        DynamicObject descAccDO = newEntry.getDynamicObject("account");
        long newAssistId = 0L;

        //默认沿用源分录的辅助核算
        newEntry.set(ASSGRP_ID, srcAssgrpId);
        if (destAccountId != srcAccountId) {
            // A destination account without assist accounting gets assist group 0 in the final
            // else branch.
            if (descAccDO.getBoolean("isassist")) {//找到相同的核算项则设置，未找到则默认
                if (srcAssgrpId != 0) {
                    // "assvals" holds the source group's flex values as JSON keyed by flex field
                    // name; a blank value leaves newAssistId at 0, so the entry gets 0.
                    DynamicObject oldAssistDyn = BusinessDataServiceHelper.loadSingleFromCache(srcAssgrpId, "gl_assist", "id, value");
                    String flexJson = oldAssistDyn.getString("assvals");//老核算项id map
                    if (StringUtils.isNotBlank(flexJson)) {
                        FlexValueJson flexValueJson = new FlexValueJson(flexJson);
                        Map<String, Object> valueMap = flexValueJson.getValueMap();//老核算项fleld map
                        // The destination account's assist types come from its checkitementry rows
                        // and are turned into flex properties.
                        List<Long> assistTypeIdList = descAccDO.getDynamicObjectCollection("checkitementry").stream().map(x -> x.getLong("asstactitem.id")).collect(Collectors.toList());
                        List<FlexProperty> flexPropertyList = FlexEntityMetaUtils.getFlexProperty(assistTypeIdList);//新核算项fleld map
                        // Only properties whose flex field also exists in the source values are
                        // carried over; on a duplicate key the later value wins. For example, a
                        // source group with customer and department, moved to an account using
                        // customer and project, keeps customer here.
                        Map<FlexProperty, Object> newValueMap = flexPropertyList.stream().filter(x -> valueMap.containsKey(x.getFlexField()))
                                .collect(Collectors.toMap(x -> x, x -> valueMap.get(x.getFlexField()), (oldVal, newVal) -> newVal));//需要处理的核算项
                        // The properties still in the list have no source value, such as project
                        // in that example, and are filled from defaults.
                        flexPropertyList.removeAll(newValueMap.keySet());
                        boolean reLoadMasterId = false;
                        if (!flexPropertyList.isEmpty()) {
                            Map<String, FlexProperty> flexPropertyMap = flexPropertyList.stream().collect(Collectors.toMap(FlexProperty::getFlexField, x -> x, (oldVal, newVal) -> newVal));
                            Long curId = newEntry.getLong("currency_id");
                            Long orgId = voucherConvertInfo.getDestBook().getBookOrgId();
                            Long destAccTabId = voucherConvertInfo.getDestBook().getAccTabId();
                            // Defaults depend on the destination book's org and account table, the
                            // current user, the account master id, the entry currency and the
                            // missing field names.
                            Map<String, Object> defaultValue = FlexDefaultValueUtil.getDefaultValue(new FlexDefaultValueParam(orgId, destAccTabId, ContextUtil.getUserId(), descAccDO.getLong("masterid"), curId, new ArrayList<>(flexPropertyMap.keySet())));
                            // Each returned default is mapped back to its property by field name.
                            // reLoadMasterId is true only if at least one default came back.
                            newValueMap.putAll(defaultValue.entrySet().stream().collect(Collectors.toMap(x -> flexPropertyMap.get(x.getKey()), Map.Entry::getValue)));
                            reLoadMasterId = !defaultValue.isEmpty();
                        }
                        // Saves the combined values as flex data and uses the returned id as the
                        // new assist group.
                        newAssistId = FlexUtils.saveFlexDataByProperty(newValueMap, reLoadMasterId);
                    }
                    newEntry.set("assgrp_id", newAssistId);
                } else {
                    //给默认值
                    Map<FlexProperty, Object> newValueMap = new HashMap<>();
                    Long curId = newEntry.getLong("currency_id");
                    Long orgId = voucherConvertInfo.getDestBook().getBookOrgId();
                    Long destAccTabId = voucherConvertInfo.getDestBook().getAccTabId();
                    List<Long> assistTypeIdList = descAccDO.getDynamicObjectCollection("checkitementry").stream().map(x -> x.getLong("asstactitem.id")).collect(Collectors.toList());
                    List<FlexProperty> flexPropertyList = FlexEntityMetaUtils.getFlexProperty(assistTypeIdList);//新核算项fleld map
                    Map<String, FlexProperty> flexPropertyMap = flexPropertyList.stream().collect(Collectors.toMap(FlexProperty::getFlexField, x -> x, (oldVal, newVal) -> newVal));
                    Map<String, Object> defaultValue = FlexDefaultValueUtil.getDefaultValue(new FlexDefaultValueParam(orgId, destAccTabId, ContextUtil.getUserId(), descAccDO.getLong("masterid"), curId, new ArrayList<>(flexPropertyMap.keySet())));
                    newValueMap.putAll(defaultValue.entrySet().stream().collect(Collectors.toMap(x -> flexPropertyMap.get(x.getKey()), Map.Entry::getValue)));
                    boolean reLoadMasterId = false;
                    reLoadMasterId = !defaultValue.isEmpty();
                    // If no defaults come back, an empty value map is saved with reLoadMasterId
                    // false.
                    newAssistId = FlexUtils.saveFlexDataByProperty(newValueMap, reLoadMasterId);
                    newEntry.set("assgrp_id", newAssistId);
                }
            } else {
                newEntry.set("assgrp_id", 0L);
            }
        }
    }

    /**
     * 设置数量单位
     *
     * @param newEntry
     * @param srcEntryRow
     */
    public static void setPriceQtyUnit(DynamicObject newEntry,
                                       Row srcEntryRow) {
        /*设置数量单位 价格*/
        DynamicObject destAccDO = newEntry.getDynamicObject("account");
        // A destination account not kept by quantity drops price, quantity and unit, even if the
        // source entry had them.
        if (!destAccDO.getBoolean("isqty")) {
            newEntry.set("price", null);
            newEntry.set("quantity", null);
            newEntry.set("measureunit", null);
        } else {
            newEntry.set("price", srcEntryRow.getBigDecimal("entries.price"));
            newEntry.set("quantity", srcEntryRow.getBigDecimal("entries.quantity"));
            newEntry.set("measureunit", srcEntryRow.getLong("entries.measureunit"));
        }
    }

    /**
     * 设置到期日
     *
     * @param newEntry
     * @param bizDate
     */
    public static void setExpireDate(DynamicObject newEntry,
                                     Date bizDate) {
        DynamicObject destAccDO = newEntry.getDynamicObject("account");
        /*设置到期日*/
        if (destAccDO.getBoolean("accheck")) {
            // The expiry date is set only for accounts with accheck; otherwise any existing value
            // on the entry is left alone.
            newEntry.set("expiredate", bizDate);
        }
    }

    /**
     * 不带折算的值
     *
     * @param newEntry
     * @param srcEntryRow
     * @param orgId
     * @param periodId
     * @param glVoucherField
     */
    public static void setOtherEntryFields(DynamicObject newEntry,
                                           Row srcEntryRow,
                                           Long orgId,
                                           Long periodId,
                                           GlVoucherField glVoucherField) {
        /*设置其与属性*/
        newEntry.set("seq", srcEntryRow.getString("entries.seq"));
        // These fields are copied as-is with no conversion; org and period come from the caller,
        // not from the source row.
        newEntry.set("entrydc", srcEntryRow.getString("entries.entrydc"));
        newEntry.set("edescription", srcEntryRow.getString("entries.edescription"));
        newEntry.set("businessnum", srcEntryRow.getString("entries.businessnum"));
        newEntry.set("biznumrecord", srcEntryRow.getString("entries.biznumrecord"));
        // The entry org and period are those of the destination voucher passed in by the caller.
        newEntry.set("eorg", orgId);
        newEntry.set("eperiod", periodId);
        setEntryExpandField(newEntry, srcEntryRow, glVoucherField);
    }

    /**
     * Copies each extension field by short name from its full row name; base-data fields also get
     * a matching "_id" field holding the long id. A null glVoucherField copies nothing.
     */
    private static void setEntryExpandField(DynamicObject newEntry, Row srcEntryRow, GlVoucherField glVoucherField) {
        if (glVoucherField != null) {
            List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
            for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
                newEntry.set(entryFieldInfo.getName(), srcEntryRow.get(entryFieldInfo.getFullName()));
                if (entryFieldInfo.isBaseData()) {
                    newEntry.set(entryFieldInfo.getName() + "_id", srcEntryRow.getLong(entryFieldInfo.getFullName()));
                }
            }
        }
    }

    /**
     * All four arguments must be non-null, because each is turned into a string for the cache key.
     * Because the key includes date.toString(), different times on the same day are cached
     * separately.
     */
    private static Optional<ExchangeRate> getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
        String key = "SynBookVoucherService_getExchangeRate";
        // The map lives in ThreadCache under a fixed key, so it is shared by all calls on the same
        // thread.
        Map<String, Optional<ExchangeRate>> rateMap = (Map<String, Optional<ExchangeRate>>) ThreadCache.get(key, () -> new HashMap<>(16));
        //未取到的汇率以Optional.empty()缓存
        String rateKey = String.join("_", exchangeTableID.toString(), sourceCurrencyID.toString(), targetCurrencyID.toString(), date.toString());
        // computeIfAbsent calls the rate service at most once per key; a null rate or null value
        // is stored as Optional.empty, so a missing rate is not looked up again on this thread.
        return rateMap.computeIfAbsent(rateKey, k -> {
            ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(sourceCurrencyID, targetCurrencyID, exchangeTableID, date);
            if (exchangeRate == null || exchangeRate.getValue() == null) {
                return Optional.empty();
            }
            return Optional.of(exchangeRate);
        });
    }

    /**
     * Copies the main and supplementary cash flow items and converts their amounts into the
     * destination local currency when the destination book needs recalculation.
     */
    public static void setMainAndSuppCf(DynamicObject newEntry, Row srcEntryRow, VoucherConvertInfo voucherConvertInfo, Long srcVid, Date bookeddate, Map<Long, String> errorCache) throws Exception {
        /*主现金流量*/
        newEntry.set("maincfitem", srcEntryRow.getLong("entries.maincfitem"));
        newEntry.set("maincfassgrp", srcEntryRow.getLong("entries.maincfassgrp"));
        newEntry.set("suppcfitem", srcEntryRow.getLong("entries.suppcfitem"));
        BigDecimal mainCfAmount = srcEntryRow.getBigDecimal("entries.maincfamount");
        BigDecimal suppCfAmount = srcEntryRow.getBigDecimal("entries.suppcfamount");
        if (voucherConvertInfo.needCalcLocal()) {
            Long destExRateTable = voucherConvertInfo.getDestBook().getExRateTable();
            Long destLocCurrencyId = voucherConvertInfo.getDestBook().getLocCurrency().getLong("id");
            String destLocCurrencyName = voucherConvertInfo.getDestBook().getLocCurrency().getString("name");
            int amtprecision = voucherConvertInfo.getDestBook().getLocCurrency().getInt("amtprecision");
            // Cash flow amounts are held in the source book's local currency, so the rate is
            // looked up from that currency and not from the entry's currency.
            Long oriCurrencyId = voucherConvertInfo.getSrcBook().getLocCurrency().getLong("id");
            Optional<ExchangeRate> localRateOpt = getExchangeRate(destExRateTable, oriCurrencyId, destLocCurrencyId, bookeddate);
            if (!localRateOpt.isPresent()) {
                DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(oriCurrencyId, "bd_currency", "name");
                String oriCurrencyName = currencyDO.getString("name");
                String msg = String.format(ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule()), oriCurrencyName, destLocCurrencyName);
                errorCache.put(srcVid, msg);
                throw new Exception(msg);
            }
            ExchangeRate destLocalRate = localRateOpt.get();
            IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();
            // A zero amount is not written in this branch, so only non-zero amounts are converted
            // and set. For example, a main amount of 0 and a supplementary amount of 50 update
            // only suppcfamount.
            if (BigDecimal.ZERO.compareTo(mainCfAmount) != 0) {
                mainCfAmount = rateCalculator.calLocAmount(destLocalRate.getValue(), mainCfAmount, amtprecision);
                newEntry.set("maincfamount", mainCfAmount);
            }
            if (BigDecimal.ZERO.compareTo(suppCfAmount) != 0) {
                suppCfAmount = rateCalculator.calLocAmount(destLocalRate.getValue(), suppCfAmount, amtprecision);
                newEntry.set("suppcfamount", suppCfAmount);
            }
        } else {
            // Without recalculation, both cash flow amounts are copied exactly as in the source
            // row.
            newEntry.set("maincfamount", mainCfAmount);
            newEntry.set("suppcfamount", suppCfAmount);
        }
    }
}
