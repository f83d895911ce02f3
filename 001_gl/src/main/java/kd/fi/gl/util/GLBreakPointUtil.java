/*
 * Checks voucher numbers for one org, book type and period against a voucher code rule and finds
 * gaps in the serial part. getCodeRuleEntry turns the rule into entry maps and caches them in
 * RULES by rule id. resetBreakNumber and checkConsistent read that cache, so a rule must pass
 * through getCodeRuleEntry first. checkConsistent groups vouchers by the rule's sort items and
 * builds a template number per group. It reads each matching voucher's serial and reports each
 * missing serial below a group's highest as a rebuilt number. Other helpers query vouchers with
 * the shared org, book type and period filter, group them, and save renumbered vouchers with their
 * log records.
 */
package kd.fi.gl.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭证断号：按凭证编码规则（固定文本、日期、字段、流水号）还原凭证号模板，按流水分组（规则中的排序项）
 * 找出一个期间内缺失的流水号，以及手工调整凭证号的查询和保存。
 * 编码规则分录以 Map 表示：attributetype、valueatribute、format、length、issortitem、splitsign、initial。
 */
public class GLBreakPointUtil {
    private static final String VOUCHER = "gl_voucher";
    /**
     * This order must match the values array built in getCodeRuleEntry, and it supplies the keys
     * of every entry map.
     */
    private static final String[] KEYS = {"attributetype", "valueatribute", "format", "length", "issortitem", "splitsign", "initial"};
    /** 编码规则id -> 规则分录 */
    private static final Map<String, List<HashMap<String, String>>> RULES = new java.util.concurrent.ConcurrentHashMap<>();

    private GLBreakPointUtil() {
    }

    /** 编码规则的分录（每项一个数据包）；没有编码规则时为空 */
    public static DynamicObjectCollection getCodeRuleEntry(CodeRuleInfo codeRule) {
        DynamicObjectType type = new DynamicObjectType("bos_coderule_entry");
        DynamicObjectCollection entries = new DynamicObjectCollection(type, null);
        // A missing rule yields an empty collection and leaves RULES unchanged.
        if (codeRule == null || codeRule.getRuleEntry() == null) {
            return entries;
        }
        for (CodeRuleEntryInfo info : codeRule.getRuleEntry()) {
            DynamicObject entry = new DynamicObject(type);
            Object[] values = {info.getAttributeType(), info.getValueAtribute(), info.getFormat(), info.getLength(),
                    info.getIsSortItem(), info.getSplitSign(), info.getInitial()};
            for (int i = 0; i < KEYS.length; i++) {
                entry.set(KEYS[i], values[i]);
            }
            entries.add(entry);
        }
        RULES.put(codeRule.getId(), getAttributeFromCodeRuleEntry(entries));
        return entries;
    }

    public static List<HashMap<String, String>> getAttributeFromCodeRuleEntry(DynamicObjectCollection ruleEntry) {
        List<HashMap<String, String>> result = new ArrayList<>(ruleEntry.size());
        for (DynamicObject entry : ruleEntry) {
            HashMap<String, String> map = new HashMap<>(KEYS.length);
            for (String key : KEYS) {
                Object value = entry.get(key);
                // Values are kept as text, so later code reads length with Integer.parseInt and
                // issortitem with Boolean.parseBoolean.
                map.put(key, value == null ? null : value.toString());
            }
            result.add(map);
        }
        return result;
    }

    /**
     * 流水分组项：规则中标为排序项的字段项；includeDate 时也含日期项（取年度、期间等最终值）
     */
    public static List<Map<String, String>> getIssortitemFields(List<HashMap<String, String>> attributes, boolean includeDate) {
        // && binds before ||, so a sort item qualifies when it is a field item, or a date item
        // when includeDate is true.
        return attributes.stream().filter(a -> Boolean.parseBoolean(a.get("issortitem"))
                && (is(a, CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD) || includeDate && is(a, CodeRuleEntryTypeEnum.TYPE_DATE_FIELD)))
                .collect(Collectors.toList());
    }

    /** 凭证在各分组项上的取值 */
    public static Map<String, Object> getVoucherInfo(DynamicObject voucher, List<Map<String, String>> fields) {
        Map<String, Object> info = new HashMap<>(fields.size());
        for (Map<String, String> field : fields) {
            info.put(field.get("valueatribute"), voucher.get(field.get("valueatribute")));
        }
        return info;
    }

    /** 一个分组项的文本：日期按格式，基础资料取编码 */
    public static String getOneSortItemString(Map<String, String> field, Map<String, Object> voucherInfo) {
        return text(field, voucherInfo.get(field.get("valueatribute")));
    }

    /**
     * 按编码规则和凭证取值生成凭证号，流水号取 serial
     *
     * @return resetNumber 凭证号，indexOfSerial 流水号起始位置，lengthOfSerial 流水号长度
     */
    public static Map<String, String> resetBreakNumber(String ruleId, String serial, Map<String, Object> voucherInfo) {
        StringBuilder number = new StringBuilder();
        int index = 0;
        int length = 0;
        // An uncached rule id gives an empty number with serial index 0 and length 0.
        for (HashMap<String, String> a : RULES.getOrDefault(ruleId, new ArrayList<>())) {
            String part;
            if (is(a, CodeRuleEntryTypeEnum.TYPE_SEQ)) {
                length = Integer.parseInt(a.get("length"));
                // The serial starts where the number currently ends. If the rule has several
                // sequence entries, the last one sets index and length.
                index = number.length();
                // Example: serial "7" with length 4 becomes "0007"; a longer serial is kept whole.
                part = pad(serial, length);
            } else if (is(a, CodeRuleEntryTypeEnum.TYPE_FIX_TEXT)) {
                part = a.get("format") == null ? "" : a.get("format");
            } else if (is(a, CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD)) {
                // System-time entries use the current date at the time of the call.
                part = text(a, new Date());
            } else {
                part = text(a, voucherInfo.get(a.get("valueatribute")));
            }
            // The split sign is appended after every part, including the last.
            number.append(part).append(a.get("splitsign") == null ? "" : a.get("splitsign"));
        }
        Map<String, String> result = new HashMap<>(4);
        result.put("resetNumber", number.toString());
        // Example: fixed text "JZ" with sign "-", then a 4-digit sequence and serial "1", gives
        // "JZ-0001" with index 3 and length 4.
        result.put("indexOfSerial", String.valueOf(index));
        result.put("lengthOfSerial", String.valueOf(length));
        return result;
    }

    /** 凭证号与模板除流水号外相同，流水号位置为数字 */
    public static boolean isMatchCodeRule(String number, String template, int indexOfSerial, int lengthOfSerial) {
        // Length 0 means the rule had no sequence entry, so no number matches.
        if (number == null || number.length() != template.length() || lengthOfSerial <= 0) {
            return false;
        }
        int end = indexOfSerial + lengthOfSerial;
        // Example: template "JZ-0001", index 3, length 4: "JZ-0042" matches, and "JZ-42AB" fails
        // the digit check.
        return number.substring(0, indexOfSerial).equals(template.substring(0, indexOfSerial))
                && number.substring(end).equals(template.substring(end)) && number.substring(indexOfSerial, end).chars().allMatch(Character::isDigit);
    }

    public static DynamicObject[] queryVoucher(Map<String, Object> paramMap, List<HashMap<String, String>> attributes, QFilter filter) {
        return BusinessDataServiceHelper.load(VOUCHER, selectFields(attributes), filters(paramMap, filter), "billno");
    }

    /**
     * @param withSortFields 1：同时取流水分组项
     * @param orderByNumber 1：按凭证号排序
     * @param dateOrder 1：先按记账日期排序
     */
    public static DataSet queryVoucherDataset(Map<String, Object> paramMap, List<HashMap<String, String>> attributes, QFilter filter,
            int withSortFields, int orderByNumber, int dateOrder) {
        String select = withSortFields == 1 ? selectFields(attributes) : "id,billno,bookeddate";
        // dateOrder takes precedence over orderByNumber; with neither, no order is given.
        String order = dateOrder == 1 ? "bookeddate,billno" : orderByNumber == 1 ? "billno" : null;
        return QueryServiceHelper.queryDataSet(GLBreakPointUtil.class.getName(), VOUCHER, select, filters(paramMap, filter), order);
    }

    /** 凭证按流水分组，组内按凭证号 */
    public static List<List<DynamicObject>> getIssortitemvouchers(List<HashMap<String, String>> attributes, DynamicObject[] vouchers) {
        List<Map<String, String>> fields = getIssortitemFields(attributes, true);
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject voucher : vouchers) {
            groups.computeIfAbsent(groupKey(fields, getVoucherInfo(voucher, fields)), k -> new ArrayList<>()).add(voucher);
        }
        // Numbers compare as text, so equal-width, zero-padded serials sort in serial order.
        groups.values().forEach(g -> g.sort((a, b) -> String.valueOf(a.get("billno")).compareTo(String.valueOf(b.get("billno")))));
        return new ArrayList<>(groups.values());
    }

    /**
     * 改凭证号并保存调整记录
     *
     * @param params 每项为 [新凭证号, 凭证id]
     */
    public static void saveVouchers(List<Object[]> params, DynamicObject[] logs, String logEntity) {
        Map<Object, Object> newNumbers = new HashMap<>(params.size());
        // If an id is listed twice, the later new number wins.
        params.forEach(p -> newNumbers.put(p[1], p[0]));
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(VOUCHER, "billno", new QFilter("id", "in", newNumbers.keySet()).toArray());
        for (DynamicObject voucher : vouchers) {
            // Ids with no loaded voucher are not updated.
            voucher.set("billno", newNumbers.get(voucher.getPkValue()));
        }
        // Vouchers are saved before the log records.
        SaveServiceHelper.save(vouchers);
        SaveServiceHelper.save(logs);
    }

    /**
     * 检查一个组织、账簿类型、期间的凭证号是否连续
     *
     * @param dateOrder 1：还要求凭证号随记账日期递增
     * @param isNonBreak 编码规则是否断号补齐；补齐的规则同样按流水检查
     * @return [状态（0 有断号，1 连续，2 凭证号不符合编码规则）, 提示, 断号明细]
     */
    public static String[] checkConsistent(String ruleId, List<HashMap<String, String>> attributes, Map<String, Object> paramMap,
            int dateOrder, boolean isNonBreak) {
        String orgName = String.valueOf(paramMap.get("orgName"));
        List<Map<String, String>> fields = getIssortitemFields(attributes, true);
        Map<String, TreeSet<Integer>> serials = new LinkedHashMap<>();
        Map<String, String[]> templates = new HashMap<>();
        List<String> breaks = new ArrayList<>();
        // Starts true when the cached rule has no sequence entry, or no rule is cached for ruleId.
        boolean wrongRule = RULES.getOrDefault(ruleId, new ArrayList<>()).stream().noneMatch(a -> is(a, CodeRuleEntryTypeEnum.TYPE_SEQ));
        // The template needs every field and date part, not only sort items, so all of them are
        // read here.
        List<Map<String, String>> valueFields = attributes.stream()
                .filter(a -> is(a, CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD) || is(a, CodeRuleEntryTypeEnum.TYPE_DATE_FIELD)).collect(Collectors.toList());
        for (DynamicObject voucher : queryVoucher(paramMap, attributes, null)) {
            String key = groupKey(fields, getVoucherInfo(voucher, fields));
            // Serial "1" yields a template whose serial span is cut out when matching, so only the
            // other parts must agree.
            Map<String, String> t = resetBreakNumber(ruleId, "1", getVoucherInfo(voucher, valueFields));
            String[] template = {t.get("resetNumber"), t.get("indexOfSerial"), t.get("lengthOfSerial")};
            // The first voucher of a group fixes the template used to rebuild that group's missing
            // numbers.
            templates.putIfAbsent(key, template);
            String billno = voucher.getString("billno");
            int index = Integer.parseInt(template[1]);
            int length = Integer.parseInt(template[2]);
            // A non-matching number marks wrongRule and is left out of gap counting.
            if (!isMatchCodeRule(billno, template[0], index, length)) {
                wrongRule = true;
                continue;
            }
            int serial = Integer.parseInt(billno.substring(index, index + length));
            serials.computeIfAbsent(key, k -> new TreeSet<>()).add(serial);
        }
        // Date-order violations are added to breaks, so they also produce status 0.
        if (dateOrder == 1) {
            // 按记账日期排序后，同组凭证号应递增
            checkDateOrder(fields, paramMap, templates, breaks);
        }
        for (Map.Entry<String, TreeSet<Integer>> group : serials.entrySet()) {
            String[] template = templates.get(group.getKey());
            int index = Integer.parseInt(template[1]);
            int length = Integer.parseInt(template[2]);
            // Only serials from 1 up to the group's highest count as gaps. Example: {1, 2, 5} with
            // template "JZ-0001" reports "JZ-0003" and "JZ-0004".
            for (int s = 1; s < group.getValue().last(); s++) {
                if (!group.getValue().contains(s)) {
                    breaks.add(template[0].substring(0, index) + pad(String.valueOf(s), length) + template[0].substring(index + length));
                }
            }
        }
        // Gaps take precedence; status 2 is returned only when there are none.
        if (!breaks.isEmpty()) {
            return new String[] {"0", String.format(ResManager.loadKDString("%s凭证号存在断号。", "GLBreakPointUtil_0", "fi-gl-formplugin"), orgName),
                    orgName + "：" + String.join("，", breaks)};
        }
        if (wrongRule) {
            return new String[] {"2", String.format(ResManager.loadKDString("%s有凭证号不符合编码规则。", "GLBreakPointUtil_1", "fi-gl-formplugin"), orgName), ""};
        }
        return new String[] {"1", String.format(ResManager.loadKDString("%s凭证号连续。", "GLBreakPointUtil_2", "fi-gl-formplugin"), orgName), ""};
    }

    private static void checkDateOrder(List<Map<String, String>> fields, Map<String, Object> paramMap,
            Map<String, String[]> templates, List<String> breaks) {
        Map<String, Integer> lastSerial = new HashMap<>();
        // Vouchers load in booked-date order, then by number, with the base fields plus the sort
        // fields needed for grouping.
        for (DynamicObject voucher : BusinessDataServiceHelper.load(VOUCHER, selectFields(new ArrayList<>()) + fieldsSelect(fields),
                filters(paramMap, null), "bookeddate,billno")) {
            String key = groupKey(fields, getVoucherInfo(voucher, fields));
            String[] template = templates.get(key);
            String billno = voucher.getString("billno");
            // Vouchers whose group has no template, or whose number does not match it, are
            // skipped.
            if (template == null || !isMatchCodeRule(billno, template[0], Integer.parseInt(template[1]), Integer.parseInt(template[2]))) {
                continue;
            }
            int index = Integer.parseInt(template[1]);
            int serial = Integer.parseInt(billno.substring(index, index + Integer.parseInt(template[2])));
            // Each voucher is compared with the previous voucher of its group. Example: booked
            // order 0003 then 0002 flags the number with 0002.
            Integer last = lastSerial.put(key, serial);
            if (last != null && serial < last) {
                breaks.add(billno);
            }
        }
    }

    private static QFilter[] filters(Map<String, Object> paramMap, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(5);
        // orgId, booktype and period must be present in paramMap as numeric values or text.
        filters.add(new QFilter("org", "=", Long.valueOf(paramMap.get("orgId").toString())));
        filters.add(new QFilter("booktype", "=", Long.valueOf(paramMap.get("booktype").toString())));
        filters.add(new QFilter("period", "=", Long.valueOf(paramMap.get("period").toString())));
        // When condition is TRUE, only statuses B, C and D are included.
        if (Boolean.TRUE.equals(paramMap.get("condition"))) {
            filters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C", "D")));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return filters.toArray(new QFilter[0]);
    }

    private static String selectFields(List<HashMap<String, String>> attributes) {
        return "id,org,vouchertype,billno,bizdate,bookeddate,booktype,period,billstatus"
                + fieldsSelect(attributes.stream().filter(a -> is(a, CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD) || is(a, CodeRuleEntryTypeEnum.TYPE_DATE_FIELD))
                        .collect(Collectors.toList()));
    }

    private static String fieldsSelect(List<? extends Map<String, String>> fields) {
        StringBuilder sb = new StringBuilder();
        // Dotted paths, duplicates and fields already in the base select list are dropped. Each
        // remaining field adds a leading comma.
        fields.stream().map(f -> f.get("valueatribute")).filter(f -> f != null && !f.contains(".")).distinct()
                .filter(f -> !Arrays.asList("id", "org", "vouchertype", "billno", "bizdate", "bookeddate", "booktype", "period", "billstatus").contains(f))
                .forEach(f -> sb.append(',').append(f));
        return sb.toString();
    }

    private static String groupKey(List<Map<String, String>> fields, Map<String, Object> info) {
        // With no sort fields the key is "", so every voucher falls into one group.
        return fields.stream().map(f -> getOneSortItemString(f, info)).collect(Collectors.joining("_split_"));
    }

    private static boolean is(Map<String, String> attribute, CodeRuleEntryTypeEnum type) {
        return type.getValue().equals(attribute.get("attributetype"));
    }

    private static String text(Map<String, String> attribute, Object value) {
        if (value instanceof Date) {
            String format = attribute.get("format");
            // Dates use the entry's format, or yyyyMMdd when none is set. Base data gives its
            // number, and anything else its text.
            return new SimpleDateFormat(format == null || format.isEmpty() ? "yyyyMMdd" : format).format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).get("number"));
        }
        return value == null ? "" : value.toString();
    }

    private static String pad(String serial, int length) {
        StringBuilder sb = new StringBuilder(serial);
        // Adds zeros on the left until the length is reached; it never truncates.
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
