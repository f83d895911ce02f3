/*
 * Collects standard voucher field names into fixed sets and one select string, all built from the
 * Voucher key constants, so a key changed in Voucher changes them too. ALL_HEAD_PROPS holds header
 * keys from Voucher plus period, period.periodtype, book and booktype, while NOREL_HEAD_PROPS
 * holds five plain header names. For entries, the select string joins the header id with
 * entries-prefixed paths, giving "id,entries.seq,entries.edescription,…". NOREL_ENTRY_PROPS keeps
 * four entries-prefixed paths outside that string, and ALL_ENTRY_PROPS repeats both groups as bare
 * names.
 */
package kd.fi.gl.constant;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * 凭证实体标准字段集合
 */
public class VoucherStandardField {
    /**
     * 应出现在 查询参数中 数据来源中的字段
     */
    public static final Set<String> ALL_HEAD_PROPS = ImmutableSet.of(
        Voucher.MODIFIER,Voucher.MTIME,"period","period.periodtype",
        "book","booktype",Voucher.VT,Voucher.ISREVERSE,
        Voucher.BOOKED_D,Voucher.BIZ_D,Voucher.SYS_T,Voucher.SYS,
        Voucher.DESC,Voucher.VDESC,Voucher.CREATOR,Voucher.SUBMITTER,
        Voucher.MAINSTATUS,Voucher.SUPPSTATUS,
        Voucher.DR_LOCA,Voucher.CR_LOCA,Voucher.ISCHECK,Voucher.SOURCEBILL,
        Voucher.SYS_B,Voucher.CASHIER,Voucher.SEND_NOTICE,Voucher.POSTER,
        Voucher.ISPOST,Voucher.PTIME,Voucher.AUDITOR,Voucher.AUDIT_D,
        Voucher.ERROR_STSTUS,Voucher.ERRORMSG,Voucher.CURRENCY_L,
        Voucher.CTIME,Voucher.AUDIT_D,Voucher.MTIME,
        Voucher.BOOKED_D,Voucher.BIZ_D,Voucher.STATUS,Voucher.ATTS);
    /**
     *  应该出现在 查询参数中 数据来源中的字段
     */
    public static final Set<String> NOREL_HEAD_PROPS = ImmutableSet.of("id","billno","canceller","hasreverse", "org");

    /**
     * 凭证分录查询字段
     */
    public static final String VOUCHER_SELECT_ENTRIES_FIELDS = 
    		"id" + ',' +
    		Voucher.E_K + '.' + Voucher.SEQ + ',' +
    		Voucher.E_K + '.' + Voucher.EDESC + ',' + 
    		Voucher.E_K + '.' + "account" + ',' + 
    		Voucher.E_K + '.' + Voucher.CURRENCY + ',' + 
    		Voucher.E_K + '.' + Voucher.MEASUREUNIT + ',' +
    		Voucher.E_K + '.' + Voucher.CR_ORI + ',' + 
    		Voucher.E_K + '.' + Voucher.CR_LOC + ',' + 
    		Voucher.E_K + '.' + Voucher.DR_ORI + ',' + 
    		Voucher.E_K + '.' + Voucher.DR_LOC + ',' + 
    		Voucher.E_K + '.' + Voucher.RATE_L + ',' + // 汇率
    		Voucher.E_K + '.' + Voucher.EXPIREDATE + ',' + 
    		Voucher.E_K + '.' + Voucher.BUSINESSNUM_RECORD + ',' + // 业务编号来源单据
    		Voucher.E_K + '.' + Voucher.BUSINESSNUM + ',' + // 业务编号
    		Voucher.E_K + '.' + Voucher.QTY + ',' + 
    		Voucher.E_K + '.' + "assgrp" + ',' + 
    		Voucher.E_K + '.' + Voucher.DC + ',' +
    		Voucher.E_K + '.' + Voucher.PRICE + ',' + 
    		Voucher.E_K + '.' + Voucher.MAINCF + ',' +
    		Voucher.E_K + '.' + Voucher.MAINCF_ASSGRP + ',' +
    		Voucher.E_K + '.' + Voucher.MAINCF_AMT + ',' +
    		Voucher.E_K + '.' + Voucher.SUPPCF + ',' +
    		Voucher.E_K + '.' + Voucher.SUPPCF_AMT + ',' +
    		Voucher.E_K + '.' + Voucher.EORG + ',' +
    		Voucher.E_K + '.' + Voucher.EPERIOD;


    /**
     * Entry paths that are not in the select string: the entry id, the isdap flag and the two
     * comassist keys, each written with the entries. prefix, such as entries.isdap.
     */
    public static final Set<String> NOREL_ENTRY_PROPS = ImmutableSet.of(
		        Voucher.E_K + ".id",
		        Voucher.E_K + "." + Voucher.IS_DAP,
		        Voucher.E_K + "." + Voucher.COMASSIST1,
		        Voucher.E_K + "." + Voucher.COMASSIST2);
    
    /**
     * Bare entry names without the entries. prefix: the 24 entry fields of the select string plus
     * id, isdap, comassist1 and comassist2, 28 in all. ImmutableSet keeps this listing order when
     * iterated.
     */
    public static final Set<String> ALL_ENTRY_PROPS = ImmutableSet.of("id",
                    Voucher.SEQ,
                    Voucher.IS_DAP,
                    Voucher.COMASSIST1,
                    Voucher.COMASSIST2,
                    Voucher.EDESC,
                    "account",// 标准会计科目
                    Voucher.CURRENCY,
                    Voucher.MEASUREUNIT,
                    Voucher.CR_ORI,
                    Voucher.CR_LOC,
                    Voucher.DR_ORI,
                    Voucher.DR_LOC,
                    Voucher.RATE_L,
                    Voucher.EXPIREDATE,
                    Voucher.BUSINESSNUM_RECORD,
                    Voucher.BUSINESSNUM,
                    Voucher.QTY,
                    "assgrp",
                    Voucher.DC,
                    Voucher.PRICE,
                    Voucher.MAINCF,
                    Voucher.MAINCF_ASSGRP,
                    Voucher.MAINCF_AMT,
                    Voucher.SUPPCF,
                    Voucher.SUPPCF_AMT,
                    Voucher.EORG,
                    Voucher.EPERIOD
    );
}
