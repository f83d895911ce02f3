/*
 * Pairs each notice send-timing code with the voucher action that triggers it, and sorts actions
 * into forward and backward. isTimeToSend strips "anti" from an action, maps the result to its
 * code and compares that with the organisation's "timetosend" system parameter, so an action and
 * its reversal match the same setting. ERR is the fallback for any lookup that finds no entry.
 */
package kd.fi.gl.notice;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.fi.gl.util.GLUtil;

public enum NoticeTimeEnum {
    SUBMIT("B", "submit"),
    AUDIT("C", "audit"),
    POST("D", "post"),
    ERR("ERR", "err");

    private final String key;
    private final String value;

    public static String getKey(String value) {
        // Unknown values resolve to ERR's key; for example, getKey("audit") is "C" and
        // getKey("save") is "ERR".
        return Arrays.stream(NoticeTimeEnum.values()).filter(x -> x.value.equals(value)).findAny().orElse(NoticeTimeEnum.ERR).key;
    }

    public static String getValue(String key) {
        return Arrays.stream(NoticeTimeEnum.values()).filter(x -> x.key.equals(key)).findAny().orElse(NoticeTimeEnum.ERR).value;
    }

    public static boolean isTimeToSend(Long org, String value) {
        // Example: "antiaudit" becomes "audit" and key "C", so the result is true only if the
        // org's parameter is "C"; "anticancel" becomes "cancel", which has no entry and maps to
        // "ERR".
        return getKey(value.replace("anti", "")).equals(GLUtil.getSystemParam("timetosend", org));
    }

    /**
     * ERR's entries are included, so both lists hold four items.
     */
    public static List<String> getKeys() {
        return Arrays.stream(NoticeTimeEnum.values()).map(x -> x.key).collect(Collectors.toList());
    }

    public static List<String> getValues() {
        return Arrays.stream(NoticeTimeEnum.values()).map(x -> x.value).collect(Collectors.toList());
    }

    NoticeTimeEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * anticancel counts as forward while cancel and delete count as backward; save, check, uncheck
     * and unsubmit are in neither list, which is rebuilt on each call.
     */
    public static List<String> getForwardActions() {
        return Stream.of(VoucherAction.SUBMIT, VoucherAction.AUDIT, VoucherAction.POST, VoucherAction.ANTICANCEL).collect(Collectors.toList());
    }

    public static List<String> getBackwardActions() {
        return Stream.of(VoucherAction.ANTIAUDIT, VoucherAction.ANTIPOST, VoucherAction.CANCEL, VoucherAction.DELETE).collect(Collectors.toList());
    }

    /**
     * An empty Optional means the action has no direction, for example "save".
     */
    public static Optional<Boolean> getIsForward(String actionKey) {
        if (getForwardActions().contains(actionKey)) {
            return Optional.of(true);
        } else if (getBackwardActions().contains(actionKey)) {
            return Optional.of(false);
        }
        return Optional.empty();
    }
}
