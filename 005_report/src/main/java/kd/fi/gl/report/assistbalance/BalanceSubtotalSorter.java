/*
 * Orders assist balance subtotals for the report in three layouts. Each subtotal becomes a FastKey
 * of ordered factors and goes into a TreeMap that uses the shared comparator. The assist layout
 * sorts by raw assist values. The flat layout replaces each Long assist value with its number
 * followed by its id. The tree layout puts the account first and then a path string built from the
 * assist tree. Each execute method returns the subtotals in ascending key order and throws if two
 * subtotals produce equal keys.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistTreeCategoryVO;
import kd.fi.gl.util.FastKey;

public class BalanceSubtotalSorter {

    private static final Log LOG = LogFactory.getLog(BalanceSubtotalSorter.class);

    private static final char LONG_NUMBER_CANCAT = '_';

    /**
     * 按排序因子逐个比较，null 排在非 null 之前
     */
    private static final Comparator<FastKey> _comparator = new Comparator<FastKey>() {

        @Override
        public int compare(FastKey o1, FastKey o2) {
            // Compares factor by factor, up to the first key's factor count, and returns at the
            // first position that differs; for factors ["1001", 5L] and ["1001", 7L] the strings
            // tie and Long.compare(5, 7) gives -1.
            for (int i = 0; i < o1.getFactors().size(); i++) {
                Object o1Value = o1.getFactors().get(i);
                Object o2Value = o2.getFactors().get(i);
                int diffIndex = 0;
                // When both factors are null the result stays 0 and the loop moves on to the next
                // factor.
                if (null == o1Value || null == o2Value) {
                    if (null != o1Value) {
                        diffIndex = 1;
                    } else if (null != o2Value) {
                        diffIndex = -1;
                    }
                    if (DebugTrace.enable()) {
                        LOG.info("null_factor：o1 - {}, o2 - {}", o1, o2);
                    }
                } else if (o1Value instanceof Long) {
                    // The type of o1's factor picks the comparison and o2's factor is cast to the
                    // same type, so both keys are expected to hold the same type at each position.
                    diffIndex = Long.compare((Long) o1Value, (Long) o2Value);
                } else if (o1Value instanceof String) {
                    diffIndex = ((String) o1Value).compareTo((String) o2Value);
                } else if (o1Value instanceof Integer) {
                    diffIndex = Integer.compare((Integer) o1Value, (Integer) o2Value);
                } else {
                    // Only Long, String and Integer factors are supported; any other type is
                    // logged and aborts the sort with NOT_IMPLEMENT.
                    Object invalidValue = o1Value;
                    LOG.error("invalid value is：{}", invalidValue);
                    if (null != invalidValue) {
                        LOG.error("invalid type is：{}", invalidValue.getClass());
                    }
                    throw new KDBizException(GLErrorCode.NOT_IMPLEMENT);
                }
                if (diffIndex != 0) {
                    // The difference is reduced to 1 or -1, since String.compareTo can return any
                    // magnitude, e.g. "1003" against "1001" gives 2 and is returned as 1.
                    return diffIndex > 0 ? 1 : -1;
                }
            }
            return 0;
        }
    };

    /**
     * One id-to-number map per assist dimension, indexed in the same order as the key's assist
     * values; the flat and tree-style builders use it to sort Long assist ids by their number.
     */
    private final List<Map<Long, String>> assistIdNumMapList;

    public BalanceSubtotalSorter(List<Map<Long, String>> assistIdNumMapList) {
        this.assistIdNumMapList = assistIdNumMapList;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public List<AssistBalanceSubtotal> executeForAssist(Collection<AssistBalanceSubtotal> subtotals,
            boolean isShowCurrency) {
        // 没必要每次都创建比较器
        Map<FastKey, AssistBalanceSubtotal> accSubtotalSortMap = new java.util.TreeMap<>(_comparator);
        // TreeMap.put replaces the value for an equal key, so two subtotals with identical factors
        // would leave only the later one; the size check below catches that and fails instead of
        // silently dropping rows.
        for (AssistBalanceSubtotal subtotal : subtotals) {
            FastKey fastKey = buildSortKeyForAssist(subtotal, isShowCurrency);
            accSubtotalSortMap.put(fastKey, subtotal);
        }

        // 防止过滤出重复值
        if (subtotals.size() != accSubtotalSortMap.size()) {
            throw new KDBizException(GLErrorCode.BIZ_ERR,
                    "wrong sort method which swallow some items.");
        }
        // The TreeMap yields its values in ascending key order, which becomes the row order of the
        // returned list.
        return new ArrayList<>(accSubtotalSortMap.values());
    }

    /**
     * Key order is every assist value as stored, then account number, account id and, only when
     * currency is shown, currency id; e.g. assist values [101L, "A"] on account number "1001" give
     * [101L, "A", "1001", accountId].
     */
    private FastKey buildSortKeyForAssist(AssistBalanceSubtotal x, boolean isShowCurrency) {
        FastKey fastKey = new FastKey();
        AssistBalanceKey balanceKey = x.getSampleBalanceKey();
        List<Object> assistValues = balanceKey.getAssistValues();
        for (int i = 0; i < assistValues.size(); i++) {
            fastKey.addFactor(assistValues.get(i));
        }
        // 次级排序：科目
        fastKey.addFactor(
                AssistBalanceContext.getAccountVOById(balanceKey.getAccountId()).getNumber());
        // 次级次要排序：科目ID，因考虑出现两个科目编码相同，名称不同的情况，因此这里以科目ID作为第2排序项来区分
        fastKey.addFactor(balanceKey.getAccountId());
        if (isShowCurrency) {
            // 次级排序：币别
            fastKey.addFactor(balanceKey.getCurrencyId());
        }
        return fastKey;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public List<AssistBalanceSubtotal> executeForFlat(Collection<AssistBalanceSubtotal> subtotals,
            boolean isShowCurrency) {
        // 没必要每次都创建比较器
        Map<FastKey, AssistBalanceSubtotal> accSubtotalSortMap = new java.util.TreeMap<>(_comparator);
        // Same ordering and duplicate check as executeForAssist; only the key builder differs.
        for (AssistBalanceSubtotal subtotal : subtotals) {
            FastKey fastKey = buildSortKeyForFlat(subtotal, assistIdNumMapList, isShowCurrency);
            accSubtotalSortMap.put(fastKey, subtotal);
        }

        // 防止过滤出重复值
        if (subtotals.size() != accSubtotalSortMap.size()) {
            throw new KDBizException(GLErrorCode.BIZ_ERR,
                    "wrong sort method which swallow some items.");
        }
        return new ArrayList<>(accSubtotalSortMap.values());
    }

    private static FastKey buildSortKeyForFlat(AssistBalanceSubtotal x,
            List<Map<Long, String>> assistNumbers, boolean isShowCurrency) {
        FastKey fastKey = new FastKey();
        AssistBalanceKey balanceKey = x.getSampleBalanceKey();
        List<Object> assistValues = balanceKey.getAssistValues();
        for (int i = 0; i < assistValues.size(); i++) {
            Map<Long, String> idNumberMap = assistNumbers.get(i);
            // A Long value is treated as an id and adds two factors: its looked-up number sorts it
            // and the id breaks ties between equal numbers. Any other value adds one factor. An id
            // absent from the map gives a null number, which the comparator places first.
            if (assistValues.get(i) instanceof Long) {
                // sort by assist number first
                fastKey.addFactor(idNumberMap.get(assistValues.get(i)));
                // also sort by key to isolate the case which have same number but different name
                fastKey.addFactor(assistValues.get(i));
            } else {
                fastKey.addFactor(assistValues.get(i));
            }
        }
        // 次级排序：科目
        fastKey.addFactor(
                AssistBalanceContext.getAccountVOById(balanceKey.getAccountId()).getNumber());
        // 次级次要排序：科目ID，因考虑出现两个科目编码相同，名称不同的情况，因此这里以科目ID作为第2排序项来区分
        fastKey.addFactor(balanceKey.getAccountId());
        if (isShowCurrency) {
            // 次级排序：币别
            fastKey.addFactor(balanceKey.getCurrencyId());
        }
        return fastKey;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public List<AssistBalanceSubtotal> executeForTreeStyle(Collection<AssistBalanceSubtotal> subtotals,
            int treeAssistIndex, BiTreeNode<Long, AssistTreeCategoryVO> assistTree,
            boolean isShowCurrency) {
        // 没必要每次都创建比较器
        Map<FastKey, AssistBalanceSubtotal> accSubtotalSortMap = new TreeMap<>(_comparator);

        Map<Long, String> assistLongNumberMap = new HashMap<>(8);
        // Pre-order traversal visits a parent before its children, so the parent's longnumber is
        // already set when a child reads it; e.g. root 10, child 20 and grandchild 30 give "10",
        // "10_20" and "10_20_30".
        assistTree.preTravel((x) -> {
            long assistId = x.getId();
            BiTreeNode<Long, AssistTreeCategoryVO> parentNode = x.getParent();
            StringBuilder sb = new StringBuilder();
            if (null != parentNode) {
                sb.append((Object) parentNode.getPropValue("longnumber")).append(LONG_NUMBER_CANCAT);
            }
            sb.append(assistId);
            String longNumber = sb.toString();
            // Stored on the node so that its children can extend it, and in the map so that key
            // building can look it up by category id.
            x.setPropValue("longnumber", longNumber);
            assistLongNumberMap.put(assistId, longNumber);
        });

        for (AssistBalanceSubtotal subtotal : subtotals) {
            FastKey fastKey = buildSortKeyForTreeStyle(subtotal, assistIdNumMapList, treeAssistIndex,
                    assistLongNumberMap, isShowCurrency);
            accSubtotalSortMap.put(fastKey, subtotal);
        }

        // 防止过滤出重复值
        if (subtotals.size() != accSubtotalSortMap.size()) {
            throw new KDBizException(GLErrorCode.BIZ_ERR,
                    "wrong sort method which swallow some items.");
        }
        return new ArrayList<>(accSubtotalSortMap.values());
    }

    /**
     * Tree-style keys put account number and id first so rows group by account. They then add the
     * category's tree path, then the assist values in the same form as the flat layout, then
     * currency when it is shown.
     */
    private static FastKey buildSortKeyForTreeStyle(AssistBalanceSubtotal x,
            List<Map<Long, String>> assistNumbers, int treeAssistIndex,
            Map<Long, String> assistLongNumberMap, boolean isShowCurrency) {
        FastKey fastKey = new FastKey();
        AssistBalanceKey balanceKey = x.getSampleBalanceKey();
        // 科目在第一
        fastKey.addFactor(
                AssistBalanceContext.getAccountVOById(balanceKey.getAccountId()).getNumber());
        fastKey.addFactor(balanceKey.getAccountId());

        List<Object> assistValues = balanceKey.getAssistValues();

        // Looks up the path of the subtotal's category node; if that id is not in the tree, the
        // raw value of the tree assist dimension is used as text instead, e.g. 55L becomes "55".
        Long categoryAssistId = x.getAssistTreeCategoryVO().getId();
        // 其次按树形核算项的长编码排序，缺省时取该核算项的值
        String longNumber = assistLongNumberMap.getOrDefault(categoryAssistId,
                String.valueOf(assistValues.get(treeAssistIndex)));
        fastKey.addFactor(longNumber);

        // Every assist value is still added after the path, so rows in the same category are
        // further ordered by their own assist numbers and ids.
        for (int i = 0; i < assistValues.size(); i++) {
            Map<Long, String> idNumberMap = assistNumbers.get(i);
            if (assistValues.get(i) instanceof Long) {
                // sort by assist number first
                fastKey.addFactor(idNumberMap.get(assistValues.get(i)));
                // also sort by key to isolate the case which have same number but different name
                fastKey.addFactor(assistValues.get(i));
            } else {
                fastKey.addFactor(assistValues.get(i));
            }
        }

        if (isShowCurrency) {
            fastKey.addFactor(balanceKey.getCurrencyId());
        }
        return fastKey;
    }
}
