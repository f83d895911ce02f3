/*
 * Names the fields of the gl_autotrans form and of its autotransentry rows, each entry field as a
 * PropertyKey under that entry. Some field names also exist as bare String keys (qtyfrom,
 * qtyformula, datasourcetype, bcmformulajson) for code that works with the raw name rather than a
 * PropertyKey. Only autotransentry is reported as holding accounts, and accountid is its account
 * column.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class AutoTransConstant extends EndingProcessConstant {
    public static final String Entity = "gl_autotrans";
    public static final String Entry = "autotransentry";

    @Override
    public String getEntityKey() {
        return Entity;
    }

    /**
     * Key for the entry itself, with no column below it.
     */
    public static final PropertyKey Prop_Entry = new PropertyKey(Entity, Entry);
    public static final PropertyKey Entry_RowID = new PropertyKey(Entity, Entry, "autorowid");
    public static final PropertyKey Entry_Key_Account = new PropertyKey(Entity, Entry, "accountid");
    public static final PropertyKey Entry_PRICE = new PropertyKey(Entity, Entry, "price");
    public static final PropertyKey Entry_MeasureUnit = new PropertyKey(Entity, Entry, "measureunitid");
    public static final PropertyKey Entry_Rate = new PropertyKey(Entity, Entry, "rate");
    public static final PropertyKey Entry_Currency = new PropertyKey(Entity, Entry, "currencyid");
    /**
     * A dotted path to the amtprecision property of the currency that the row's currencyid refers
     * to.
     */
    public static final PropertyKey Entry_CurrencyScale = new PropertyKey(Entity, Entry, "currencyid.amtprecision");
    public static final PropertyKey Entry_QTY = new PropertyKey(Entity, Entry, "qty");
    public static final PropertyKey Entry_QTY_FROM = new PropertyKey(Entity, Entry, "qtyfrom");
    public static final String Key_QTY_FROM = "qtyfrom";
    public static final PropertyKey Entry_QTY_FormulaShow = new PropertyKey(Entity, Entry, "qtyformulashow");
    public static final String Key_QTY_FORMULA = "qtyformula";
    public static final PropertyKey Entry_QTY_FORMULA = new PropertyKey(Entity, Entry, Key_QTY_FORMULA);

    public static final String KEY_DS_TYPE = "datasourcetype";
    /**
     * The column is named by the shared KEY_DS_TYPE string, so this PropertyKey and the bare key
     * always agree.
     */
    public static final PropertyKey Entry_AMT_FROM = new PropertyKey(Entity, Entry, KEY_DS_TYPE);
    public static final String Key_AMT_FORMULA = "bcmformulajson";
    public static final PropertyKey Entry_AMT_FORMULA = new PropertyKey(Entity, Entry, Key_AMT_FORMULA);
    public static final PropertyKey Entry_AMT_FormulaShow = new PropertyKey(Entity, Entry, "dataexedesc");
    public static final PropertyKey Entry_BCM_FormulaPicker = new PropertyKey(Entity, Entry, "bcm_formulapicker");

    public static final String Key_BcmFormula_CalculateRes = "row2bcmFormulaCalculateInfo";

    @Override
    public Set<String> getAccountEntryKeySet() {
        // Built fresh on each call, so callers may change the returned set.
        HashSet<String> res = new HashSet<>();
        res.add(Entry);
        return res;
    }

    @Override
    public String getAccountColumnKey(String entryKey) {
        // Entry.equals keeps a null entryKey from throwing; any key other than autotransentry gets
        // null.
        if (Entry.equals(entryKey))
            return Entry_Key_Account.key;
        return null;
    }
}
