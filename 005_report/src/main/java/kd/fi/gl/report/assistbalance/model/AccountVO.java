/*
 * Holds one account's details, keyed by an id fixed at construction, with every other field filled
 * in through setters. The Boolean setters store false for null, and getDc falls back to debit, so
 * reads never return null for these. convertTo and toString both join number and name only, so
 * versions with different ids but the same number and name give equal keys.
 */
package kd.fi.gl.report.assistbalance.model;

/**
 * The account details the assist balance report needs, by account id.
 */
public class AccountVO {

    /**
     * The only field the constructor sets; the others stay null or false until their setters run.
     */
    private final long id;
    private Long masterId;
    private String number;
    private String name;
    private Integer dc;
    private Integer level;
    private boolean isLeaf;
    private boolean isQty;
    private boolean isAssist;

    public AccountVO(long id) {
        this.id = id;
    }

    /** The key the account sums under across orgs. */
    public AccountDistinctKey convertTo() {
        // The key leaves out id and masterId, so this account's rows in different orgs sum
        // together whenever number and name match.
        return new AccountDistinctKey(number, name);
    }

    public long getId() {
        return id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 1 debit, -1 credit. */
    public int getDc() {
        // An unset direction reads as 1, so an account without dc counts as debit.
        return dc == null ? 1 : dc;
    }

    public void setDc(Integer dc) {
        this.dc = dc;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        // Boolean.TRUE.equals maps both null and false to false, so an unset flag reads as false;
        // the two setters below work the same way.
        this.isLeaf = Boolean.TRUE.equals(isLeaf);
    }

    public boolean isQty() {
        return isQty;
    }

    public void setIsQty(Boolean isQty) {
        this.isQty = Boolean.TRUE.equals(isQty);
    }

    public boolean isAssist() {
        return isAssist;
    }

    public void setIsAssist(Boolean isAssist) {
        this.isAssist = Boolean.TRUE.equals(isAssist);
    }

    @Override
    public String toString() {
        return number + "_" + name;
    }
}
