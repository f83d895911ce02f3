/*
 * Indexes formulas by dimension and value, so that a record's dimension values can be matched to
 * the formulas whose every condition they meet. The constructor fills two shared maps. One maps a
 * dimension to a concrete value to formulas, the other maps a dimension to formulas that accept
 * any value. Floating dimensions take their values from numIDParam. matchFlexValFormula counts
 * hits per formula from both maps and keeps only the fully satisfied formulas.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;
import kd.fi.gl.acccurrentfloat.formater.AccountNumIDParam;

/**
 * 根据维度取值匹配满足条件的公式，构造时组装好按维度及取值查找公式的索引
 */
public class FlexToValMatch {
    /**
     * Maps a dimension key to a value to the formulas that accept that value. It holds both the
     * values a formula lists for non-floating dimensions and every value of a floating dimension.
     */
    Map<String, Map<Object, Set<AcccurrentFormula>>> flexToValToFormulaMap = new HashMap<>(8);

    /**
     * Maps a dimension key to the formulas whose non-floating value set for it is empty, so any
     * value of that dimension counts as a hit.
     */
    Map<String, Set<AcccurrentFormula>> flexToAllValFormulaMap = new HashMap<>(8);

    public FlexToValMatch(AccountNumIDParam numIDParam, List<AcccurrentFormula> formulas) {

        // Groups formulas by floating dimension for now. Their values are attached later, once all
        // formulas are read, from numIDParam.
        Map<String, Set<AcccurrentFormula>> floatFlexFormulaMap = new HashMap<>();


        for (AcccurrentFormula formula : formulas) {

            List<String> floatFlexList = formula.getFloatFlexList();

            for (String floatFlex : floatFlexList) {

                Set<AcccurrentFormula> floatFormulaSet = floatFlexFormulaMap
                        .computeIfAbsent(floatFlex, x -> new HashSet<>(8));

                floatFormulaSet.add(formula);
            }

            Map<String, Set<Object>> nonFloatFormulaAssMap = formula.getNonFloatAssgrpMap();
            for (Map.Entry<String, Set<Object>> entry : nonFloatFormulaAssMap.entrySet()) {
                String nonFloatFlex = entry.getKey();
                Set<Object> objSet = entry.getValue();
                // An empty value set means no restriction on the value, so the formula goes to the
                // any-value index instead of being keyed by value.
                if (objSet.isEmpty()) {
                    Set<AcccurrentFormula> allValFormulas = flexToAllValFormulaMap
                            .computeIfAbsent(nonFloatFlex, x -> new HashSet<>(8));
                    allValFormulas.add(formula);
                } else {
                    Map<Object, Set<AcccurrentFormula>> nonFloatFormulaMap = flexToValToFormulaMap
                            .computeIfAbsent(nonFloatFlex, x -> new HashMap<>(8));
                    for (Object obj : objSet) {
                        Set<AcccurrentFormula> floatFormulaSet = nonFloatFormulaMap
                                .computeIfAbsent(obj, x -> new HashSet<>(8));
                        floatFormulaSet.add(formula);
                    }
                }
            }
        }

        Map<String, Map<String, Set<Object>>> floatFlexValsMap = numIDParam.getFloatFlexValsMap();

        for (Map.Entry<String, Set<AcccurrentFormula>> entry : floatFlexFormulaMap.entrySet()) {
            String floatFlex = entry.getKey();
            Set<AcccurrentFormula> floatFormulas = entry.getValue();

            Map<String, Set<Object>> numberToObjsMap = floatFlexValsMap.get(floatFlex);
            Set<Object> floatVals = new HashSet<>(4);

            // Value sets for one floating dimension are merged across all number keys, so a value
            // listed under several numbers collapses into one entry.
            for (Map.Entry<String, Set<Object>> entryVals : numberToObjsMap.entrySet()) {
                floatVals.addAll(entryVals.getValue());
            }

            // Every formula floating on this dimension is attached to every value the dimension
            // can take. For example, values {a, b} and formulas {F1, F2} give a->{F1, F2} and
            // b->{F1, F2}.
            for (Object obj : floatVals) {
                Map<Object, Set<AcccurrentFormula>> floatFormulaMap = flexToValToFormulaMap
                        .computeIfAbsent(floatFlex, x -> new HashMap<>(8));

                Set<AcccurrentFormula> floatFormulaSet = floatFormulaMap.computeIfAbsent(obj, x -> new HashSet<>(8));
                floatFormulaSet.addAll(floatFormulas);
            }
        }
    }

    public Set<AcccurrentFormula> matchFlexValFormula(Map<String, Object> recordeAssMap) {
        Map<AcccurrentFormula, Integer> formulaMatchTimes = new HashMap<>(8);
        for (Map.Entry<String, Object> assMap : recordeAssMap.entrySet()) {

            String flex = assMap.getKey();
            Object val = assMap.getValue();

            // A value hit adds one to the formula's count. The lookup relies on equals and
            // hashCode, so the record must hold values of the same type as the index.
            Map<Object, Set<AcccurrentFormula>> valToFormulasMap = flexToValToFormulaMap.get(flex);
            if (valToFormulasMap != null) {
                Set<AcccurrentFormula> valFormulaSet = valToFormulasMap.get(val);
                if (valFormulaSet != null) {
                    for (AcccurrentFormula formula : valFormulaSet) {
                        int matchTime = formulaMatchTimes.getOrDefault(formula, 0);
                        matchTime++;
                        formulaMatchTimes.put(formula, matchTime);
                    }
                }
            }

            // Both lookups run for each dimension, so a formula can gain its hit from either map.
            Set<AcccurrentFormula> allValFormulaSet = flexToAllValFormulaMap.get(flex);
            if (allValFormulaSet != null) {
                for (AcccurrentFormula formula : allValFormulaSet) {
                    int matchTime = formulaMatchTimes.getOrDefault(formula, 0);
                    matchTime++;
                    formulaMatchTimes.put(formula, matchTime);
                }
            }

        }

        // A formula is kept only when its hits equal its non-floating plus floating conditions.
        // Take conditions {dept: {d1}, proj: {}} plus floating cust. The record {dept=d1, proj=p9,
        // cust=c5}, with c5 among the cust values, scores 3 = 2 + 1 and is returned; with cust=c6
        // it scores 2 and is dropped. A formula that is never hit is absent from the counts, so
        // one with no conditions is never returned.
        return formulaMatchTimes.entrySet().stream()
                .filter(e -> e.getKey().getNonFloatAssgrpMap().size() + e.getKey().getFloatFlexList().size() == e.getValue())
                .map(e -> e.getKey())
                .collect(Collectors.toSet());
    }
}
