/*
 * Holds the field-name strings assgrp, importprop and cfitem; the private constructor prevents
 * instances.
 */
package kd.fi.gl.constant.closeperiod;

public class InitCashflow {

    private InitCashflow(){

    }
    public static final String ASSGRP = "assgrp";

    public static final String IMPORT_PROP = "importprop";

    public static final String CFITEM = "cfitem";
}
