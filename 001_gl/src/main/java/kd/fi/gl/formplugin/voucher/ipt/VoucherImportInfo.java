/*
 * Wraps the header of one imported voucher held as a map: organisation, book type, book, booked
 * and business dates, period, and the list of entry maps. The constructor reads these into fields
 * and builds the entry collection from the same entry maps, so changes made through either side
 * land in one map. Setters for the org, book type, book, base currency and period ids write back
 * into the source map. The org number, dates, period number and account table setters change only
 * the field. setBookInfo derives the book id and the base currency id, and the inited flag is kept
 * inside the map so it travels with it.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.format.DateFormatter;

public class VoucherImportInfo {


    private String orgNumber;

    private long orgId;

    private String bookTypeNumber;

    private long bookTypeId;

    private long bookId;

    /**
     * Null when bookeddate is missing or is neither a Timestamp nor a string.
     */
    private Date bookedDate;

    private Date bizDate;

    private String periodNumber;

    /**
     * Not read by the constructor; it stays 0 until setPeriodInfo, even when the imported period
     * map has an id.
     */
    private long periodId;

    /**
     * Stays 0 until setBookInfo or setBaseCurrencyId runs.
     */
    private long baseCurrencyId;

    private VoucherImportBookInfo bookInfo;

    private VoucherImportPeriodInfo periodInfo;

    private long accountTableId;

    /**
     * Built once in the constructor. Its entries wrap the same maps held in the "entries" list.
     */
    private final VoucherImportEntryInfoCollection voucherImportEntryInfoCollection;

    private final Map<String, Object> sourceDataInfoMap;


    protected VoucherImportInfo(Map<String, Object> sourceDataInfoMap) {
        Map<String, Object> orgInfoMap = (Map<String, Object>) sourceDataInfoMap.get("org");
        this.orgNumber = orgInfoMap != null ? (String) orgInfoMap.getOrDefault("number", "") : "";
        // The id must be a Long; the cast does not widen other number types.
        this.orgId = orgInfoMap != null ? (Long) orgInfoMap.getOrDefault("id", 0L) : 0L;
        // A map is used as it is, and a null or empty string gives null. A null result leaves the
        // number as "" and the id as 0.
        Map<String, Object> bookTypeInfoMap = sourceDataInfoMap.get("booktype") instanceof Map
                ? (Map<String, Object>) sourceDataInfoMap.get("booktype")
                : StringUtils.isEmpty((String) sourceDataInfoMap.get("booktype")) ? null : (Map<String, Object>) sourceDataInfoMap.get("booktype");

        this.bookTypeNumber = bookTypeInfoMap != null ? (String) bookTypeInfoMap.getOrDefault("number", "") : "";
        this.bookTypeId = bookTypeInfoMap != null ? (Long) bookTypeInfoMap.getOrDefault("id", 0L) : 0L;
        Map<String, Object> bookInfoMap = (Map<String, Object>) sourceDataInfoMap.get("book");
        this.bookId = bookInfoMap != null ? (Long) bookInfoMap.getOrDefault("id", 0L) : 0L;

        Object bookDateInfo = sourceDataInfoMap.get("bookeddate");
        // A Timestamp is kept as a Date, and a string is parsed as year-month-day. Any other type
        // leaves the date null.
        if (bookDateInfo instanceof Timestamp) {
            this.bookedDate = (Date) bookDateInfo;
        } else if (bookDateInfo instanceof String) {
            this.bookedDate = DateFormatter.yearMonthDayParse((String) bookDateInfo);
        }

        Object bizDateInfo = sourceDataInfoMap.get("bizdate");
        if (bizDateInfo instanceof Timestamp) {
            this.bizDate = (Date) bizDateInfo;
        } else if (bizDateInfo instanceof String) {
            this.bizDate = DateFormatter.yearMonthDayParse((String) bizDateInfo);
        }

        Map<String, Object> periodInfoMap = (Map<String, Object>) sourceDataInfoMap.get("period");
        // With no period map, a placeholder with zero ids, an empty number and null dates is used,
        // so getPeriodInfo is not null after construction.
        if (periodInfoMap == null) {
            this.periodNumber = "";
            this.periodInfo = new VoucherImportPeriodInfo(0, 0, "", null, null);
        } else {
            this.periodNumber = (String) periodInfoMap.getOrDefault("number", "");
            this.periodInfo = new VoucherImportPeriodInfo(
                    (long) periodInfoMap.getOrDefault("id", 0L),
                    (long) periodInfoMap.getOrDefault("periodtype", 0L),
                    (String) periodInfoMap.getOrDefault("number", ""),
                    (Date) periodInfoMap.get("begindate"),
                    (Date) periodInfoMap.get("enddate"));
        }

        // With no "entries" key, an empty list is used only for the collection and is not stored
        // in the map.
        this.voucherImportEntryInfoCollection =
                new VoucherImportEntryInfoCollection((List<Map<String, Object>>) sourceDataInfoMap.getOrDefault("entries", new ArrayList<>()));

        this.sourceDataInfoMap = sourceDataInfoMap;
    }


    protected String getOrgNumber() {
        return orgNumber;
    }

    protected void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }


    protected String getBookTypeNumber() {
        return bookTypeNumber;
    }

    /**
     * A booktype that is not a map, such as a plain string, is replaced by a new map that holds
     * only the number.
     */
    protected void setBookTypeNumber(String bookTypeNumber) {
        Map<String, Object> bookTypeInfoMap =
                sourceDataInfoMap.get("booktype") instanceof Map ? (Map<String, Object>) getSourceDataInfoMap().get("booktype") : new HashMap<>(1);
        bookTypeInfoMap.put("number", bookTypeNumber);
        getSourceDataInfoMap().put("booktype", bookTypeInfoMap);
        this.bookTypeNumber = bookTypeNumber;

    }


    protected Date getBookedDate() {
        return bookedDate;
    }


    protected void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }


    protected Date getBizDate() {
        return bizDate;
    }


    protected void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }


    protected String getPeriodNumber() {
        return periodNumber;
    }


    protected void setPeriodNumber(String periodNumber) {

        this.periodNumber = periodNumber;

    }


    protected Map<String, Object> getSourceDataInfoMap() {
        return sourceDataInfoMap;
    }


    protected long getOrgId() {
        return orgId;
    }


    protected void setOrgId(long orgId) {
        Map<String, Object> orgInfoMap = (Map<String, Object>) getSourceDataInfoMap().getOrDefault("org", new HashMap<>(1));
        orgInfoMap.put("id", orgId);
        getSourceDataInfoMap().put("org", orgInfoMap);
        this.orgId = orgId;
    }

    protected long getBookTypeId() {
        return bookTypeId;
    }


    protected void setBookTypeId(long bookTypeId) {
        // Unlike setBookTypeNumber, this reuses whatever value is under "booktype", so a string
        // there makes the cast throw.
        Map<String, Object> bookTypeInfoMap = (Map<String, Object>) getSourceDataInfoMap().getOrDefault("booktype", new HashMap<>(1));
        bookTypeInfoMap.put("id", bookTypeId);
        getSourceDataInfoMap().put("booktype", bookTypeInfoMap);
        this.bookTypeId = bookTypeId;
    }


    protected VoucherImportBookInfo getBookInfo() {
        return bookInfo;
    }


    /**
     * A null book writes 0 for both the book id and the base currency id. bookInfo then becomes
     * null, so getBaseCurrcncyNumber returns "" and getPeriodTypeId returns 0.
     */
    protected void setBookInfo(VoucherImportBookInfo bookInfo) {
        setBookId(bookInfo != null ? bookInfo.getId() : 0L);
        setBaseCurrencyId(bookInfo != null ? bookInfo.getBaseCurrencyId() : 0L);
        this.bookInfo = bookInfo;
    }

    protected long getBookId() {
        return bookId;
    }


    protected void setBookId(long bookId) {

        Map<String, Object> bookInfoMap = (Map<String, Object>) getSourceDataInfoMap().getOrDefault("book", new HashMap<>(1));
        bookInfoMap.put("id", bookId);
        getSourceDataInfoMap().put("book", bookInfoMap);
        this.bookId = bookId;
    }

    protected long getBaseCurrencyId() {
        return baseCurrencyId;
    }


    protected String getBaseCurrcncyNumber() {
        return getBookInfo() == null ? "" : getBookInfo().getBaseCurrencyNumber();
    }


    protected void setBaseCurrencyId(long baseCurrencyId) {
        // The base currency is stored under the "localcur" key, not under "currency".
        Map<String, Object> localCurrencyInfoMap = (Map<String, Object>) getSourceDataInfoMap().getOrDefault("localcur", new HashMap<>(1));
        localCurrencyInfoMap.put("id", baseCurrencyId);
        getSourceDataInfoMap().put("localcur", localCurrencyInfoMap);
        this.baseCurrencyId = baseCurrencyId;
    }


    /**
     * A null period writes zero ids and null dates into the map and sets the field to null. The
     * period number key is never touched here.
     */
    protected void setPeriodInfo(VoucherImportPeriodInfo periodInfo) {
        Map<String, Object> periodInfoMap =  (Map<String, Object>)getSourceDataInfoMap().getOrDefault("period", new HashMap<>(3));
        if(periodInfo == null) {
            this.periodId = 0;
            periodInfoMap.put("id", 0L);
            periodInfoMap.put("periodtype", 0L);
            periodInfoMap.put("begindate", null);
            periodInfoMap.put("enddate", null);
        }else{
            this.periodId = periodInfo.getId();
            periodInfoMap.put("id", periodInfo.getId());
            periodInfoMap.put("periodtype", periodInfo.getPeriodTypeId());
            periodInfoMap.put("begindate", periodInfo.getBeginDate());
            periodInfoMap.put("enddate", periodInfo.getEndDate());
        }
        getSourceDataInfoMap().put("period", periodInfoMap);
        this.periodInfo = periodInfo;
    }


    protected VoucherImportPeriodInfo getPeriodInfo() {
        return periodInfo;
    }


    protected long getPeriodId() {
        return periodId;
    }


    /**
     * Taken from the book info, not from periodInfo.
     */
    protected long getPeriodTypeId() {
        return getBookInfo() == null ? 0 : getBookInfo().getPeriodTypeId();
    }


    protected long getAccountTableId() {
        return accountTableId;
    }


    protected void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }


    protected VoucherImportEntryInfoCollection getVoucherImportEntryInfoCollection() {
        return voucherImportEntryInfoCollection;
    }


    /**
     * Reads the raw list from the map, so it is null when the source had no "entries" key.
     */
    protected List<Map<String, Object>> getEntryInfoMapList() {
        return (List<Map<String, Object>>) getSourceDataInfoMap().get("entries");
    }


    protected void setInited() {
        sourceDataInfoMap.put("inited", true);
    }


    /**
     * Defaults to false when the flag was never set.
     */
    protected Boolean isInited() {
        return (Boolean) sourceDataInfoMap.getOrDefault("inited", false);
    }


}
