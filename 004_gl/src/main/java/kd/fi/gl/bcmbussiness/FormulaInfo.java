/*
 * Parses one formula's configuration list into typed parts: element 2 is the pipe-separated
 * account and cash item expression and element 3 the fetch mode. In the expression, the first
 * segment is the cash item number, followed by pairs made of an assist item code and its value
 * segment. A plain value segment lists value codes, and a segment with one "#" gives a group
 * standard and its group codes. All parsing happens in the constructor, and the getters return the
 * stored list and maps themselves, so changes made by callers show up here.
 */
package kd.fi.gl.bcmbussiness;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

public class FormulaInfo {

    // 配置
    private List<String> formulaStr;

    /**
     * 层级Id_公式Id
     */
    private String key;

    /**
     * 公式Id
     */
    private String formulaId;

    /**
     * 科目编码范围表达式
     */
    private String acctcfStr;

    /**
     * 现金项目编码
     */
    private String cashItemNum;

    /**
     * 取数方式
     */
    private String calType;

    /**
     * 辅助核算项值
     * k - 辅助核算项编码
     * v - 辅助核算项值编码集合
     */
    private Map<String, Set<String>> assistNumValsMap;

    /**
     * 辅助核算项分组
     * k - 辅助核算项编码
     * v - 分组信息
     *          k- 分组类型编码
     *          v- 具体的分组编码集合
     */
    private Map<String, Map<String, Set<String>>> groupValsMap;

    /**
     * 组织+辅助核算项和辅助核算项值编码
     */
    private Map<String, Set<String>> comAssistKeyToNumMap;




    /**
     * 构造函数
     * @param formulastr  配置信息
     */
    public FormulaInfo(List<String> formulastr, String key, String formulaId, Map<String, Set<String>> comAssistKeyToNumMap) {
        // formulastr must hold at least four elements, and element 2 must be non-null, or
        // construction throws.
        this.formulaStr = formulastr;
        this.acctcfStr = formulastr.get(2);
        this.calType = formulastr.get(3);
        this.key = key;
        this.formulaId = formulaId;


        // Example: "C01|A1|v1,v2|A2|std#g1,g2" gives cashItemNum C01, assist values {A1:{v1,v2},
        // A2:{}} and groups {A2:{std:{g1,g2}}}. split drops trailing empty segments.
        String[] cfs = acctcfStr.split("\\|");
        this.assistNumValsMap = new HashMap<>();
        this.groupValsMap = new HashMap<>();
        for(int i = 0; i < cfs.length; i++) {
            if (i == 0) {
                this.cashItemNum = cfs[i];
                continue;
            }
            // Odd positions hold assist item codes, and each non-empty code gets an empty value
            // set that the following segment fills.
            if (i % 2 != 0) {
                if (!StringUtils.isEmpty(cfs[i])) {
                    assistNumValsMap.put(cfs[i], new HashSet<>());
                }
                continue;
            }

            if (!StringUtils.isEmpty(cfs[i])) {
                // A value like "std#" splits to one part because the trailing empty string is
                // dropped, so it is read as a plain value "std".
                String[] strings = cfs[i].split("#");
                switch (strings.length) {
                    case 1:
                        // Values are kept only when the preceding code was non-empty and therefore
                        // registered; otherwise they are dropped.
                        Set<String> assistValNumSet = assistNumValsMap.get(cfs[i - 1]);
                        if (Objects.nonNull(assistValNumSet)) {
                            String[] valNums = strings[0].split(",");
                            assistValNumSet.addAll(Arrays.asList(valNums));
                        }
                        break;
                    // Group segments are keyed by the preceding code without an emptiness check,
                    // and a repeated group standard merges into one set. Segments with two or more
                    // "#" match no case and are ignored.
                    case 2:
                        String assistNum = cfs[i - 1];
                        String groupStandard = strings[0];
                        String groupString = strings[1];

                        Map<String, Set<String>> groupStandardToGroupMap = groupValsMap.computeIfAbsent(assistNum, e -> new HashMap<>());
                        Set<String> groupSet = groupStandardToGroupMap.computeIfAbsent(groupStandard, e -> new HashSet<>());
                        String[] groups = groupString.split(",");
                        groupSet.addAll(Arrays.asList(groups));
                        break;
                }
            }
        }

        // The organization and assist key map is stored as passed in and is not derived from the
        // expression.
        this.comAssistKeyToNumMap = comAssistKeyToNumMap;
    }


    public String getKey() {
        return key;
    }

    public String getFormulaId() {
        return formulaId;
    }

    public String getAcctcfStr() {
        return acctcfStr;
    }

    public String getCashItemNum() {
        return cashItemNum;
    }

    public String getCalType() {
        return calType;
    }

    public Map<String, Set<String>> getAssistNumValsMap() {
        return assistNumValsMap;
    }

    public Map<String, Map<String, Set<String>>> getGroupValsMap() {
        return groupValsMap;
    }

    public List<String> getFormulaStr() {
        return formulaStr;
    }

    public Map<String, Set<String>> getComAssistKeyToNumMap() {
        return comAssistKeyToNumMap;
    }
}
