/*
 * Wraps a voucher operation and its voucher ids in a string-keyed map, so the pair can be
 * serialized to JSON for the message queue and read back by NoticeDecider. The constructors store
 * the ids under "voucherId" and the operation under "voucherOperation". The getters read the ids
 * defensively, accepting any Collection or a bare Long.
 */
package kd.fi.gl.notice;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NoticeQueueParam {

    public static final String VOUCHER_ID_KEY = "voucherId";
    public static final String VOUCHER_OPERATION_KEY = "voucherOperation";
    /**
     * With the no-argument constructor this is an immutable empty map, so getVoucherIdSet gives an
     * empty set and getVoucherOperation gives its empty-string default.
     */
    private final Map<String, Object> paramMap;

    public NoticeQueueParam() {
        this.paramMap = Collections.emptyMap();
    }

    public NoticeQueueParam(String option, Long... voucherIdArray) {
        Objects.requireNonNull(voucherIdArray);
        Objects.requireNonNull(option);
        // Duplicate ids collapse; for example, (op, 5L, 5L, 7L) stores the set {5, 7}.
        Set<Long> voucherIdSet = Stream.of(voucherIdArray).collect(Collectors.toSet());
        this.paramMap = new HashMap<>(2);
        this.paramMap.put(VOUCHER_ID_KEY, voucherIdSet);
        this.paramMap.put(VOUCHER_OPERATION_KEY, option);
    }

    public NoticeQueueParam(String option, Set<Long> voucherIdSet) {
        Objects.requireNonNull(option);
        Objects.requireNonNull(voucherIdSet);
        this.paramMap = new HashMap<>(2);
        // The caller's set is stored by reference, so later changes the caller makes to it show
        // through this param.
        this.paramMap.put(VOUCHER_ID_KEY, voucherIdSet);
        this.paramMap.put(VOUCHER_OPERATION_KEY, option);
    }

    public Map<String, Object> getParamMap() {
        return this.paramMap;
    }

    /**
     * A stored collection is copied into a new HashSet and a bare Long becomes a one-element set,
     * so both can be changed freely; a missing or other-typed value gives the immutable empty set.
     */
    public Set<Long> getVoucherIdSet() {
        Object voucherIdValue = getParamMap().get(VOUCHER_ID_KEY);
        if (voucherIdValue instanceof Collection) {
            return new HashSet<>((Collection<? extends Long>)voucherIdValue);
        } else if (voucherIdValue instanceof Long) {
            Set<Long> voucherIdSet = new HashSet<>(1);
            voucherIdSet.add((Long)voucherIdValue);
            return voucherIdSet;
        }
        return Collections.emptySet();
    }

    public String getVoucherOperation() {
        // A missing operation yields ""; a stored value that is not a String fails the cast with
        // ClassCastException.
        return (String)getParamMap().getOrDefault(VOUCHER_OPERATION_KEY, "");
    }

}
