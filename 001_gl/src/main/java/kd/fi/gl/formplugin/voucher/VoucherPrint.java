/*
 * Rebuilds the voucher entry rows given to a print template so that they carry an account-name
 * text and an assist-items text field. customPrintDataEntities takes one of two paths. When no
 * "glVoucher" map is in the thread cache, it reloads the voucher named by the filter, may merge
 * entries through sumData as the user's print setting asks, rounds the amounts and fills both
 * texts. Otherwise it reads account and assist-group data from that cached map, matched by voucher
 * id and entry id. Both paths resolve assist values through cacheAssist, whose thread-cached maps
 * keep later calls in the same thread from querying vouchers already handled. sortItems orders the
 * values before GLUtil.dealAssgrp formats them.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证打印插件
 */
public class VoucherPrint extends AbstractPrintServicePlugin {

    /**
     * User config key whose value holds the merge code and the exclude-zero flag for printing.
     */
    private static final String CONFIG_CUSTOM = "gl_voucher_customprintsetting";
    private static final Log log = LogFactory.getLog(VoucherPrint.class.getName());
    private static final String ACCTNAME = "accountname"; // 科目名称

    private static final String ITEMS = "items"; // 核算项目

    /**
     * Codes of the sumfilter setting. 1 merges by account, 2 by account plus assist group and 3 by
     * account plus main cash-flow item. Every key also includes currency, measure unit and entry
     * direction (see sumData).
     */
    private static final String SUMBYACCT = "1";

    private static final String SUMBYACCTWITHASSGRP = "2";

    private static final String SUMBYACCTWTIHCF = "3";

    /**
     * Keys of the thread-cache maps shared by cacheAssist and the row-building loops.
     */
    private static final String FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY = "formId2nameAndNumberPropCacheKey";

    private static final String VALUEID_2_DYN_CACHEKEY = "valueId2DynCacheKey";

    /**
     * The IN list is left open on purpose: getSql appends one ",?" for each further id and then
     * the closing parenthesis.
     */
    private static final String ASSGRP_ID_SQL = "select fassgrpid from t_gl_voucherentry where fassgrpid <> 0 and fid in (?";

    private static final String ASSGRP_VALUE_SQL = "select fvalue from t_gl_assist where fid in (?";

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        // The path depends on whether the thread cache holds a map from voucher id string to rows
        // that carry "entries.*" fields.
        if (!ThreadCache.exists("glVoucher")) {
            String dataSource = e.getDataSourceName();
            // Only the "entries" data source is rebuilt; any other source keeps its rows as given.
            if ("entries".equals(dataSource)) {
                Set<String> customerField = e.getCustomFields();
                // There is nothing to add unless the template uses at least one of the two custom
                // text fields.
                if (customerField == null || (!customerField.contains(ACCTNAME) && !customerField.contains(ITEMS))) {
                    return;
                }
                List<DynamicObject> dyn = e.getDataEntities();
                List<DynamicObject> newdyn = new ArrayList<>();
                if (dyn == null || dyn.isEmpty()) {
                    return;
                }
                DynamicObjectType customDT;
                try {
                    // 凭证科目，核算项目需要设置成文本
                    customDT = (DynamicObjectType) dyn.get(0).getDynamicObjectType().clone();
                    DynamicSimpleProperty acctP = new DynamicSimpleProperty(ACCTNAME, String.class, "");
                    customDT.registerSimpleProperty(acctP);
                    DynamicSimpleProperty itemP = new DynamicSimpleProperty(ITEMS, String.class, "");
                    customDT.registerSimpleProperty(itemP);
                } catch (Exception e1) {
                    log.error(e1);
                    throw new BOSException(e1);
                }

                // The filter value is read as the voucher id. A zero id leaves the rows as given.
                long voucherId = Long.parseLong(e.getFilter().getValue().toString());
                if (voucherId == 0) {
                    return;
                }
                DynamicObject vou = BusinessDataServiceHelper.loadSingleFromCache(voucherId, MetadataServiceHelper
                    .getDataEntityType("gl_voucher"));

                DynamicObjectCollection col = vou.getDynamicObjectCollection("entries");
                // From here the incoming rows only supply the type. Entries come from the loaded
                // voucher, so merging sees all of them.
                dyn = new ArrayList<>(col);
                // 处理摘要合并问题
                String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                    CONFIG_CUSTOM);
                String sumfilter;
                String excludezero = null;
                try {
                    // The setting may be a JSON map. If parsing fails, the raw string is used as
                    // the merge code and excludezero stays null, so zero rows are kept.
                    Map<String, String> cusdata = (Map<String, String>)SerializationUtils.fromJsonString(settingData, Map.class);
                    sumfilter = cusdata.get("sumfilter");
                    excludezero = cusdata.get("excludezero");
                } catch (Exception ex) {
                    sumfilter = settingData;
                }

                // A blank or unknown code leaves the entries unmerged.
                if (StringUtils.isNotBlank(sumfilter)) {
                    switch (sumfilter) {
                        case SUMBYACCT:
                            dyn = sumData(col, SUMBYACCT);
                            break;
                        case SUMBYACCTWITHASSGRP:
                            dyn = sumData(col, SUMBYACCTWITHASSGRP);
                            break;
                        case SUMBYACCTWTIHCF:
                            dyn = sumData(col, SUMBYACCTWTIHCF);
                            break;
                        default:
                            break;
                    }
                }
                // Local amounts are rounded to the local currency precision of the voucher.
                // Original amounts are rounded below to each row's own currency precision.
                int amtprecision = vou.getDynamicObject("localcur").getInt("amtprecision");
                int seq = 1;
                // Account ids are gathered once so that bd_accountview can be loaded in one batch
                // for sortItems.
                Object[] accountIdArray = dyn.stream().filter(v -> null != v.get("account"))
                    .map(v -> v.getDynamicObject("account").getLong("id")).toArray();
                Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(accountIdArray, EntityMetadataCache
                        .getDataEntityType("bd_accountview"));
                Map<String, Map<Object, DynamicObject>> valueId2Dyn = new HashMap<>(1);
                // The assist lookup maps are built only when the items field is requested.
                if (customerField.contains(ITEMS)) {
                    valueId2Dyn = cacheAssist(e.getPkIds());
                }
                Map<String, String[]> formId2nameAndNumberProp = getCachedFormDisplayPropMap();
                for (DynamicObject d : dyn) {
                    // Each row is copied onto the extended type. Its references are then loaded
                    // against the voucher's entries entity, so currency and the other references
                    // can be read from the copy.
                    DynamicObject newObj = (DynamicObject) new CloneUtils(false, false).clone(customDT, d);
                    // 加载默认逻辑问题
                    BusinessDataServiceHelper.loadRefence(new DynamicObject[] {newObj},
                        (IDataEntityType) MetadataServiceHelper.getDataEntityType("gl_voucher")
                            .getAllEntities().get("entries"));
                    int precision = newObj.getDynamicObject("currency").getInt("amtprecision");
                    BigDecimal crLoc = newObj.getBigDecimal("creditlocal");
                    BigDecimal drLoc = newObj.getBigDecimal("debitlocal");
                    BigDecimal crOri = newObj.getBigDecimal("creditori");
                    BigDecimal drOri = newObj.getBigDecimal("debitori");
                    // With excludezero "1", a row whose local credit and debit are both zero is
                    // dropped before it gets a seq number, so numbering stays continuous.
                    if (("1").equals(excludezero) && crLoc.compareTo(BigDecimal.ZERO) == 0
                        && drLoc.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    newObj.set("creditlocal", null); // 值相同时不会触发消息事件
                    // The value is rounded with HALF_UP. For example, 12.345 at precision 2
                    // becomes 12.35.
                    newObj.set("creditlocal", crLoc.setScale(amtprecision, RoundingMode.HALF_UP));
                    newObj.set("debitlocal", null);
                    newObj.set("debitlocal", drLoc.setScale(amtprecision, RoundingMode.HALF_UP));
                    newObj.set("creditori", null);
                    newObj.set("creditori", crOri.setScale(precision, RoundingMode.HALF_UP));
                    newObj.set("debitori", null);
                    newObj.set("debitori", drOri.setScale(precision, RoundingMode.HALF_UP));
                    if (customerField.contains(ACCTNAME)) {
                        DynamicObject account = d.getDynamicObject("account");
                        if (account != null) {
                            // The text is the account number and full name joined by one space.
                            newObj.set(ACCTNAME, account.getString("number") + " " + account.getString("fullname"));
                        }
                    }
                    if (customerField.contains(ITEMS)) {
                        DynamicObject assgrp = d.getDynamicObject("assgrp");
                        // A row without an assist group is still printed, with its items text left
                        // empty.
                        if (assgrp == null) {
                            newObj.set("seq", seq++);
                            newdyn.add(newObj);
                            continue;
                        }
                        JSONObject valueJson = JSONObject.parseObject(assgrp.getString("value"));
                        JSONObject sortItems = sortItems(valueJson,
                                accountMap.get(d.getDynamicObject("account").getPkValue()));
                        String itemStr = (String)GLUtil
                            .dealAssgrp(sortItems, "\n", valueId2Dyn, formId2nameAndNumberProp);
                        newObj.set(ITEMS, itemStr);
                    }
                    // Kept rows are numbered 1..n, so merged or skipped entries leave no gaps in
                    // seq.
                    newObj.set("seq", seq++);
                    newdyn.add(newObj);
                }
                e.setDataEntities(newdyn);
            }
        } else {
            // Each id in the pk list is matched against the cached map, and its rows are indexed
            // by entry id.
            List<Object> idList = e.getPkIds();
            Map<String, List<DynamicObject>> voucherMap = (Map<String, List<DynamicObject>>)ThreadCache.get("glVoucher");
            for (Object id : idList) {
                String key = String.valueOf(id);
                List<DynamicObject> dynFromArhieve = voucherMap.get(key);
                List<DynamicObject> dyn = e.getDataEntities();
                Map<String, DynamicObject> map = new HashMap<>(dynFromArhieve.size());
                for (DynamicObject d : dynFromArhieve) {
                    map.put(d.getString("entries.id"), d);
                }
                String dataSource = e.getDataSourceName();
                if ("entries".equals(dataSource)) {
                    Set<String> customerField = e.getCustomFields();
                    if (customerField == null || (!customerField.contains(ACCTNAME) && !customerField.contains(ITEMS))) {
                        // This goes on to the next voucher id. The return below ends the whole
                        // call instead.
                        continue;
                    }
                    List<DynamicObject> newdyn = new ArrayList<>();
                    if (dyn == null || dyn.isEmpty()) {
                        return;
                    }
                    DynamicObjectType customDT;
                    try {
                        // 凭证科目，核算项目需要设置成文本
                        customDT = (DynamicObjectType) dyn.get(0).getDynamicObjectType().clone();
                        DynamicSimpleProperty acctP = new DynamicSimpleProperty(ACCTNAME, String.class, "");
                        customDT.registerSimpleProperty(acctP);
                        DynamicSimpleProperty itemP = new DynamicSimpleProperty(ITEMS, String.class, "");
                        customDT.registerSimpleProperty(itemP);
                    } catch (Exception e1) {
                        throw new BOSException(e1);
                    }
                    // Account ids come from the cached rows' "entries.account" field, not from the
                    // incoming rows.
                    Object[] accIds = map.values().stream().map(x -> x.getLong("entries.account")).toArray();
                    Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(accIds, EntityMetadataCache
                            .getDataEntityType("bd_accountview"));
                    Map<String, Map<Object, DynamicObject>> valueId2Dyn = new HashMap<>(1);
                    if (customerField.contains(ITEMS)) {
                        valueId2Dyn = cacheAssist(e.getPkIds());
                    }
                    Map<String, String[]> formId2nameAndNumberProp = getCachedFormDisplayPropMap();
                    for (DynamicObject d : dyn) {
                        String entryid = String.valueOf(d.get("id"));
                        DynamicObject newObj = (DynamicObject) new CloneUtils(false, false).clone(customDT, d);
                        // References are copied by hand from the source row onto the copy. This
                        // path does no rounding, no renumbering and no zero exclusion.
                        setComplexPropertyValue(newObj, d);
                        if (customerField.contains(ACCTNAME)) {
                            newObj.set(ACCTNAME,
                                map.get(entryid).getString("entries.account.number") + " "
                                    + map.get(entryid).getString("entries.account.fullname"));
                        }
                        long accountId = map.get(entryid).getLong("entries.account");
                        if (customerField.contains(ITEMS)) {
                            String assgrp = map.get(entryid).getString("entries.assgrp.value");
                            if (assgrp == null) {
                                newdyn.add(newObj);
                                continue;
                            }
                            JSONObject valueJson = JSONObject.parseObject(assgrp);
                            // A non-positive account id leaves the items text empty even when an
                            // assist group exists.
                            if (accountId > 0) {
                                JSONObject sortItems = sortItems(valueJson, accountMap.get(accountId));
                                String itemStr = (String)GLUtil
                                    .dealAssgrp(sortItems, "\n", valueId2Dyn, formId2nameAndNumberProp);
                                newObj.set(ITEMS, itemStr);
                            }
                        }
                        newdyn.add(newObj);
                    }
                    e.setDataEntities(newdyn);
                }
            }
        }

    }

    /**
     * Keeps only the assist dimensions configured on the account, ordered by checkitementry seq;
     * JSONObject(true) keeps insertion order. For example, key A at seq 2 and key B at seq 1 give
     * B then A, a value key not on the account is dropped, and a configured key with no value is
     * skipped. The sort reorders the account's collection in place.
     */
    private JSONObject sortItems(final JSONObject valueJson, final DynamicObject account) {
        // 先查询功能点下科目代码对应的核算项目顺序,再根据顺序组装核算项目数据
        DynamicObjectCollection dynamicObjectCollection = account.getDynamicObjectCollection("checkitementry");
        dynamicObjectCollection.sort(Comparator.comparingInt(arg0 -> arg0.getInt("seq")));
        JSONObject js = new JSONObject(true);
        for (DynamicObject entry : dynamicObjectCollection) {
            String flexfield = entry.getDynamicObject("asstactitem").getString("flexfield");
            Object objId = valueJson.get(flexfield);
            if (null != objId) {
                js.put(flexfield, objId);
            }
        }
        return js;
    }

    /**
     * Copies seven reference properties from the source row onto the rebuilt row.
     */
    private void setComplexPropertyValue(final DynamicObject newObj, final DynamicObject oldObj) {
        newObj.set("currency", oldObj.getDynamicObject("currency"));
        newObj.set("measureunit", oldObj.getDynamicObject("measureunit"));
        newObj.set("assgrp", oldObj.getDynamicObject("assgrp"));
        newObj.set("account", oldObj.getDynamicObject("account"));
        newObj.set("maincfitem", oldObj.getDynamicObject("maincfitem"));
        newObj.set("suppcfitem", oldObj.getDynamicObject("suppcfitem"));
        newObj.set("maincfassgrp", oldObj.getDynamicObject("maincfassgrp"));
    }

    /**
     * 合并数据
     */
    private List<DynamicObject> sumData(final Collection<DynamicObject> values, final String sumType) {
        String key = "";
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : values) {
            switch (sumType) {
                case SUMBYACCT:
                    key = obj.getString("account.id") + "-" + obj.getString("currency.id") + "-"
                        + obj.getString("measureunit.id") + "-" + obj.getString("entrydc");
                    break;
                case SUMBYACCTWITHASSGRP:
                    key = obj.getString("account.id") + "-" + obj.getString("assgrp.id") + "-" + obj.getString("currency.id")
                        + "-" + obj.getString("measureunit.id") + "-" + obj.getString("entrydc");
                    break;
                case SUMBYACCTWTIHCF:
                    key = obj.getString("account.id") + "-" + obj.getString("maincfitem.id") + "-"
                        + obj.getString("currency.id") + "-" + obj.getString("measureunit.id") + "-" + obj.getString("entrydc");
                    break;
                default:
                    break;
            }
            if (map.containsKey(key)) {
                DynamicObject o = map.get(key);
                o.set("creditori", obj.getBigDecimal("creditori").add(o.getBigDecimal("creditori")));
                o.set("debitori", obj.getBigDecimal("debitori").add(o.getBigDecimal("debitori")));
                o.set("creditlocal", obj.getBigDecimal("creditlocal").add(o.getBigDecimal("creditlocal")));
                o.set("debitlocal", obj.getBigDecimal("debitlocal").add(o.getBigDecimal("debitlocal")));
                o.set("quantity", sumQty(o, obj));
            } else {
                DynamicObject newObj = (DynamicObject)new CloneUtils(false, false).clone(obj.getDataEntityType(), obj);
                // 按科目合并时清空核算维度和主表项目；按科目+现金流量项目合并时清空核算维度
                if (sumType.equals(SUMBYACCT)) {
                    newObj.set("assgrp", null);
                    newObj.set("maincfitem", null);
                } else if (sumType.equals(SUMBYACCTWTIHCF)) {
                    newObj.set("assgrp", null);
                }
                map.put(key, newObj);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * A null quantity counts as absent: null plus 5 gives 5, and null plus null gives null.
     */
    private BigDecimal sumQty(final DynamicObject e1, final DynamicObject e2) {
        BigDecimal qty1 = e1.getBigDecimal("quantity");
        BigDecimal qty2 = e2.getBigDecimal("quantity");
        if (qty1 == null) {
            return qty2;
        }
        if (qty2 == null) {
            return qty1;
        }
        return qty1.add(qty2);
    }

    /**
     * Each getter below returns a thread-cache object that is created empty on first access, so
     * its contents last across calls in the same thread.
     */
    private List<Object> getCachedPkIds() {
        return (List<Object>)ThreadCache.get("voucher_print_pkids", () -> new ArrayList<>(10));
    }

    private Map<String, Map<Object, DynamicObject>> getCachedValueIdDynMap() {
        return (Map<String, Map<Object, DynamicObject>>)ThreadCache.get(VALUEID_2_DYN_CACHEKEY,
                () -> new HashMap<>(16));
    }

    private Map<String, String> getCachedFlexFieldFormIdMap() {
        return (Map<String, String>)ThreadCache.get("flexField2FormId", () -> new HashMap<>(16));
    }

    private Map<String, String[]> getCachedFormDisplayPropMap() {
        return (Map<String, String[]>)ThreadCache.get(FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY,
            () -> new HashMap<>(16));
    }

    private Map<String, Set<Object>> getCachedFormIdValuesMap() {
        return (Map<String, Set<Object>>)ThreadCache.get("formId2valueIds", () -> new HashMap<>(16));
    }

    /**
     * Only pk ids not seen before in this thread are queried, and they are marked as seen before
     * the queries run. For example, pk ids [1,2,3] with [1] cached query [2,3], and the cached
     * list becomes [1,2,3].
     */
    private Map<String, Map<Object, DynamicObject>> cacheAssist(final List<Object> pkIds) {
        List<Object> cachedPkIds = getCachedPkIds();
        List<Object> batchPkIds = new ArrayList<>(pkIds);
        batchPkIds.removeAll(cachedPkIds);
        cachedPkIds.addAll(batchPkIds);
        Map<String, Map<Object, DynamicObject>> cachedValueIdDynMap = getCachedValueIdDynMap();
        if (batchPkIds.isEmpty()) {
            return cachedValueIdDynMap;
        }
        // Grouping by fassgrpid returns each assist group id once.
        String sql = getSql(batchPkIds.size(), ASSGRP_ID_SQL, "fassgrpid");
        Object[] params = batchPkIds.toArray();
        Set<Long> assgrpIds = new HashSet<>(1);
        try (final DataSet rows =
            DB.queryDataSet(getClass().getName(), DBRoute.of("fi"), sql, params)) {
            for (Row row : rows) {
                assgrpIds.add(row.getLong("fassgrpid"));
            }
        }
        if (assgrpIds.isEmpty()) {
            return cachedValueIdDynMap;
        }
        Set<String> assgrpValues = new HashSet<>(assgrpIds.size());
        try (final DataSet rows1 = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist",
            "assvals", new QFilter[] {new QFilter("id", "in", assgrpIds)}, null)) {
            for (Row row : rows1) {
                assgrpValues.add(row.getString("assvals"));
            }
        }
        Map<String, Set<Object>> cachedFormIdValuesMap = getCachedFormIdValuesMap();
        Map<String, String[]> cachedFormDisplayPropMap = getCachedFormDisplayPropMap();
        // GLUtil.batchDealAssgrp fills the shared maps that the loop below reads for form ids,
        // display fields and value ids.
        GLUtil.batchDealAssgrp(assgrpValues, getCachedFlexFieldFormIdMap(), cachedFormDisplayPropMap, cachedFormIdValuesMap);
        // This walks every form id in the cached map, including ones added by earlier calls.
        for (Map.Entry<String, Set<Object>> assistValueEntry : cachedFormIdValuesMap.entrySet()) {
            String key = assistValueEntry.getKey();
            String[] fields = cachedFormDisplayPropMap.get(key);
            // The id is selected with one or two display fields. For example, ["name","name"]
            // gives "id,name" and ["name","number"] gives "id,name,number".
            String select = StringUtils.equals(fields[0], fields[1]) ? "id," + fields[0] : "id," + fields[0] + "," + fields[1];
            DynamicObjectCollection assists = QueryServiceHelper.query(key, select,
                new QFilter[] {new QFilter("id", "in", assistValueEntry.getValue())});
            // The results are merged into the per-form map, which is created on first use, keyed
            // by record id.
            Map<Object, DynamicObject> idDynMap =
                cachedValueIdDynMap.computeIfAbsent(key, k -> new HashMap<>(assists.size()));
            for (DynamicObject assist : assists) {
                idDynMap.put(assist.get("id"), assist);
            }
        }
        return cachedValueIdDynMap;
    }

    /**
     * 组装SQL
     */
    private String getSql(final int size, final String sql, final String groupBy) {
        // size must be at least 1. For example, size 3 with groupBy "fassgrpid" gives "... in
        // (?,?,?) group by fassgrpid".
        StringBuilder sb = new StringBuilder(sql);
        for (int i = 0; i < size - 1; i++) {
            sb.append(",?");
        }
        sb.append(")");
        if (groupBy != null) {
            sb.append(" group by ");
            sb.append(groupBy);
        }
        return sb.toString();
    }
}
