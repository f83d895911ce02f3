/*
 * Wraps one imported voucher entry row held as a map of field names to values. The constructor
 * reads the account and currency id and number from their nested maps, builds the assgrp wrapper,
 * and then splits the entered amounts into debit and credit fields. Each setter that takes an id,
 * a number, a rate or a date writes the value back into the same source map, and most also refresh
 * a cached field. The map therefore stays the record that is handed on. setAccountInfo chains
 * setAccountId and the flex-field map, so account data should be set through it rather than
 * piecemeal.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.format.DateFormatter;

public class VoucherImportEntryInfo {


    /**
     * Key for the amount in local currency; initAmount moves it to debitlocal or creditlocal.
     */
    private static final String LOCALAMOUNT = "localamount";

    /**
     * Key for the amount in the entry's own currency; initAmount moves it to debitori or
     * creditori.
     */
    private static final String ORIAMOUNT = "oriamount";

    /**
     * Cached account id; 0 when the row has no account map or no id in it.
     */
    private long accountId;

    private String accountNumber;


    /**
     * Replaced by setAccountInfo; until then it wraps the raw account map, or an empty map when
     * there is none.
     */
    private VoucherImportAccountInfo accountInfo;

    private long currencyId;

    private String currencyNumber;

    private final VoucherImportAssgrp assgrp;


    /**
     * Held by reference and changed in place by every setter and by initAmount, so any other
     * holder of the same map sees the changes.
     */
    private final Map<String, Object> sourceEntryMap;

    protected VoucherImportEntryInfo(Map<String, Object> sourceEntryMap) {


        this.sourceEntryMap = sourceEntryMap;
        // The "account" value must be a map or null; any other type makes this cast throw.
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceEntryMap.get("account");
        this.accountNumber = accountInfoMap != null ? (String) accountInfoMap.getOrDefault("number", "") : "";
        // The id must be stored as a Long, because the cast does not widen an Integer.
        this.accountId = accountInfoMap != null ? (Long) accountInfoMap.getOrDefault("id", 0L) : 0L;
        this.accountInfo = new VoucherImportAccountInfo(accountInfoMap != null ? (Map<String, Object>) accountInfoMap : new HashMap<>(1));
        Map<String, Object> currencyInfoMap = (Map<String, Object>) sourceEntryMap.get("currency");
        this.currencyNumber = currencyInfoMap != null ? (String) currencyInfoMap.getOrDefault("number", "") : "";
        // The (long) cast unboxes through Long, so the id must be a Long here as well.
        this.currencyId = currencyInfoMap != null ? (long) currencyInfoMap.getOrDefault("id", 0L) : 0L;

        // A missing assgrp becomes an empty map, so getAssgrp never returns null.
        this.assgrp = new VoucherImportAssgrp(sourceEntryMap.get("assgrp") == null ? Collections.emptyMap() : (Map<String, Object>) sourceEntryMap.get("assgrp"));
        // Runs last so that all four debit and credit amount keys exist before anyone reads the
        // map.
        initAmount();
    }


    /**
     * Writes the account id into the map first, then stores the flex map under checkitementry, and
     * only then swaps the wrapper. accountNumber is left as it was imported. accountInfo must be
     * non-null because its getters are called at once.
     */
    protected final void setAccountInfo(VoucherImportAccountInfo accountInfo) {

        setAccountId(accountInfo.getId());
        setAssistEntryInfo(accountInfo.getFlexMustInputMap());

        this.accountInfo = accountInfo;
    }

    private void setAssistEntryInfo(Map<String, Boolean> flexMustInputMap) {
        // When the row has no "account" key, a new map is created and stored back, so later
        // setters share it.
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("account", new HashMap<>(1));
        accountInfoMap.put("checkitementry", flexMustInputMap);
        sourceEntryMap.put("account", accountInfoMap);
    }

    protected VoucherImportAccountInfo getAccountInfo() {
        return accountInfo;
    }

    protected long getAccountId() {
        return accountId;
    }

    protected final void setAccountId(long accountId) {
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("account", new HashMap<>(1));
        accountInfoMap.put("id", accountId);
        sourceEntryMap.put("account", accountInfoMap);
        this.accountId = accountId;
    }

    protected String getAccountNumber() {
        return accountNumber;
    }

    protected long getCurrencyId() {
        return currencyId;
    }

    protected final void setCurrencyId(long currencyId) {
        Map<String, Object> currencyInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("currency", new HashMap<>(1));
        currencyInfoMap.put("id", currencyId);
        sourceEntryMap.put("currency", currencyInfoMap);
        this.currencyId = currencyId;
    }

    protected String getCurrencyNumber() {
        return currencyNumber;
    }

    protected void setCurrencyNumber(String currencyNumber) {
        Map<String, Object> currencyInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("currency", new HashMap<>(1));
        currencyInfoMap.put("number", currencyNumber);
        sourceEntryMap.put("currency", currencyInfoMap);
        this.currencyNumber = currencyNumber;
    }

    /**
     * Stored only in the map under localrate; no field caches it.
     */
    protected void setRate(BigDecimal rate) {
        sourceEntryMap.put("localrate", rate);
    }

    /**
     * A Timestamp is returned as it is, since it is already a Date. A non-empty string is parsed
     * as year-month-day. An empty string or any other type gives null.
     */
    protected Date getDueDate() {
        Object dueDate = sourceEntryMap.get("expiredate");
        if (dueDate instanceof Timestamp) {
            return (Date) dueDate;
        } else if (dueDate instanceof String) {
            if (StringUtils.isEmpty((String) dueDate)) {
                return null;
            }
            return DateFormatter.yearMonthDayParse((String) dueDate);
        }
        return null;
    }

    protected void setDueDate(Date dueDate) {
        sourceEntryMap.put("expiredate", dueDate);
    }

    protected VoucherImportAssgrp getAssgrp() {
        return assgrp;
    }

    /**
     * entrydc "1" puts the amount on the debit side and zeroes the credit. Any other non-blank
     * value does the reverse. Example: entrydc "1" with localamount 100 gives debitlocal 100 and
     * creditlocal 0, while entrydc "2" gives creditlocal 100 and debitlocal 0.
     */
    private void initAmount() {
        String dc = (String) sourceEntryMap.get("entrydc");
        // A blank entrydc skips the split, so any debit and credit values already in the map are
        // kept.
        if (StringUtils.isNotBlank(dc)) {
            Object localAmount = sourceEntryMap.get(LOCALAMOUNT);
            if (null != localAmount) {
                if ("1".equals(dc)) {
                    sourceEntryMap.put("debitlocal", localAmount);
                    sourceEntryMap.put("creditlocal", BigDecimal.ZERO);
                } else {
                    sourceEntryMap.put("creditlocal", localAmount);
                    sourceEntryMap.put("debitlocal", BigDecimal.ZERO);
                }
            }

            Object oriAmount = sourceEntryMap.get(ORIAMOUNT);
            if (null != oriAmount) {
                if ("1".equals(dc)) {
                    sourceEntryMap.put("debitori", oriAmount);
                    sourceEntryMap.put("creditori", BigDecimal.ZERO);
                } else {
                    sourceEntryMap.put("creditori", oriAmount);
                    sourceEntryMap.put("debitori", BigDecimal.ZERO);
                }
            }
        }
        // Only absent keys are filled with zero. A key already present is kept even when its value
        // is null.
        if (!sourceEntryMap.containsKey("debitori"))
            sourceEntryMap.put("debitori", BigDecimal.ZERO);
        if (!sourceEntryMap.containsKey("creditori"))
            sourceEntryMap.put("creditori", BigDecimal.ZERO);
        if (!sourceEntryMap.containsKey("debitlocal"))
            sourceEntryMap.put("debitlocal", BigDecimal.ZERO);
        if (!sourceEntryMap.containsKey("creditlocal"))
            sourceEntryMap.put("creditlocal", BigDecimal.ZERO);
    }


}
