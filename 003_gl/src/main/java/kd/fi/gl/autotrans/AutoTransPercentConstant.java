/*
 * Holds string keys for the gl_autotrans_percent form: its org, account book and period fields;
 * the entry grid and its column fields (brackets, account, assgrp, currency, value, sign, defval);
 * the param- keys passed into the form; the data- keys; and the save operation name.
 */
package kd.fi.gl.autotrans;

public class AutoTransPercentConstant {
    public final static String FormId = "gl_autotrans_percent";

    public final static String Key_Org = "org";

    public final static String Key_Entry = "entryentity";
    public final static String Key_LBkt = "leftbracket";
    public final static String Key_Account = "account";
    public final static String Key_Assgrp = "assgrp";
    public final static String Key_Cur = "currency";
    /**
     * The column key is "value" even though the constant is named Key_Amount.
     */
    public final static String Key_Amount = "value";
    public final static String Key_RBkt = "rightbracket";
    public final static String Key_Sign = "sign";
    public final static String Key_Defval = "defval";
    public final static String Key_Book = "accountbook";
    public final static String Key_Period = "period";

    public final static String Param_ExpObj = "param-percentexpjson";
    public final static String Param_Org = "param-org";
    public final static String Param_Book = "param-book";

    public final static String Data_desc = "data-desc";
    public final static String Data_pk = "data-pk";

    public final static String Op_Svae = "save";
}
