/*
 * Prepares voucher data for printing. Before loading, currency, booking date, cash-flow,
 * measure-unit and amount fields are added to the voucher source and to its first child (entry)
 * source, so that afterLoadData can read them. After a "gl_voucher" source loads, each voucher's
 * entries get their assist group id from a query. They are then merged according to the current
 * user's sum setting and lose all-zero lines when that setting asks for it. Their amounts are
 * rounded and tagged with a currency code and sign, and the list is renumbered and written back. A
 * separate path caches assist-group display objects per organisation and booking date in
 * ThreadCache, so vouchers already handled in the same thread are not queried again.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PrintUtil;

public class VoucherPrintNew extends AbstractPrintPlugin {

    /**
     * Key of the per-user setting read in getPrintConfig; its value is either a JSON map holding
     * sumfilter and excludezero, or a bare sum type.
     */
    private static final String CONFIG_CUSTOM = "gl_voucher_customprintsetting";
    /**
     * The three sum types match the cases in sumData: by account, by account plus assist group,
     * and by account plus main cash-flow item.
     */
    private static final String SUMBYACCT = "1";
    private static final String SUMBYACCTWITHASSGRP = "2";
    private static final String SUMBYACCTWTIHCF = "3";
    /**
     * ThreadCache keys for the form display property map and for the org/date table of loaded
     * assist objects.
     */
    private static final String FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY = "formId2nameAndNumberPropCacheKey";
    private static final String VALUEID_2_DYN_CACHEKEY = "valueId2DynCacheKey";
    /**
     * The statement is left open after the first placeholder; getSql appends the remaining
     * placeholders, the closing parenthesis and the group by clause.
     */
    private static final String ASSGRP_ID_SQL = "select a.forgid orgid,a.fbookeddate bookeddate,v.fassgrpid assgrpid from t_gl_voucher a inner join t_gl_voucherentry v on a.fid=v.fid where v.fassgrpid <> 0 and v.fid in (?";

    private static final Log log = LogFactory.getLog(VoucherPrintNew.class);
    /**
     * Voucher header fields added to the main data source before load; afterLoadData reads them by
     * these names, so each one must stay in this list.
     */
    private static final String[] VOUCHER_FIELD = new String[]{
            "localcur.amtprecision",
            "localcur.number",
            "localcur.sign",
            "bookeddate"
    };
    /**
     * Entry fields added to the first child source; the currency fields supply the precision, code
     * and sign used to round and label the original-currency amounts.
     */
    private static final String[] ENTRY_FIELD = new String[]{
            "maincfitem.number",
            "measureunit.number",
            "entrydc",
            "creditori",
            "debitori",
            "currency.amtprecision",
            "currency.number",
            "currency.sign"
    };

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
        addCustomField(evt);
    }

    private void addCustomField(BeforeLoadDataEvent evt) {
        // Only a main source is extended, and its first child is taken to be the entry source, so
        // it must have at least one child.
        if (evt.getDataSource() instanceof MainDataSource) {
            MainDataSource dataSource = (MainDataSource) evt.getDataSource();
            for (String vchField : VOUCHER_FIELD) {
                dataSource.addField(vchField);
            }
            PrtDataSource prtDataSource = dataSource.getChildrenDs().get(0);
            for (String enField : ENTRY_FIELD) {
                prtDataSource.addField(enField);
            }
        }
    }

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        // Other data sources of the same template pass through unchanged.
        if(!"gl_voucher".equalsIgnoreCase(evt.getDataSource().getDsName())){
            return;
        }
        List<DataRowSet> voucherdataRowSets = evt.getDataRowSets();
        if(voucherdataRowSets==null || voucherdataRowSets.isEmpty()){
            return;
        }
        // The setting is read once per load and applies to every voucher in the batch.
        PrintConfig printConfig = getPrintConfig();
        List<Object> voucherIdList = voucherdataRowSets.stream().map(voucher -> voucher.getField("id").getValue()).collect(Collectors.toList());
        List<String> entryFields = getEntryFields(evt.getDataSource());
        // Assist group text is copied onto entries only when the template itself queries an
        // "assgrp" entry field.
        boolean containAssgrp = checkContainAssgrp(entryFields);

        for(DataRowSet voucherData : voucherdataRowSets) {
            Field id = voucherData.getField("id");
            long voucherId = (long) id.getValue();
            // A zero id ends the whole method, so this voucher and any later ones keep their
            // entries as loaded.
            if (voucherId == 0) {
                return;
            }
            Date bookdedDate = (Date) ((DateTimeField) voucherData.getField("bookeddate")).getValue();
            ((LongField) voucherData.getField("org.id")).getValue();
            // Local amounts of every entry are rounded to the voucher's local-currency precision
            // and labelled with that currency's code and sign.
            int amtprecision = ((IntegerField) voucherData.getField("localcur.amtprecision")).getValue();
            String localCurrencyNumber = (String) ((TextField) voucherData.getField("localcur.number")).getValue();
            String localCurrencySign = (String) ((TextField) voucherData.getField("localcur.sign")).getValue();
            CollectionField entries = (CollectionField) voucherData.getCollectionField("entries");
            List<DataRowSet> valueList = (List<DataRowSet>) entries.getValue();
            // Assist group ids must be attached before summing, because sum type 2 keys on
            // "assgrp.id".
            valueList = addCustomColumns(valueList, new QFilter("id", "=", voucherId));
            // These are the merged rows, or the original rows when no sum type is set; the steps
            // below change them in place.
            List<DataRowSet> summed = sumDataByConfig(valueList, printConfig.getSumfilter());
            int seq = 1;
            Iterator<DataRowSet> iterator = summed.iterator();
            while (iterator.hasNext()) {
                DataRowSet next = iterator.next();
                int precision = ((IntegerField) next.getField("currency.amtprecision")).getValue();
                String currencyNumber = (String) ((TextField) next.getField("currency.number")).getValue();
                String currencySign = (String) ((TextField) next.getField("currency.sign")).getValue();
                BigDecimal crLoc = ((DecimalField) next.getField("creditlocal")).getValue();
                BigDecimal drLoc = ((DecimalField) next.getField("debitlocal")).getValue();
                BigDecimal crOri = ((DecimalField) next.getField("creditori")).getValue();
                BigDecimal drOri = ((DecimalField) next.getField("debitori")).getValue();
                // With excludezero "1", a row whose local credit and debit are both zero is
                // dropped, whatever its original amounts are; this happens before seq is assigned,
                // so the numbering has no gaps.
                if ("1".equals(printConfig.getExcludezero())
                        && crLoc.compareTo(BigDecimal.ZERO) == 0
                        && drLoc.compareTo(BigDecimal.ZERO) == 0) {
                    iterator.remove();
                    continue;
                }
                // HALF_UP rounding to the currency precision, e.g. 12.345 at precision 2 becomes
                // 12.35 and 12.344 becomes 12.34.
                DecimalField crLocField = new DecimalField(crLoc.setScale(amtprecision, BigDecimal.ROUND_HALF_UP));
                crLocField.setSymbol(localCurrencySign);
                crLocField.setCode(localCurrencyNumber);
                DecimalField drLocField = new DecimalField(drLoc.setScale(amtprecision, BigDecimal.ROUND_HALF_UP));
                drLocField.setSymbol(localCurrencySign);
                drLocField.setCode(localCurrencyNumber);
                DecimalField crOriField = new DecimalField(crOri.setScale(precision, BigDecimal.ROUND_HALF_UP));
                crOriField.setSymbol(currencySign);
                crOriField.setCode(currencyNumber);
                DecimalField drOriField = new DecimalField(drOri.setScale(precision, BigDecimal.ROUND_HALF_UP));
                drOriField.setSymbol(currencySign);
                drOriField.setCode(currencyNumber);
                next.put("creditlocal", crLocField);
                next.put("debitlocal", drLocField);
                next.put("creditori", crOriField);
                next.put("debitori", drOriField);
                // The single original-amount column shows the credit unless it is zero, in which
                // case it shows the debit; e.g. credit 0 and debit 80 gives 80.
                DecimalField oriAmountField = crOri.compareTo(BigDecimal.ZERO) == 0 ? drOriField : crOriField;
                next.put("oriamount", oriAmountField);
                // Numbering starts at 1 and runs over the rows left after summing and zero
                // removal.
                next.put("seq", new IntegerField(seq++));
                if (containAssgrp) {
                    putAssgrpIfExists(next);
                }
            }
            // The merged and filtered list replaces the voucher's entry collection.
            voucherData.put("entries",new CollectionField(summed));
        }
    }

    private List<String> getEntryFields(PrtDataSource dataSource) {
        // Only reached for the "gl_voucher" source, which is cast to MainDataSource here.
        MainDataSource mainDataSource = (MainDataSource) dataSource;
        List<PrtDataSource> childrenDs = mainDataSource.getChildrenDs();
        List<String> entryFields;
        if(CollectionUtils.isNotEmpty(childrenDs)){
            // Query fields of the first child source with duplicates removed through a HashSet, so
            // their order is not kept.
            entryFields = new ArrayList<>(new HashSet<>((mainDataSource.getChildrenDs().get(0).getQueryField())));
        }else{
            entryFields = new ArrayList<>(0);
        }
        log.info("entryFields: {}",entryFields);
        return entryFields;
    }

    private void putAssgrpIfExists(DataRowSet newEntryDataRowSet) {
        // When the "assgrp.assgrp" text is present, the same field object is also stored under
        // "assgrp"; a null value leaves the row unchanged.
        String assgrpValue = (String) ((TextField) newEntryDataRowSet.getField("assgrp.assgrp")).getValue();
        if(assgrpValue == null){
            return;
        }
        newEntryDataRowSet.put("assgrp",newEntryDataRowSet.getField("assgrp.assgrp"));
    }

    private List<DataRowSet> sumDataByConfig(List<DataRowSet> entries, String sumFilter) {
        // A null or empty sum type skips merging and returns the same list.
        if(StringUtils.isNotEmpty(sumFilter)) {
            return sumData(entries, sumFilter);
        }
        else{
            return entries;
        }
    }

    private PrintConfig getPrintConfig() {
        PrintConfig printConfig = new PrintConfig();
        Map<String, String> cusdata;
        String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), CONFIG_CUSTOM);
        try {
            // If the setting parses as a JSON map, both options come from it; if parsing throws,
            // the raw string is taken as the sum type and excludezero stays null, so zero lines
            // are kept.
            cusdata = (Map) SerializationUtils.fromJsonString(settingData, Map.class);
            printConfig.setSumfilter(cusdata.get("sumfilter"));
            printConfig.setExcludezero(cusdata.get("excludezero"));
        } catch (Exception ex) {
            printConfig.setSumfilter(settingData);
        }
        return printConfig;
    }

    private Table<Long, Date, Map<String, Map<Object, DynamicObject>>> cacheAssistIfNecessary(boolean containAssgrp, List<Object> voucherIdList, Map<String, String[]> formId2nameAndNumberProp) {
        // Returns an empty table when the template has no assist group field, so callers need no
        // null check.
        Table<Long, Date, Map<String, Map<Object, DynamicObject>>> valueId2Dyn = HashBasedTable.create();
        if (containAssgrp){
            valueId2Dyn = cacheAssist(voucherIdList, formId2nameAndNumberProp);
        }
        return valueId2Dyn;
    }

    private boolean checkContainAssgrp(List<String> entryFields) {
        // Matches the entry field name exactly; "assgrp.assgrp" alone does not count.
        return entryFields.contains("assgrp");
    }

    /**
     * Merges rows that share a key, keeping first-seen order: the first row of each key stays, and
     * later rows add their original and local amounts and quantity into it. E.g. two rows with the
     * same account, currency, unit and direction, with creditori 100 and 50, leave one row with
     * creditori 150.
     */
    private List<DataRowSet> sumData(List<DataRowSet> values, String sumType) {
        String key = "";
        Map<String, DataRowSet> map = new LinkedHashMap();
        for (DataRowSet row : values) {
            switch (sumType) {
                case "1":
                    key = getSumKey(row, "account.id", "currency.id", "measureunit.id", "entrydc");
                    break;
                case "2":
                    key = getSumKey(row, "account.id", "assgrp.id", "currency.id", "measureunit.id", "entrydc");
                    break;
                case "3":
                    key = getSumKey(row, "account.id", "maincfitem.id", "currency.id", "measureunit.id", "entrydc");
                    break;
                // Any other sum type never assigns key, so every row keeps the starting key and
                // all rows merge into the first.
                default:
            }
            if (map.containsKey(key)) {
                DataRowSet newRow = (DataRowSet) map.get(key);
                // New DecimalField objects hold the sums, so the fields of the row being added are
                // not altered.
                newRow.put("creditori", new DecimalField(((DecimalField) row.getField("creditori")).getValue().add(((DecimalField) newRow.getField("creditori")).getValue())));
                newRow.put("debitori", new DecimalField(((DecimalField) row.getField("debitori")).getValue().add(((DecimalField) newRow.getField("debitori")).getValue())));
                newRow.put("creditlocal", new DecimalField(((DecimalField) row.getField("creditlocal")).getValue().add(((DecimalField) newRow.getField("creditlocal")).getValue())));
                newRow.put("debitlocal", new DecimalField(((DecimalField) row.getField("debitlocal")).getValue().add(((DecimalField) newRow.getField("debitlocal")).getValue())));
                newRow.put("quantity", new DecimalField(sumQty(newRow, row)));
                map.put(key, newRow);
            } else {
                // On the kept row, grouping fields that are not part of the key are cleared, since
                // the merged rows may differ in them; type 2 keeps both fields.
                if (sumType.equals("1")) {
                    row.put("assgrp", null);
                    row.put("maincfitem", null);
                } else if (sumType.equals("3")) {
                    row.put("assgrp", null);
                }
                map.put(key, row);
            }
        }
        return new ArrayList(map.values());
    }

    private List<DataRowSet> addCustomColumns(List<DataRowSet> valueList, QFilter vchId) {
        // A single query fetches the entry id and assist group id of every entry of this voucher.
        DynamicObjectCollection entryCollection = QueryServiceHelper.query("gl_voucher", String.join(",", "entries.assgrp", "entries.id"), vchId.toArray());
        // Collectors.toMap throws IllegalStateException if an entry id occurs twice.
        Map<Long,Long> entryIdToAssgrp = entryCollection.stream().collect(Collectors.toMap(entry -> entry.getLong("entries.id"), entry -> entry.getLong("entries.assgrp")));
        // peek sets "assgrp.id" on each existing row in place; the returned list holds the same
        // row objects.
        return valueList.stream().peek(entry -> {
            ((LongField) entry.getField("id")).getValue();
            entry.put("assgrp.id", new LongField(entryIdToAssgrp.get((((LongField) entry.getField("id")).getValue()))));
        }).collect(Collectors.toList());
    }

    private String getSumKey(DataRowSet row, String... fieldKeys) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String fieldKey : fieldKeys) {
            // Joins the field values with "-", with a null value written as "null"; e.g. account
            // 1001, currency 1, no unit and direction "1" give "1001-1-null-1".
            stringBuilder.append(row.getField(fieldKey).getValue()).append("-");
        }
        // Drops the trailing "-"; every caller passes at least one key, and with none this
        // substring would throw.
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Null-tolerant addition: when one side is null the other is returned, and when both are null
     * the result is null.
     */
    private BigDecimal sumQty(DataRowSet e1, DataRowSet e2) {
        BigDecimal qty1 = PrintUtil.safeGetDecimalFieldValue(e1.getField("quantity"));
        BigDecimal qty2 = PrintUtil.safeGetDecimalFieldValue(e2.getField("quantity"));
        if (qty1 == null) {
            return qty2;
        } else {
            return qty2 == null ? qty1 : qty1.add(qty2);
        }
    }

    private Map<String, String[]> getCachedFormDisplayPropMap() {
        // Each getter below creates its cache on first use through the ThreadCache supplier; later
        // calls on the same thread cache share that object.
        return (Map<String, String[]>) ThreadCache.get(FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY, () -> new HashMap<>(16));
    }

    private Table<Long, Date, Map<String, Set<Object>>> getCachedFormIdValuesMap() {
        return (Table<Long, Date, Map<String, Set<Object>>>) ThreadCache.get("formId2valueIds", () -> HashBasedTable.create());
    }

    private List<Object> getCachedPkIds(){
        return (List<Object>) ThreadCache.get("voucher_print_pkids", () -> new ArrayList<>(10));
    }

    private Table<Long, Date, Map<String, Map<Object, DynamicObject>>> getCachedValueIdDynMap() {
        return (Table<Long, Date, Map<String, Map<Object, DynamicObject>>>) ThreadCache.get(VALUEID_2_DYN_CACHEKEY, ()-> HashBasedTable.create());
    }

    private Map<String, String> getCachedFlexFieldFormIdMap() {
       return (Map<String, String>) ThreadCache.get("flexField2FormId", () -> new HashMap<>(16));
    }

    private Table<Long, Date, Map<String, Map<Object, DynamicObject>>> cacheAssist(List<Object> pkIds, Map<String, String[]> cachedFormDisplayPropMap) {
        List<Object> cachedPkIds = getCachedPkIds();
        List<Object> batchPkIds = new ArrayList<>(pkIds);
        // Only vouchers not yet seen in this thread are queried, and they are recorded as seen
        // before the query runs.
        batchPkIds.removeAll(cachedPkIds);
        cachedPkIds.addAll(batchPkIds);
        Table<Long, Date, Map<String, Map<Object, DynamicObject>>> cachedValueIdDynMap = getCachedValueIdDynMap();
        // Nothing new to load, so the table cached by earlier calls is returned as it is.
        if(batchPkIds.isEmpty()){
            return cachedValueIdDynMap;
        }
        // E.g. size 3 gives "... v.fid in (?,?,?) group by a.forgid,a.fbookeddate,v.fassgrpid",
        // i.e. one row per distinct organisation, booking date and assist group.
        String sql = getSql(batchPkIds.size(), ASSGRP_ID_SQL, "a.forgid,a.fbookeddate,v.fassgrpid");
        Object[] params = batchPkIds.toArray();

        Table<Long,Date,Set<Long>> orgBookedDateAssGrpIdTable = HashBasedTable.create();
        Set<Long> allAssgrpIdSet = new HashSet<>(64);
        try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql, params)) {
            for (Row row : rows) {
                Date bookeddate = row.getDate("bookeddate");
                Long orgId = row.getLong("orgid");
                Long assgrpId = row.getLong("assgrpid");
                // Groups assist group ids by organisation and booking date, and also collects
                // every id for one combined gl_assist query.
                Set<Long> assgrpIds = orgBookedDateAssGrpIdTable.get(orgId,bookeddate);
                if(CollectionUtils.isNotEmpty(assgrpIds)){
                    assgrpIds.add(assgrpId);
                }else{
                    assgrpIds = new HashSet<>(64);
                    assgrpIds.add(assgrpId);
                    orgBookedDateAssGrpIdTable.put(orgId,bookeddate,assgrpIds);
                }
                allAssgrpIdSet.add(assgrpId);
            }
        }

        if (orgBookedDateAssGrpIdTable.isEmpty()) {
            return cachedValueIdDynMap;
        }

        Map<Long,String> assgrpIdValueMap = new HashMap<>(64);
        // Loads the assvals string of every collected assist group id in a single query.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_assist","id,assvals",new QFilter[]{new QFilter("id","in",allAssgrpIdSet)},null)){
            for(Row row : rows){
                assgrpIdValueMap.put(row.getLong("id"),row.getString("assvals"));
            }
        }

        Table<Long,Date,Set<String>> orgBookedDateAssGrpValTable = HashBasedTable.create();
        orgBookedDateAssGrpIdTable.rowKeySet().stream().forEach(x->{
            Map<Date, Set<Long>> bookedDateAssGrpId = orgBookedDateAssGrpIdTable.row(x);
            bookedDateAssGrpId.entrySet().stream().forEach(entry->{
                // Ids with no gl_assist row give null and are filtered out.
                Set<String> valSet = entry.getValue().stream().map(id->assgrpIdValueMap.get(id)).filter(y->!Objects.isNull(y)).collect(Collectors.toSet());
                orgBookedDateAssGrpValTable.put(x,entry.getKey(),valSet);
            });
        });

        Table<Long, Date, Map<String, Set<Object>>> cachedFormIdValuesMap = getCachedFormIdValuesMap();
        // The loop below reads the form-id-to-values table and the display property map that are
        // passed to this call.
        GLUtil.batchDealAssgrp(orgBookedDateAssGrpValTable,getCachedFlexFieldFormIdMap(),cachedFormDisplayPropMap,cachedFormIdValuesMap);

        // For each organisation and booking date, the value ids of each form are loaded with their
        // id and one or two display properties.
        cachedFormIdValuesMap.rowKeySet().stream().forEach(x->{
            Map<Date, Map<String, Set<Object>>> cachedFormIdValues = cachedFormIdValuesMap.row(x);
            cachedFormIdValues.entrySet().stream().forEach(entry->{
                Map<String,Map<Object, DynamicObject>> cachedValueIdDyn = new HashMap<>(64);
                for (Map.Entry<String, Set<Object>> assistValueEntry : entry.getValue().entrySet()) {
                    String key = assistValueEntry.getKey();
                    String[] fields = cachedFormDisplayPropMap.get(key);
                    // When both display properties are the same, it is selected only once; the map
                    // entry must hold at least two elements.
                    String select = StringUtils.equals(fields[0], fields[1]) ? "id," + fields[0] : "id," + fields[0] + "," + fields[1];
                    QFilter idFilter = new QFilter("id", "in", assistValueEntry.getValue());
                    DynamicObjectCollection assists;

                    // Assistant data detail is queried directly; other forms are resolved as base
                    // data for this organisation and booking date.
                    if (Objects.equals("bos_assistantdata_detail", key)) {
                        assists = QueryServiceHelper.query(key, select, idFilter.toArray());
                    } else {
                        assists = BaseDataServiceHelper.queryBaseDataByDate(key, x, idFilter, select, entry.getKey());
                    }
                    Map<Object, DynamicObject> idDynMap = cachedValueIdDyn.computeIfAbsent(key,k -> new HashMap<>(assists.size()));
                    for (DynamicObject assist : assists) {
                        idDynMap.put(assist.get("id"), assist);
                    }
                }
                // Replaces any map stored earlier for the same organisation and date.
                cachedValueIdDynMap.put(x,entry.getKey(),cachedValueIdDyn);
            });
        });

        return cachedValueIdDynMap;
    }

    /**
     * The prefix already holds the first "?", so size minus one ",?" are appended before ")"; size
     * must be at least 1, which cacheAssist ensures by returning early on an empty batch.
     */
    private String getSql(int size, String sql, String groupBy) {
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

    /**
     * User print options: sumfilter "1", "2" or "3" selects the sumData key, and excludezero "1"
     * drops rows whose local amounts are all zero.
     */
    private static class PrintConfig {
        private String sumfilter;
        private String excludezero;

        public String getSumfilter() {
            return sumfilter;
        }

        public void setSumfilter(String sumfilter) {
            this.sumfilter = sumfilter;
        }

        public String getExcludezero() {
            return excludezero;
        }

        public void setExcludezero(String excludezero) {
            this.excludezero = excludezero;
        }
    }
}
