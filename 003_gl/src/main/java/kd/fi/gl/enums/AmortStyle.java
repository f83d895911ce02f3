/*
 * Lists amortization styles with string codes "1" to "4" and converts a code back to a style.
 */
package kd.fi.gl.enums;

import java.util.Arrays;

import kd.bos.exception.KDBizException;

public enum AmortStyle {
    AVERAGE("1"),FIXED("2"),DATE("3"),CUSTOME("4");

    private String type;


    AmortStyle(String type) {
        this.type = type;
    }

    public String getValue() {
        return type;
    }

    /**
     * Scans the values in order and returns the first whose code equals type; null or an unknown
     * code such as "5" throws KDBizException.
     */
    public static AmortStyle getEnumObj(String type){
        return Arrays.stream(AmortStyle.values())
                .filter(x -> x.getValue().equals(type))
                .findFirst().orElseThrow(() -> new KDBizException("unsupport type"));
    }

    public static boolean isCustome(String type){
        return CUSTOME.getValue().equals(type);
    }
}
