/*
 * Names the gl_transplprogram form and its two header account fields, transacct and
 * yearprofitacct.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class TransPLConstant extends EndingProcessConstant {

    public static final String ENTITY = "gl_transplprogram";
    public static final PropertyKey AcctTransFrom = new PropertyKey(ENTITY, "transacct");
    public static final PropertyKey AcctTransIn = new PropertyKey(ENTITY, "yearprofitacct");

    @Override
    public Set<String> getAccountEntryKeySet() {
        // Reports no account entries and returns a new empty set on each call.
        return new HashSet<>(8);
    }

    @Override
    public String getAccountColumnKey(String entryKey) {
        // Gives an empty string, not null, for every entry key.
        return "";
    }

    @Override
    public String getEntityKey() {
        return ENTITY;
    }
}
