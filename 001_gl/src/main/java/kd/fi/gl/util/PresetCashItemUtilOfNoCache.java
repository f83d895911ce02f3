/*
 * Finds, for each parameter in a batch (account long number, item type, debit/credit direction,
 * assist group id), the leaf cash-flow item id chosen by preset rules, and queries the database on
 * every call. getUsedPresetIds selects the preset records that apply to an org: it walks the org's
 * superior chain from getAllSuperiorOrgIds and the cash-flow items from getLeafNodes, and keeps
 * the lowest org's preset for each item long number. batchGetCashFlowItemIds loads those presets
 * through getPresetCashFlowItemDataMap, grouped by account first segment, type and direction. It
 * scores each candidate row's assist values against the parameter's assist values, then turns the
 * winning cash-flow long number into an item id. Nothing is shared between calls apart from the
 * constants and the logger.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowDataRow;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PresetCashItemUtilOfNoCache {
    public static final String CREATEORG = "createorg";
    /**
     * Sentinel node id: getLeafNodes compares against the same literal and, when given it, applies
     * no long-number prefix, so the whole item tree is searched.
     */
    public static final String ROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    public static final String CASHFLOWITEM_ENTITY = "gl_cashflowitem";
    public static final String ID = "id";
    public static final String LONGNUMBER = "longnumber";
    /**
     * Item type codes, equal to the "1" and "3" keys under which getPresetCashFlowItemDataMap
     * files rows; a parameter's item type must be one of them for the lookup below to find a list.
     */
    public static final String MASTER_ITEM = "1";
    public static final String SUPPLEMENTARY_ITEM = "3";
    public static final String ISLEAF = "isleaf";

    private static final Log logger = LogFactory.getLog(PresetCashItemUtilOfNoCache.class);

    @Deprecated
    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> paramList, long orgId, long accttabId) {
        // Limits the final id lookup to cash-flow items visible to orgId.
        QFilter qids = getFilter(orgId);
        List<String> flexFields = getAllAssistFlexField();
        Map<String, Map<String, Map<String, List<PresetCashFlowDataRow>>>> dataMap = getPresetCashFlowItemDataMap(orgId, accttabId, flexFields);
        logger.info("[T_preset]AcctCashFlowItemMap, orgId:{}, accttabId:{}, dataMap.size:{}, dataMap:{}", orgId, accttabId, dataMap.size(), dataMap);
        Map<Object, DynamicObject> acctAssgrpMap = getAssgrpObj(paramList);
        Map<PresetCashFlowItemParam, Long> resultMap = new HashMap<>();
        Map<PresetCashFlowItemParam, String> resultLongNumberMap = new HashMap<>();
        for (PresetCashFlowItemParam param : paramList) {
            String acctLongNumber = param.getAcctLongnumber();
            // The first "_" segment is the grouping key, e.g. "1001_02_03" gives "1001".
            String firstNumber = acctLongNumber.split("_")[0];
            Map<String, Map<String, List<PresetCashFlowDataRow>>> acctNumberMap = dataMap.get(firstNumber);
            if (acctNumberMap == null) {
                continue;
            }
            // Only "1"/"3" types and "1"/"-1" directions exist as keys, because
            // getPresetCashFlowItemDataMap creates exactly those four lists per segment.
            List<PresetCashFlowDataRow> list = acctNumberMap.get(param.getItemType()).get(param.getDc());
            // 如果没指定有效辅助核算，直接返回底层现金流量项目
            DynamicObject assgrpObj = acctAssgrpMap.get(param.getAssgrp());
            // A zero, missing or unknown assist group leaves an empty JSON, so any row that
            // requires a flex value cannot match.
            JSONObject assgrpJson = assgrpObj == null ? new JSONObject() : JSONObject.parseObject(assgrpObj.getString("assvals"));
            int maxCount = 0;
            String groupLongnumber = "";
            // 空的辅助包含了所有辅助，如果没能匹配到更合适的辅助，就返回空的辅助对应的group的cfLongNumber
            String zeroLongnumber = "";
            for (PresetCashFlowDataRow row : list) {
                String curnumber = row.getAcctLongNumber();
                int count = 0;
                boolean flag = true;
                // A plain string prefix test: row account "1001" covers parameter "1001_02", and
                // so does a row with the full "1001_02".
                if (acctLongNumber.startsWith(curnumber)) {
                    for (String flexField : flexFields) {
                        Object flexVal = row.getAssgrp().get(flexField);
                        // Only a non-zero Long or a non-empty String in the row counts as a
                        // constraint; other values are ignored and neither help nor hurt the row.
                        if (flexVal instanceof Long && (Long) flexVal != 0 || (flexVal instanceof String && !"".equals(flexVal))) {
                            if (flexVal.equals(assgrpJson.get(flexField))) {
                                ++count;
                            } else {
                                // One mismatching constraint disqualifies the row, but the
                                // remaining fields are still walked.
                                flag = false;
                            }
                        }
                    }
                    if (0 == row.getAssgrp().size()) {
                        // A row with no assist values is the catch-all fallback; if several exist,
                        // the last one in list order wins.
                        zeroLongnumber = row.getCfLongNumber();
                    }
                    // Strictly greater, and maxCount starts at 0, so only rows with at least one
                    // matching value can win here, and ties keep the earlier row. Example: row A
                    // matches 2 fields, row B matches 1 → A; a row matching 3 but mismatching 1 is
                    // skipped.
                    if (count > maxCount && flag) {
                        maxCount = count;
                        groupLongnumber = row.getCfLongNumber();
                    }
                }
                // Runs after every row, so the result falls back to the catch-all only while no
                // scored row has won; each put overwrites this parameter's earlier entry.
                groupLongnumber = groupLongnumber.isEmpty() ? zeroLongnumber : groupLongnumber;
                if (!groupLongnumber.isEmpty()) {
                    resultLongNumberMap.put(param, groupLongnumber);
                }
            }
        }
        // Resolves the chosen long numbers to ids, keeping only leaf items visible to the org; a
        // chosen number that is not a visible leaf gets no id.
        Map<Object, DynamicObject> realIds = BusinessDataServiceHelper.loadFromCache(CASHFLOWITEM_ENTITY,
                "id,longnumber",
                new QFilter[]{qids, new QFilter(LONGNUMBER, "in", resultLongNumberMap.values()), new QFilter(ISLEAF, "=", "1")}, null);
        if (CollectionUtils.isEmpty(realIds)) {
            return resultMap;
        }
        Map<String, Long> longNumberIdMap = new HashMap<>(realIds.size());
        for (Map.Entry<Object, DynamicObject> realIdsEntry : realIds.entrySet()) {
            String realIdLongnumber = realIdsEntry.getValue().getString(LONGNUMBER);
            // Keys are cast to Long; if two loaded items share a long number, the later entry
            // overwrites the earlier one.
            longNumberIdMap.put(realIdLongnumber, (Long) realIdsEntry.getKey());
        }
        logger.info("[T_preset]AcctCashFlowItemMap, longNumberIdMap:{}, resultLongNumberMap.values:{}", longNumberIdMap, resultLongNumberMap.values());
        for (PresetCashFlowItemParam param : paramList) {
            String longNumber = resultLongNumberMap.get(param);
            if (!StringUtils.isEmpty(longNumber)) {
                // The value is null when the chosen long number had no matching visible leaf item.
                resultMap.put(param, longNumberIdMap.get(longNumber));
            }
        }
        return resultMap;
    }

    /**
     * Collects the flex field names of assist types with flexid 2; these names are the keys looked
     * up in both the preset assist maps and the gl_assist assvals JSON.
     */
    private static List<String> getAllAssistFlexField() {
        List<String> flexFields = new ArrayList<>(10);
        QFilter flexIdFilter = new QFilter("flexid", "=", 2L);
        Map<Object, DynamicObject> asstactTypes = BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
                "id,flexfield",
                flexIdFilter.toArray());
        for (DynamicObject asstactType : asstactTypes.values()) {
            flexFields.add(asstactType.getString("flexfield"));
        }
        return flexFields;
    }

    private static Map<Object, DynamicObject> getAssgrpObj(List<PresetCashFlowItemParam> paramList) {
        Set<Long> acctAssgrpIdSet = new HashSet<>();
        for (PresetCashFlowItemParam param : paramList) {
            long paramAssgrp = param.getAssgrp();
            // Zero means the parameter has no assist group, so it is not queried.
            if (paramAssgrp != 0) {
                acctAssgrpIdSet.add(paramAssgrp);
            }
        }
        Map<Object, DynamicObject> acctAssgrpMap = BusinessDataServiceHelper.loadFromCache("gl_assist", "id,assvals",
                new QFilter(ID, "in", acctAssgrpIdSet).toArray());
        return acctAssgrpMap;
    }

    /**
     * Builds segment → type → direction → rows, and the rows' order inside each list becomes the
     * tie-break order used by batchGetCashFlowItemIds.
     */
    private static Map<String, Map<String, Map<String, List<PresetCashFlowDataRow>>>> getPresetCashFlowItemDataMap(long orgId,
                                                                                                                  long accttabId, List<String> flexFields) {
        // 现金流量预置数据查询，按科目首段、类型、方向分组
        List<Object> presetItemIds = getPresetIds(orgId, accttabId);
        Map<String, Map<String, Map<String, List<PresetCashFlowDataRow>>>> dataMap = new HashMap<>();
        String acctNumField = "acctlongnumber";
        QFilter qisleaf = new QFilter("group.isleaf", "=", true);
        String select ="createorg,group,group.type type,group.isleaf,group.longnumber cflongnumber,entryentity.account.longnumber acctlongnumber,entryentity.dc dc,entryentity.assgrp.value assgrp";
        DataSet preSetData = QueryServiceHelper.queryDataSet("fi.gl.PresetCashflowItemUtil",
                "gl_presetcashflowitem", select,
                new QFilter[]{new QFilter("id", "in", presetItemIds), qisleaf}, "entryentity.account.longnumber");
        String cfMainType = "1";
        String supMainType = "3";
        String debit = "1";
        String credit = "-1";
        try (DataSet dataSet = preSetData) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String acctLongNumber = row.getString(acctNumField);
                // Rows without an account line cannot be keyed and are skipped.
                if (acctLongNumber == null) {
                    continue;
                }
                PresetCashFlowDataRow dataRow = new PresetCashFlowDataRow(row.getString("type"),
                        row.getString("cflongnumber"), row.getString("acctlongnumber"), row.getString("dc"));
                String assgrpVal = row.getString("assgrp");
                if (StringUtils.isNotEmpty(assgrpVal)) {
                    // The preset's assist value is stored as a JSON object of flex field → value
                    // and is copied into the row's assist map.
                    Map<String, Object> assgrpMap = SerializationUtils.fromJsonString(assgrpVal, Map.class);
                    dataRow.getAssgrp().putAll(assgrpMap);
                }
                String firstNumber = acctLongNumber.split("_")[0];
                Map<String, Map<String, List<PresetCashFlowDataRow>>> mainSupMap = dataMap.get(firstNumber);
                // The first row of a segment creates all four type/direction lists, so later
                // lookups on valid keys never see null.
                if (mainSupMap == null) {
                    mainSupMap = new HashMap<>(16);
                    dataMap.put(firstNumber, mainSupMap);
                    mainSupMap.put(cfMainType, new HashMap<>(10));
                    mainSupMap.get(cfMainType).put(debit, new ArrayList<>(10));
                    mainSupMap.get(cfMainType).put(credit, new ArrayList<>(10));
                    mainSupMap.put(supMainType, new HashMap<>(10));
                    mainSupMap.get(supMainType).put(debit, new ArrayList<>(10));
                    mainSupMap.get(supMainType).put(credit, new ArrayList<>(10));
                }
                mainSupMap.get(dataRow.getCfType()).get(dataRow.getDc()).add(dataRow);
            }
        }
        return dataMap;
    }

    private static QFilter getFilter(long orgId) {
        // Base-data visibility filter for cash-flow items as seen from orgId.
        return BaseDataServiceHelper.getBaseDataFilter(CASHFLOWITEM_ENTITY, orgId);
    }

    private static List<Object> getPresetIds(long orgId, long accttableId) {
        List<Object> presetItemIds = getUsedPresetIds(orgId, accttableId);
        return presetItemIds;
    }

    public static List<Object> getUsedPresetIds(Object curOrg, Object accounttableId) {
        // Same as the three-argument form with no cash-flow long-number restriction.
        return getUsedPresetIds(curOrg, accounttableId, null);
    }

    /**
     * A null groupLongNumber leaves groupLongNumberFilter null in the filter array, so no
     * long-number condition is intended.
     */
    public static List<Object> getUsedPresetIds(Object curOrg, Object accounttableId, String groupLongNumber) {
        QFilter groupLongNumberFilter = null;
        if (groupLongNumber != null) {
            groupLongNumberFilter = new QFilter("group.longnumber", "=", groupLongNumber);
        }
        List<Object> ids = new ArrayList();
        // Superior orgs ordered top level first, followed by curOrg itself.
        List<Long> porgids = getAllSuperiorOrgIds(curOrg, true);
        Map<Long, List<Map<String, Object>>> info = new HashMap();
        // The root key makes getLeafNodes return every cash-flow item usable by the org chain,
        // with no subtree limit.
        List<Object> itemids = getLeafNodes("8609760E-EF83-4775-A9FF-CCDEC7C0B689", porgids, curOrg);
        if (!itemids.isEmpty()) {
            QFilter qorg = new QFilter("createorg", "in", porgids);
            QFilter qtable = new QFilter("accounttable", "=", accounttableId);
            QFilter qids = new QFilter("group", "in", itemids);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi.gl.PersetAccountList", "gl_presetcashflowitem",
                    "id,createorg,group.longnumber,group.id", new QFilter[]{qorg, qtable, qids, groupLongNumberFilter},
                    null);) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long id = row.getLong("id");
                    long orgId = row.getLong("createorg");
                    String longnumber = row.getString("group.longnumber");
                    long groupId = row.getLong("group.id");
                    // Groups preset rows by their creating org, so the precedence pass below can
                    // walk the chain in order.
                    List<Map<String, Object>> curOrgItemInfoList = info.get(orgId);
                    if (curOrgItemInfoList == null) {
                        curOrgItemInfoList = new ArrayList();
                    }
                    Map<String, Object> m = new HashMap();
                    m.put("id", id);
                    m.put("longnumber", longnumber);
                    m.put("groupId", groupId);
                    curOrgItemInfoList.add(m);
                    info.put(orgId, curOrgItemInfoList);
                    ids.add(id);
                }
            }
        }
        Set<String> usedNumber = new HashSet();
        List<Object> removeIds = new ArrayList();
        // Walks from curOrg up toward the top, so the first org seen for a long number keeps its
        // preset. Example: chain [top, mid, cur], where cur and top both preset "01.02" → cur's id
        // stays and top's id is removed; a second row with the same number in one org is removed
        // too.
        for (int i = porgids.size() - 1; i >= 0; --i) {
            Long orgid = porgids.get(i);
            List<Map<String, Object>> curOrgItemInfoList = info.get(orgid);
            if (curOrgItemInfoList != null) {
                for (Map<String, Object> map : curOrgItemInfoList) {
                    String longnumber = String.valueOf(map.get("longnumber"));
                    if (usedNumber.contains(longnumber)) {
                        long id = (Long) map.get("id");
                        removeIds.add(id);
                    } else {
                        usedNumber.add(longnumber);
                    }
                }
            }
        }
        // Collected ids and removeIds both hold boxed Long values, so equals-based removal matches
        // them.
        ids.removeAll(removeIds);
        return ids;
    }

    public static List<Long> getAllSuperiorOrgIds(Object useorgId, boolean isIncludeCurOrg) {
        // Accepts any object whose string form is a decimal long, such as a Long or a numeric
        // String.
        long orgid = Long.parseLong(String.valueOf(useorgId));
        List<Long> ids = getAllSuperiorOrgIdsOrderByLevel(orgid);
        if (isIncludeCurOrg) {
            // Appended at the end, so the list runs from the top level down to the current org.
            if (!ids.contains(orgid)) {
                ids.add(orgid);
            }
        } else if (ids.contains(orgid)) {
            // Removes every occurrence of the org id.
            ids.removeIf((id) -> {
                return id == orgid;
            });
        }

        return ids;
    }

    private static List<Long> getAllSuperiorOrgIdsOrderByLevel(long orgid) {
        List<Long> ids = new ArrayList();
        // Org id 0 has no superiors.
        if (orgid == 0L) {
            return ids;
        } else {
            String longNumber = null;
            QFilter f2 = new QFilter("view.number", "=", "10");
            QFilter f3 = new QFilter("org", "=", orgid);
            List<QFilter> list = new ArrayList();
            list.add(f2);
            list.add(f3);
            try (DataSet ds = QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName(), "bos_org_structure", "longnumber", (QFilter[]) list.toArray(new QFilter[0]), null);) {
                // Only the first structure row's long number is used.
                if (ds.hasNext()) {
                    Row row = ds.next();
                    longNumber = row.getString("longnumber");
                }
            }
            // Drops the last "!" segment and keeps the ancestors: "A!B!C" gives numbers ["A","B"],
            // so the result excludes the org itself and is ordered by level.
            if (longNumber != null && !StringUtils.isBlank(longNumber) && longNumber.indexOf("!") != 0) {
                String parentLongNumber = StringUtils.substringBeforeLast(longNumber, "!");
                String[] numbers = parentLongNumber.split("!");
                QFilter numberFilter = new QFilter("org.number", "in", numbers);
                try (DataSet ds1 = QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName(), "bos_org_structure", "org", new QFilter[]{f2, numberFilter}, "level");) {
                    while (ds1.hasNext()) {
                        Row row = ds1.next();
                        ids.add(row.getLong("org"));
                    }
                }
                return ids;
            } else {
                return ids;
            }
        }
    }

    /**
     * 获取节点下末级现金流量项ids
     */
    public static List<Object> getLeafNodes(Object curNodeid, List<Long> porgids, Object curOrg) {
        // Returns ids of items under curNodeid (or the whole tree for the root key) that are
        // created in the org chain or have control strategy "5", and whose long number is also
        // visible to curOrg through the base-data filter.
        List<Object> ids = new ArrayList();
        QFilter qlongnumber = null;
        QFilter qorg = (new QFilter(CREATEORG, "in", porgids)).or(new QFilter("ctrlstrategy", "=", "5"));
        if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(curNodeid)) {
            DynamicObject item = QueryServiceHelper.queryOne(CASHFLOWITEM_ENTITY, LONGNUMBER, (new QFilter(ID, "=", GLUtil.transferStr2Long(curNodeid))).toArray());
            if (item != null) {
                // The trailing "%" makes this a prefix match, selecting the node and all its
                // descendants.
                qlongnumber = new QFilter(LONGNUMBER, "like", item.getString(LONGNUMBER) + "%");
            }
        }
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter(CASHFLOWITEM_ENTITY, Long.parseLong(String.valueOf(curOrg)));
        Set<String> usefulNumber = new HashSet<>();
        // First pass: long numbers of every item visible to curOrg.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi.gl.PersetAccountList", CASHFLOWITEM_ENTITY, LONGNUMBER, new QFilter[]{qids}, null);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String longnumber = row.getString(LONGNUMBER);
                usefulNumber.add(longnumber);
            }
        }
        // Second pass keeps only ids whose long number appeared in the visible set.
        QFilter quseLongnumber = new QFilter(LONGNUMBER, "in", usefulNumber);
        QFilter[] filters = new QFilter[]{qorg, qlongnumber, quseLongnumber};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi.gl.PersetAccountList", CASHFLOWITEM_ENTITY, ID, filters, null);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                ids.add(id);
            }
        }
        return ids;
    }
}
