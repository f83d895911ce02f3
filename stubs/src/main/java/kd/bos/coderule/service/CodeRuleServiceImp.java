// Stand-in for the host platform: CodeRuleServiceImp, written from its callers.
package kd.bos.coderule.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Code rules and their sequences. Rules are added with {@link #addCodeRule}; a number is the visible entries joined
 * by their split signs, the sequence counting per rule and per value of the other entries (recycled numbers first).
 */
public class CodeRuleServiceImp implements ICodeRuleService {
    private static final List<CodeRuleInfo> RULES = new CopyOnWriteArrayList<>();
    private static final Map<String, int[]> NEXT = new ConcurrentHashMap<>();
    private static final Map<String, TreeSet<Integer>> RECYCLED = new ConcurrentHashMap<>();
    private static final char SEQ_MARK = '\u0000';

    /** Adds a code rule (one without id gets one). */
    public static void addCodeRule(CodeRuleInfo rule) {
        if (rule.getId() == null) {
            rule.setId(UUID.randomUUID().toString());
        }
        RULES.add(rule);
    }

    /** How a bill's code rule is found: by its entity and org. */
    public Function<DynamicObject, CodeRuleInfo> getCodeRuleInfoFun() {
        return bill -> getCodeRule(bill.getDataEntityType().getName(), bill, orgOf(bill));
    }

    /** The rule of the entity that applies to the bill: an org's own rule before a rule for every org. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject bill, String orgId) {
        CodeRuleInfo common = null;
        for (CodeRuleInfo r : RULES) {
            if (Objects.equals(r.getBizObjectId(), entityNumber) && matches(r, bill)) {
                if (orgId != null && String.valueOf(r.getOrgId()).equals(orgId)) {
                    return r;
                }
                if (r.getOrgId() == 0L && common == null) {
                    common = r;
                }
            }
        }
        return common;
    }

    @Override
    public String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        CodeRuleInfo rule = getCodeRule(entityNumber, bill, orgId);
        return rule == null ? null : getNumber(rule, bill);
    }

    public String[] getBatchNumber(String entityNumber, DynamicObject bill, String orgId, int count) {
        CodeRuleInfo rule = getCodeRule(entityNumber, bill, orgId);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = rule == null ? null : getNumber(rule, bill);
        }
        return numbers;
    }

    /** The next number of the rule for the bill. */
    public String getNumber(CodeRuleInfo rule, DynamicObject bill) {
        String[] parts = parts(rule, bill);
        String pattern = parts[0];
        String key = rule.getId() + "|" + parts[0] + parts[1];
        CodeRuleEntryInfo seq = seqEntry(rule);
        if (seq == null) {
            return pattern;
        }
        Integer n = pollRecycled(key);
        if (n == null) {
            int[] next = NEXT.computeIfAbsent(key, k -> new int[] {seq.getInitial()});
            synchronized (next) {
                n = next[0];
                next[0] += Math.max(1, seq.getStep());
            }
        }
        return pattern.replace(String.valueOf(SEQ_MARK), pad(seq, n));
    }

    /** Gives a bill's number back: its sequence value is handed out again first. */
    public void recycleNumber(String entityNumber, DynamicObject bill, String orgId, String number) {
        CodeRuleInfo rule = getCodeRule(entityNumber, bill, orgId);
        if (rule == null || number == null) {
            return;
        }
        String[] parts = parts(rule, bill);
        String pattern = parts[0];
        int at = pattern.indexOf(SEQ_MARK);
        String prefix = at < 0 ? pattern : pattern.substring(0, at);
        String suffix = at < 0 ? "" : pattern.substring(at + 1);
        if (at >= 0 && number.startsWith(prefix) && number.endsWith(suffix) && number.length() > prefix.length() + suffix.length()) {
            try {
                recycle(rule.getId() + "|" + parts[0] + parts[1], Integer.parseInt(number.substring(prefix.length(), number.length() - suffix.length())));
            } catch (NumberFormatException e) {
                // not a number of this rule's sequence
            }
        }
    }

    public void recycleNumber(CodeRuleInfo rule, String sortKey, int[] numbers) {
        for (int n : numbers) {
            recycle(rule.getId() + "|" + sortKey, n);
        }
    }

    /** Takes up to count recycled (gap) numbers of the rule and sort key, smallest first. */
    public List<Integer> consumeIntermitNumber(CodeRuleInfo rule, String sortKey, int count) {
        List<Integer> taken = new ArrayList<>();
        for (Integer n; taken.size() < count && (n = pollRecycled(rule.getId() + "|" + sortKey)) != null;) {
            taken.add(n);
        }
        return taken;
    }

    private static void recycle(String key, int n) {
        TreeSet<Integer> set = RECYCLED.computeIfAbsent(key, k -> new TreeSet<>());
        synchronized (set) {
            set.add(n);
        }
    }

    private static Integer pollRecycled(String key) {
        TreeSet<Integer> set = RECYCLED.get(key);
        if (set == null) {
            return null;
        }
        synchronized (set) {
            return set.pollFirst();
        }
    }

    /** The number with the sequence left as a mark, and the values of the invisible entries (they only group). */
    private static String[] parts(CodeRuleInfo rule, DynamicObject bill) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        StringBuilder hidden = new StringBuilder();
        for (CodeRuleEntryInfo e : rule.getRuleEntry()) {
            String v;
            CodeRuleEntryTypeEnum type = CodeRuleEntryTypeEnum.getEnums(e.getAttributeType());
            if (type == null) {
                continue;
            }
            switch (type) {
                case TYPE_FIX_TEXT:
                    v = e.getFormat();
                    break;
                case TYPE_SYSTEM_TIME_FIELD:
                    v = CodeRuleSerialNumUtil.getSystemDateEntry(e);
                    break;
                case TYPE_DATE_FIELD:
                    v = CodeRuleSerialNumUtil.getDateEntry(e, bill);
                    break;
                case TYPE_ITEM_FIELD:
                    v = CodeRuleSerialNumUtil.getItemEntry(e, bill);
                    break;
                default:
                    v = String.valueOf(SEQ_MARK);
            }
            if (!e.getVisable()) {
                hidden.append('|').append(v);
                continue;
            }
            if (!first && e.getSplitSign() != null) {
                sb.append(e.getSplitSign());
            }
            first = false;
            sb.append(v == null ? "" : v);
        }
        return new String[] {sb.toString(), hidden.toString()};
    }

    private static String pad(CodeRuleEntryInfo seq, int n) {
        StringBuilder s = new StringBuilder(String.valueOf(n));
        while (s.length() < seq.getLength()) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    private static CodeRuleEntryInfo seqEntry(CodeRuleInfo rule) {
        for (CodeRuleEntryInfo e : rule.getRuleEntry()) {
            CodeRuleEntryTypeEnum t = CodeRuleEntryTypeEnum.getEnums(e.getAttributeType());
            if (t == CodeRuleEntryTypeEnum.TYPE_SEQ || t == CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER) {
                return e;
            }
        }
        return null;
    }

    private static boolean matches(CodeRuleInfo rule, DynamicObject bill) {
        for (ConditionEntryInfo c : rule.getConditionEntry()) {
            Object v = bill == null ? null : bill.get(c.getPropertyName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (!Objects.equals(String.valueOf(v), c.getPropertyValue())) {
                return false;
            }
        }
        return true;
    }

    private static String orgOf(DynamicObject bill) {
        Object org = bill.get("org");
        if (org instanceof DynamicObject) {
            org = ((DynamicObject) org).getPkValue();
        }
        return org == null ? null : org.toString();
    }
}
