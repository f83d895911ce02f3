/*
 * Accumulates amounts into one BalanceInfo per string key, where the key is either given directly
 * or computed from each AmountInfo by a caller-supplied function. Callers then total, or pull out,
 * the balances whose keys pass a predicate.
 */
package kd.fi.gl.finalprocess.info;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 维度后的汇总金额
 */
public class DimensionSumBalacneInfo {

    // 各级维度的金额汇总
    // 如：{"00":余额对象，"000":余额对象2，"0000":余额对象3}
    private Map<String, BalanceInfo> balances;

    public DimensionSumBalacneInfo() {
        setBalances(new HashMap<>());
    }

    public final void update(AmountInfo amount, Function<AmountInfo, String> sumFunction) {
        String key = sumFunction.apply(amount);
        update(amount, key);
    }

    public final void update(AmountInfo amount, String key) {
        // compute creates the BalanceInfo for the first amount under a key and reuses it
        // afterwards, so every stored value is non-null and repeated keys add into the same
        // balance.
        getBalances().compute(key, (k, v) -> {
            if (v == null) {
                v = new BalanceInfo();
            }
            v.update(amount);
            return v;
        });
    }

    public final BalanceInfo getSumVal(Function<String,Boolean> compareFunction) {
        // A fresh BalanceInfo is returned even when no key matches, so the caller gets an empty
        // sum rather than null.
        BalanceInfo result = new BalanceInfo();
        getBalances().entrySet().stream()
                .filter(x -> compareFunction.apply(x.getKey()))
                .forEach(x->result.sum(x.getValue()));
        return result;
    }

    public final Map<String, BalanceInfo> getMatchVals(Function<String,Boolean> compareFunction) {
        return getBalances().entrySet().stream()
                .filter(x->compareFunction.apply(x.getKey()))
                .collect(Collectors.toMap(x->x.getKey(),x->x.getValue()));
    }

    public final Map<String, BalanceInfo> getBalances() {
        return balances;
    }

    public final void setBalances(Map<String, BalanceInfo> balances) {
        this.balances = balances;
    }
}
