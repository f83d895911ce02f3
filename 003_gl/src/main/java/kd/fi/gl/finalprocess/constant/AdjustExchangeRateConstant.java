/*
 * Describes the field layout of the gl_adjustexchangerate form as PropertyKey paths, so code can
 * address its header fields and nested entries by constant. Keys built with a parent PropertyKey
 * sit inside that entry: loccurrency sits in locentry, and accountid and assgrpdesc sit in
 * accountentry. The assgrpentry rows, with value, txtval and fieldname, are nested one level
 * further inside accountentry.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class AdjustExchangeRateConstant extends EndingProcessConstant {

    public static final String Entity = "gl_adjustexchangerate";
    public static final PropertyKey Entity_AdjustCurrencyType = new PropertyKey(Entity, "setcuruencygroup");
    public static final PropertyKey Entity_AdjustAccountType = new PropertyKey(Entity, "setaccountgroup");

    public static final PropertyKey ENTITY_PL_ACCOUNT = new PropertyKey(Entity, "placcountid");

    public static final PropertyKey Entity_Entry_AdjustCurrency = new PropertyKey(Entity, "locentry");
    public static final PropertyKey Entity_AdjustCurrency = new PropertyKey(Entity, Entity_Entry_AdjustCurrency, "loccurrency");

    public static final PropertyKey Entity_Entry_AdjustAccount =  new PropertyKey(Entity, "accountentry");

    public static final PropertyKey Entry_AdjustAccount =  new PropertyKey(Entity, Entity_Entry_AdjustAccount, "accountid");
    public static final PropertyKey Entry_AdjustAssgrp =  new PropertyKey(Entity, Entity_Entry_AdjustAccount, "assgrpdesc");

    public static final PropertyKey Entity_Entry_AdjustAssgrp =  new PropertyKey(Entity, Entity_Entry_AdjustAccount, "assgrpentry");
    public static final PropertyKey Entity_BaseDataAssgrpValue =  new PropertyKey(Entity, Entity_Entry_AdjustAssgrp, "value");
    public static final PropertyKey Entity_HomeMadeValue =  new PropertyKey(Entity, Entity_Entry_AdjustAssgrp, "txtval");
    public static final PropertyKey Entity_AssgrpType =  new PropertyKey(Entity, Entity_Entry_AdjustAssgrp, "fieldname");

    @Override
    public Set<String> getAccountEntryKeySet() {
        // Returns a new mutable set holding only the accountentry key, built afresh on each call,
        // so a caller's changes never reach other callers.
        return new HashSet<>(Collections.singletonList(Entity_Entry_AdjustAccount.key));
    }

    @Override
    public String getAccountColumnKey(String entryKey) {
        // Gives null for every entry key, accountentry included, so callers get no account column
        // name from this class.
        return null;
    }

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
