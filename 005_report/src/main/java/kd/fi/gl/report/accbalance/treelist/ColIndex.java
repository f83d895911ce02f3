/*
 * Maps the columns of a result row layout to their positions in the row array, so report code can
 * read and write cells by position instead of by name. The factory instance(RowMeta) looks up the
 * named columns and collects every BigDecimal column and every column whose name starts with
 * "comassist". It also reserves five positions past the last field for values that RowWrap and
 * RowWrapGroup write later. The fluent setters return the same object so the factory can chain
 * them, and the getters are then read by those classes.
 */
package kd.fi.gl.report.accbalance.treelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class ColIndex {
    /**
     * Positions of the appended tree columns (row id, parent id, group-node flag); each lies past
     * the last field of the source RowMeta.
     */
    private int rowid;
    private int pid;
    private int isgroupnode;

    private int porgid;
    private int accountId;
    private int currencyId;
    private int measureunit;
    private int orgId;

    private int orgName;

    private int forgName;

    private int assgrp;

    /**
     * Positions of every column whose name starts with "comassist", in field order.
     */
    private List<Integer> comassists;

    /**
     * Positions of every BigDecimal column; RowWrapGroup sums exactly these when it builds
     * organisation subtotal rows.
     */
    private List<Integer> amounts;

    /**
     * Private so that instances come only from the factories.
     */
    private ColIndex() {

    }

    public static ColIndex instance() {
        return new ColIndex();
    }

    public static ColIndex instance(RowMeta rowMeta) {

        ColIndex colIndex = instance();

        // Each position is stored as the lookup returns it; RowWrap.join treats a negative
        // position as an absent column and contributes an empty string for it.
        int orgColIndex = rowMeta.getFieldIndex("org", false);
        int accIdIndex = rowMeta.getFieldIndex("accountnumber", false);
        int porgidIndex = rowMeta.getFieldIndex("porgid", false);
        int measureunitIndex = rowMeta.getFieldIndex("measureunit", false);
        int currencyIndex = rowMeta.getFieldIndex("currency", false);

        // -1 marks assgrp as absent; the lookup runs only when a field of exactly that name
        // exists.
        int assgrpIndex = -1;

        if (Arrays.stream(rowMeta.getFields()).anyMatch((x) -> "assgrp".equals(x.getName()))) {
            assgrpIndex = rowMeta.getFieldIndex("assgrp", false);
        }

        List<Integer> amountIndexes = new ArrayList<>(8);
        List<Integer> comassistIndexes = new ArrayList<>(8);

        Field[] fields = rowMeta.getFields();
        Field field;
        // One pass fills both lists in field order, so a BigDecimal column whose name starts with
        // "comassist" lands in both.
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            if (field.getDataType().getJavaType() == BigDecimal.class) {
                amountIndexes.add(i);
            }

            if (field.getName().startsWith("comassist")) {
                comassistIndexes.add(i);
            }
        }

        // The appended columns start right after the last field: with 20 fields, orgName is 20,
        // forgName 21, rowid 22, pid 23 and isgroupnode 24, so row arrays need at least field
        // count plus five cells.
        int cols = rowMeta.getFieldCount();
        int orgNameIndex = cols;
        int forgNameIndex = orgNameIndex + 1;
        int rowidIndex = forgNameIndex + 1;
        int pidIndex = rowidIndex + 1;
        int isgroupnodeIndex = pidIndex + 1;

        colIndex
                .rowid(rowidIndex)
                .pid(pidIndex)
                .porgid(porgidIndex)
                .currencyId(currencyIndex)
                .measureunit(measureunitIndex)
                .forgName(forgNameIndex)
                .isgroupnode(isgroupnodeIndex)
                .accountId(accIdIndex)
                .orgId(orgColIndex)
                .orgName(orgNameIndex)
                .assgrp(assgrpIndex)
                .amounts(amountIndexes)
                .comassists(comassistIndexes);

        return colIndex;
    }

    public int getRowid() {
        return rowid;
    }

    public ColIndex rowid(int rowid) {
        this.rowid = rowid;
        return this;
    }

    public int getPid() {
        return pid;
    }

    public ColIndex pid(int pid) {
        this.pid = pid;
        return this;
    }

    public int getIsgroupnode() {
        return isgroupnode;
    }

    public ColIndex isgroupnode(int isgroupnode) {
        this.isgroupnode = isgroupnode;
        return this;
    }

    public int getPorgid() {
        return porgid;
    }

    public ColIndex porgid(int porgid) {
        this.porgid = porgid;
        return this;
    }

    public int getAccountId() {
        return accountId;
    }

    public ColIndex accountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public ColIndex currencyId(int currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public int getMeasureunit() {
        return measureunit;
    }

    public ColIndex measureunit(int measureunit) {
        this.measureunit = measureunit;
        return this;
    }

    public int getOrgId() {
        return orgId;
    }

    public ColIndex orgId(int orgId) {
        this.orgId = orgId;
        return this;
    }

    public int getOrgName() {
        return orgName;
    }

    public ColIndex orgName(int orgName) {
        this.orgName = orgName;
        return this;
    }

    public int getForgName() {
        return forgName;
    }

    public ColIndex forgName(int forgName) {
        this.forgName = forgName;
        return this;
    }

    public int getAssgrp() {
        return assgrp;
    }

    public ColIndex assgrp(int assgrp) {
        this.assgrp = assgrp;
        return this;
    }

    public List<Integer> getAmounts() {
        return amounts;
    }

    public ColIndex amounts(List<Integer> amounts) {
        this.amounts = amounts;
        return this;
    }

    public List<Integer> getComassists() {
        return comassists;
    }

    public ColIndex comassists(List<Integer> comassists) {
        this.comassists = comassists;
        return this;
    }
}
