/*
 * Accumulates a batch of opening-balance rows. Each add puts the row's account, assgrp, currency
 * and measureunit ids into de-duplicated sets and keeps one set of comassist values per index. It
 * also maps a composite key of the row's dimensions to a new InitBalInfo built from that row. The
 * getters hand out the live collections, and clear empties them so the same instance can gather
 * the next batch with the same comsize.
 */
package kd.fi.gl.closeinit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;

/**
 * 批量收集期初余额行数据中的科目、核算维度、币别、计量单位等id
 */
public class BatchInitInfo {
    /** 科目、核算维度组合、币别、计量单位的id集合 */
    Set<Long> accounts = new HashSet<>(5000);
    Set<Long> assgrps = new HashSet<>(10000);
    Set<Long> currencys = new HashSet<>(10);
    Set<Long> measureunits = new HashSet<>(10);

    /** 按序号（1..comsize）存各个多核算项的值 */
    Map<Integer, Set<Long>> comassist = new HashMap<>(2);
    /** key=组织、核算体系、科目表、科目、核算维度、币别、计量单位及多核算项拼接，
     *  value=该行数据对应的InitBalInfo */
    Map<String, InitBalInfo> initBals = new HashMap<>(10000);
    /**
     * Number of comassist columns read from each row, fixed for the instance. With 0, no comassist
     * sets are created and keys end after measureunit.
     */
    int comsize;

    public BatchInitInfo(int comsize) {
        this.comsize = comsize;
    }

    public void add(Row initBal, long startPeriodId) {
        this.accounts.add(initBal.getLong("account"));
        this.assgrps.add(initBal.getLong("assgrp"));
        this.currencys.add(initBal.getLong("currency"));
        this.measureunits.add(initBal.getLong("measureunit"));
        // A later row with the same key replaces the earlier InitBalInfo, so the map holds one
        // entry per distinct dimension combination.
        this.initBals.put(getKey(initBal), new InitBalInfo(initBal, startPeriodId, comsize));
        for (int i = 1; i <= comsize; i++) {
            Set<Long> set = comassist.computeIfAbsent(i, x -> new HashSet<>());
            set.add(initBal.getLong("comassist" + i));
        }
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public Set<Long> getAssgrps() {
        return assgrps;
    }

    public Set<Long> getCurrencys() {
        return currencys;
    }

    public Set<Long> getMeasureunits() {
        return measureunits;
    }

    public Map<String, InitBalInfo> getInitBal() {
        return initBals;
    }

    public Map<Integer, Set<Long>> getComassist() {
        return comassist;
    }

    /**
     * Example with comsize 2: org 1, booktype 2, accounttable 3, account 4, assgrp 5, currency 6,
     * measureunit 7, comassist1 8 and comassist2 9 give "1-2-3-4-5-6-7-8-9".
     */
    private String getKey(Row initBal) {
        String key = String.join("-"
                , initBal.getString("org")
                , initBal.getString("booktype")
                , initBal.getString("accounttable")
                , initBal.getString("account")
                , initBal.getString("assgrp")
                , initBal.getString("currency")
                , initBal.getString("measureunit")
        );
        StringBuilder sb = new StringBuilder(key);
        for (int i = 1; i <= comsize; i++) {
            sb.append("-").append(initBal.getLong("comassist" + i));
        }
        return sb.toString();
    }
    public void clear(){
        this.accounts.clear();
        this.assgrps.clear();
        this.currencys.clear();
        this.measureunits.clear();
        this.initBals.clear();
        this.comassist.clear();
    }

}
