/*
 * Seeds preset data for the bizapp in CAL_APPID into the ai tables during an upgrade: one amount
 * type with four entries, four common filters with their material field mappings, and one
 * data-fetch rule with six entries. beforeExecuteSqlWithResult does nothing when a rule for that
 * bizapp already exists under the root org. Otherwise it calls insertAmountType (only when no
 * amount type has that bizapp), then insertCommonFilter, then insertRecdataRule. This order
 * matters because the rule entries point at an amount-type entry id and at filter ids written
 * earlier. Each insert method opens its own TX.requiresNew handle and first checks for its own
 * fixed ids, so a rerun skips the parts already present.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 预置存货核算（/KIUHEXROK3D）的导入核算数据:
 * 1. 金额类型
 * 2. 公共过滤条件及取数字段
 * 3. 取数规则
 * 根组织下已有该应用的取数规则时不做处理。
 */
public class CalPreinsdataInsertService implements IUpgradeService {
    /**
     * Bizapp value that both existence checks in beforeExecuteSqlWithResult filter on. It is also
     * written into the amount-type header. The rule header writes the same literal inline rather
     * than this constant, so the two must be changed together.
     */
    private static final String CAL_APPID = "/KIUHEXROK3D";

    /**
     * Amount-type header row, keyed by FID. Its FMASTERID is set to the same id, and its FBIZAPP
     * is the value the bizapp check matches.
     */
    private static final String T_AI_AMOUNTTYPE = "INSERT INTO t_ai_amounttype (FID, FCREATETIME, FMODIFYTIME, FMODIFIERID, FORGID, FMASTERID, FNUMBER, FBIZAPP) VALUES (?,?,?,?,?,?,?,?)";

    /**
     * Entry rows hang off the header through FID and are addressed by FENTRYID, the id that rule
     * entries later store as their amount type.
     */
    private static final String T_AI_AMOUNTTYPEENTRY = "INSERT INTO t_ai_amounttypeentry (FID, FENTRYID, FSEQ, FCREATETIME, FMODIFYTIME, FMODIFIERID, FORGID, FMASTERID, FNUMBER, FBIZAPP) VALUES (?,?,?,?,?,?,?,?,?,?)";

    /**
     * Locale rows join back to an amount-type entry through FENTRYID. The current code writes one
     * zh_CN row and one zh_TW row per entry.
     */
    private static final String T_AI_AMOUNTTYPEENTRY_L = "INSERT INTO t_ai_amounttypeentry_l (FPKID, FENTRYID, FLOCALEID, FNAME) VALUES (?,?,?,?)";

    /**
     * Fourteen placeholders. Parameter arrays must follow this column order, with FPERIOD,
     * FBIZORG, FPRESET and FDETAILRULE sitting in positions 9, 11, 12 and 14.
     */
    private static final String T_AI_REC_COMMON_FILTER = "INSERT INTO t_ai_rec_common_filter (FID, FCREATETIME, FMODIFYTIME, FMODIFIERID, FORGID, FMASTERID, FNUMBER, FENTITY, FPERIOD, FBIZDATE, " +
            "FBIZORG, FPRESET, FITEMCLASSTYPE, FDETAILRULE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String T_AI_REC_COMMON_FILTER_L = "INSERT INTO t_ai_rec_common_filter_l (FPKID, FID, FLOCALEID, FNAME) VALUES (?,?,?,?)";

    /**
     * The assist columns are listed out of numeric order (2, 1, 3, 4, 5, 7, 6, 0), so parameter
     * positions follow this text, not the column suffixes.
     */
    private static final String T_AI_REC_COMMON_ENTRY = "INSERT INTO t_ai_rec_common_entry (FID, FENTRYID, FSEQ, FBIZASSIST2, FBIZASSIST1, FBIZASSIST3, FBIZASSIST4, FBIZASSIST5, FBIZASSIST7, FBIZASSIST6, FBIZASSIST0) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Maps the generic field keys basedata0 and basedata1 of a common filter to a base-data entity
     * and a display name.
     */
    private static final String T_AI_ACCTFIELDMAPENTRY = "INSERT INTO t_ai_acctfieldmapentry (FID, FSEQ, FENTRYID, FDATATYPE, FENTITYID, FFIELDNAME, FFIELDKEY) VALUES (?,?,?,?,?,?,?)";

    /**
     * Sixteen placeholders. FCREATEORGID, FUSEORG and FORGID all receive the root org id in
     * insertRecdataRule.
     */
    private static final String T_AI_RECDATARULE = "INSERT INTO t_ai_recdatarule (FID, FNUMBER, FCREATETIME, FMODIFYTIME, FCREATORID, FMODIFIERID, FCREATEORGID, FUSEORG, FORGID, FMASTERID, FBIZAPP, FSTATUS, " +
            "FENABLE, FCTRLSTRATEGY, FPRESET, FAMOUNTTYPE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Links a rule (FID) to a base-data entity number under its own FPKID.
     */
    private static final String T_AI_RECDATARULE_ASSIST = "INSERT INTO t_ai_recdatarule_assist (FPKID,FID,FBASEDATAID) VALUES(?,?,?)";

    private static final String T_AI_RECDATARULE_L = "INSERT INTO t_ai_recdatarule_l (FPKID, FID, FLOCALEID, FNAME) VALUES (?,?,?,?)";

    /**
     * Fifteen placeholders. FAMOUNTTYPE takes an amount-type entry id and FCOMMONFILTER a
     * common-filter id, so both referenced rows should exist before rules are used.
     */
    private static final String T_AI_RECDATARULEENTRY = "INSERT INTO t_ai_recdataruleentry (FID, FSEQ, FENTRYID, FDATATYPE, FBIZOBJ, FAMOUNTTYPE, FDETAILRULE, FDATAFILTER, FCOMMONFILTER, FAMOUNT, " +
            "FAMOUNTEXP, FAMOUNTEXP_TAG, FDISABLE, FDATAFILTERDESC, FDATAFILTER_TAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);

        // The root org anchors both the "already done" test and every org column written below.
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        QFilter qFilter = new QFilter("bizapp", "=", CAL_APPID);
        qFilter = qFilter.and("org", "=", rootOrgId);
        // A preset rule for this bizapp under the root org is taken to mean the seed data is
        // complete, so nothing else is checked or written.
        if (QueryServiceHelper.exists("ai_recdatarule", qFilter.toArray())) {
            return upgradeResult;
        }

        // All writes go through the "ai" route with raw SQL, while the existence checks query by
        // entity name through QueryServiceHelper.
        DBRoute route = new DBRoute("ai");

        // Unlike the rule check, this test has no org condition. An amount type with this bizapp
        // under any org suppresses the insert.
        if (!QueryServiceHelper.exists("ai_amount_type", new QFilter("bizapp", "=", CAL_APPID).toArray())) {
            insertAmountType(route, rootOrgId);
        }

        // No outer guard is needed here: the method returns early if any of its four filter ids
        // already exists.
        insertCommonFilter(route, rootOrgId);

        // Runs last because its entries reference the amount-type entry 834489372958022656 and the
        // filter ids inserted by the previous calls.
        insertRecdataRule(route, rootOrgId);

        return upgradeResult;
    }

    /**
     * Writes one header, its four entries and eight locale rows inside one TX.requiresNew handle.
     */
    private void insertAmountType(DBRoute route, Long rootOrgId) {
        try(TXHandle txHandle = TX.requiresNew()) {
            // Repeats the caller's bizapp test by fixed id, so the header cannot be inserted twice
            // under the same primary key.
            if (QueryServiceHelper.exists("ai_amount_type", new QFilter("id", "=", 747672260315210752L).toArray())) {
                return;
            }
            // Creation and modification times both take the current moment, the modifier is 0, and
            // FMASTERID equals FID.
            Object[] typeParams =  new Object[]{747672260315210752L, new Date(), new Date(), 0L, rootOrgId, 747672260315210752L, (char) 32, CAL_APPID};
            DB.execute(route, T_AI_AMOUNTTYPE, typeParams);

            List<Object[]> entryParams = new ArrayList<>();
            // Sequence numbers 1 to 4 pair with numbers YS-100 to YS-400. The time columns are
            // null here, unlike the header. The third entry (834489372958022656) is the one every
            // rule entry points to.
            entryParams.add(new Object[]{747672260315210752L, 747672260399140864L, 1, null, null, 0, rootOrgId, 0, "YS-100", (char) 32});
            entryParams.add(new Object[]{747672260315210752L, 830391068422849536L, 2, null, null, 0, rootOrgId, 0, "YS-200", (char) 32});
            entryParams.add(new Object[]{747672260315210752L, 834489372958022656L, 3, null, null, 0, rootOrgId, 0, "YS-300", (char) 32});
            entryParams.add(new Object[]{747672260315210752L, 834489372958022657L, 4, null, null, 0, rootOrgId, 0, "YS-400", (char) 32});
            DB.executeBatch(route, T_AI_AMOUNTTYPEENTRY, entryParams);

            // The list is reused for the 4-column locale SQL. Without clear(), the 10-value entry
            // arrays would be sent again with the wrong parameter count.
            entryParams.clear();
            // Both locale rows of the first entry use resource key _0, so zh_CN and zh_TW get the
            // same text. The later entries use a separate key for each locale.
            entryParams.add(new Object[]{"0AU/AZ92W8AU", 747672260399140864L, "zh_CN", ResManager.loadKDString("原材料", "CalPreinsdataInsertService_0",
                    "fi-gl-upgradeservice", new Object[0])});
            entryParams.add(new Object[]{"0AU/AZ92W8AV", 747672260399140864L, "zh_TW", ResManager.loadKDString("原材料", "CalPreinsdataInsertService_0",
                    "fi-gl-upgradeservice", new Object[0])});
            entryParams.add(new Object[]{"0L+A+HAP3X8Y", 830391068422849536L, "zh_CN", ResManager.loadKDString("自制半成品", "CalPreinsdataInsertService_1",
                    "fi-gl-upgradeservice", new Object[0])});
            entryParams.add(new Object[]{"0L+A+HAP3X8Z", 830391068422849536L, "zh_TW", ResManager.loadKDString("自製半成品", "CalPreinsdataInsertService_2",
                    "fi-gl-upgradeservice", new Object[0])});
            entryParams.add(new Object[]{"0LGYQS13K7+V", 834489372958022656L, "zh_CN", ResManager.loadKDString("库存商品", "CalPreinsdataInsertService_3",
                    "fi-gl-upgradeservice", new Object[0])});
            entryParams.add(new Object[]{"0LGYQS13K7+W", 834489372958022656L, "zh_TW", ResManager.loadKDString("庫存商品", "CalPreinsdataInsertService_4",
                    "fi-gl-upgradeservice", new Object[0])});
            entryParams.add(new Object[]{"0LGYQS13K7+X", 834489372958022657L, "zh_CN", ResManager.loadKDString("副产品", "CalPreinsdataInsertService_5",
                    "fi-gl-upgradeservice", new Object[0])});
            entryParams.add(new Object[]{"0LGYQS13K7+Y", 834489372958022657L, "zh_TW", ResManager.loadKDString("副產品", "CalPreinsdataInsertService_6",
                    "fi-gl-upgradeservice", new Object[0])});
            // FPKID values are fixed literals, so each locale row has a stable key across
            // installations.
            DB.executeBatch(route, T_AI_AMOUNTTYPEENTRY_L, entryParams);
        }
    }

    /**
     * Writes four filter headers, eight locale rows, four entry rows and eight field-map rows in
     * one TX.requiresNew handle.
     */
    private void insertCommonFilter(DBRoute route, Long rootOrgId) {
        try(TXHandle txHandle = TX.requiresNew()) {
            // 已存在任一预置的公共过滤条件时跳过
            if (QueryServiceHelper.exists("ai_rec_common_filter", new QFilter("id", "in", new Long[]{834481416363334656L, 834482879521162240L,
                    834483745972093952L, 834484811123983360L}).toArray())) {
                return;
            }
            // Four filter rows are built (capacity 8 is only an initial size). Each row has
            // FMASTERID equal to FID, FBIZORG "calorg", FPRESET "1" and FDETAILRULE 1.
            List<Object[]> filterParams = new ArrayList<>(8);
            // One timestamp shared by every row so creation and modification times match.
            Date currentDate = new Date();
            // 余额表
            filterParams.add(new Object[]{834481416363334656L, currentDate, currentDate, 0, rootOrgId, 834481416363334656L, "YS-CAL-001",
                    "cal_balance", " ", " ", "calorg", "1", " ", 1});

            // 核算成本记录 按期间
            filterParams.add(new Object[]{834482879521162240L, currentDate, currentDate, 0, rootOrgId, 834482879521162240L, "YS-CAL-002",
                    "cal_costrecord_subentity", "period", " ", "calorg", "1", " ", 1});
            // 核算成本记录 按 writeoffperiod
            filterParams.add(new Object[]{834483745972093952L, currentDate, currentDate, 0, rootOrgId, 834483745972093952L, "YS-CAL-003",
                    "cal_costrecord_subentity", "writeoffperiod", " ", "calorg", "1", " ", 1});
            // 成本调整单 按期间
            filterParams.add(new Object[]{834484811123983360L, currentDate, currentDate, 0, rootOrgId, 834484811123983360L, "YS-CAL-004",
                    "cal_costadjust_subentity", "period", " ", "calorg", "1", " ", 1});

            // The two cost-record filters differ only in the field given as FPERIOD ("period" vs
            // "writeoffperiod"). The balance filter leaves FPERIOD blank.
            DB.executeBatch(route, T_AI_REC_COMMON_FILTER, filterParams);
            // Cleared because the locale batch below uses its own list. The list is not used
            // again.
            filterParams.clear();

            // Two locale rows per filter, linked through FID and given fixed FPKID values.
            List<Object[]> filterLParams = new ArrayList<>(8);
            filterLParams.add(new Object[]{"0LGX8SXT/LQZ", 834481416363334656L,  "zh_CN", ResManager.loadKDString("期初取数", "CalPreinsdataInsertService_7",
                    "fi-gl-upgradeservice", new Object[0])});
            filterLParams.add(new Object[]{"0LGX8SXT/LR+", 834481416363334656L,  "zh_TW", ResManager.loadKDString("期初取數", "CalPreinsdataInsertService_8",
                    "fi-gl-upgradeservice", new Object[0])});
            filterLParams.add(new Object[]{"0LGXIFOK3M1K", 834482879521162240L,  "zh_CN", ResManager.loadKDString("核算成本记录", "CalPreinsdataInsertService_9",
                    "fi-gl-upgradeservice", new Object[0])});
            filterLParams.add(new Object[]{"0LGXIFOK3M1L", 834482879521162240L,  "zh_TW", ResManager.loadKDString("核算成本記錄", "CalPreinsdataInsertService_10",
                    "fi-gl-upgradeservice", new Object[0])});
            filterLParams.add(new Object[]{"0LGXORY52/VU", 834483745972093952L,  "zh_CN", ResManager.loadKDString("核算成本记录(成本科目)", "CalPreinsdataInsertService_11",
                    "fi-gl-upgradeservice", new Object[0])});
            filterLParams.add(new Object[]{"0LGXORY52/VV", 834483745972093952L,  "zh_TW", ResManager.loadKDString("核算成本記錄(成本科目)", "CalPreinsdataInsertService_12",
                    "fi-gl-upgradeservice", new Object[0])});
            filterLParams.add(new Object[]{"0LGXWIMVKB98", 834484811123983360L,  "zh_CN", ResManager.loadKDString("成本调整单", "CalPreinsdataInsertService_13",
                    "fi-gl-upgradeservice", new Object[0])});
            filterLParams.add(new Object[]{"0LGXWIMVKB99", 834484811123983360L,  "zh_TW", ResManager.loadKDString("成本調整單", "CalPreinsdataInsertService_14",
                    "fi-gl-upgradeservice", new Object[0])});
            // Display names go through ResManager.loadKDString under keys _7 to _14.
            DB.executeBatch(route, T_AI_REC_COMMON_FILTER_L, filterLParams);
            filterLParams.clear();

            // One entry row per filter, each with FENTRYID distinct from the filter id.
            List<Object[]> entryParams = new ArrayList<>();
            // Positions follow the SQL's column order, so "material" lands in FBIZASSIST1 and
            // "material.group" in FBIZASSIST0. That matches the field map below, where basedata1
            // is bd_material and basedata0 is bd_materialgroup.
            entryParams.add(new Object[]{834481416363334656L, 834481416598258690L, 1, " ",
                    "material", " ", " ", " ", " ", " ", "material.group"});
            // Cost records reach the material through "entry.", whereas the cost adjustment row
            // further down uses "entryentity.". The path must fit each entity's own structure.
            entryParams.add(new Object[]{834482879521162240L, 834482879563062274L, 1, " ",
                    "entry.material", " ", " ", " ", " ", " ", "material.group"});
            entryParams.add(new Object[]{834483745972093952L, 834483746039159810L, 1, " ",
                    "entry.material", " ", " ", " ", " ", " ", "material.group"});
            entryParams.add(new Object[]{834484811123983360L, 834484811199437826L, 1, " ",
                    "entryentity.material", " ", " ", " ", " ", " ", "material.group"});

            // Written before the field map, although both share the same transaction.
            DB.executeBatch(route, T_AI_REC_COMMON_ENTRY, entryParams);
            entryParams.clear();

            // Two mapping rows per filter: seq 1 maps basedata0 to bd_materialgroup, and seq 2
            // maps basedata1 to bd_material. The data-type column is "1" in every row.
            List<Object[]> fieldParams = new ArrayList<>();
            // Resource keys _15 and _16 are reused for all four filters, so one translation covers
            // every mapping row with that name.
            fieldParams.add(new Object[]{834481416363334656L, 1, 834481416598215682L, "1", "bd_materialgroup",
                    ResManager.loadKDString("物料分类", "CalPreinsdataInsertService_15",
                            "fi-gl-upgradeservice", new Object[0]), "basedata0"});
            fieldParams.add(new Object[]{834481416363334656L, 2, 834481416598215683L, "1", "bd_material",
                    ResManager.loadKDString("物料", "CalPreinsdataInsertService_16",
                            "fi-gl-upgradeservice", new Object[0]), "basedata1"});
            fieldParams.add(new Object[]{834482879521162240L, 1, 834483032722310144L, "1", "bd_materialgroup",
                    ResManager.loadKDString("物料分类", "CalPreinsdataInsertService_15",
                            "fi-gl-upgradeservice", new Object[0]), "basedata0"});
            fieldParams.add(new Object[]{834482879521162240L, 2, 834483032722310145L, "1", "bd_material",
                    ResManager.loadKDString("物料", "CalPreinsdataInsertService_16",
                            "fi-gl-upgradeservice", new Object[0]), "basedata1"});
            fieldParams.add(new Object[]{834483745972093952L, 1, 834483746039202818L, "1", "bd_materialgroup",
                    ResManager.loadKDString("物料分类", "CalPreinsdataInsertService_15",
                            "fi-gl-upgradeservice", new Object[0]), "basedata0"});
            fieldParams.add(new Object[]{834483745972093952L, 2, 834483746039202819L, "1", "bd_material",
                    ResManager.loadKDString("物料", "CalPreinsdataInsertService_16",
                            "fi-gl-upgradeservice", new Object[0]), "basedata1"});
            fieldParams.add(new Object[]{834484811123983360L, 1, 834484811199480834L, "1", "bd_materialgroup",
                    ResManager.loadKDString("物料分类", "CalPreinsdataInsertService_15",
                            "fi-gl-upgradeservice", new Object[0]), "basedata0"});
            fieldParams.add(new Object[]{834484811123983360L, 2, 834484811199480835L, "1", "bd_material",
                    ResManager.loadKDString("物料", "CalPreinsdataInsertService_16",
                            "fi-gl-upgradeservice", new Object[0]), "basedata1"});

            // Eight rows in one batch, each keyed by its own fixed FENTRYID.
            DB.executeBatch(route, T_AI_ACCTFIELDMAPENTRY, fieldParams);
        }
    }

    /**
     * Inserts the rule header, two locale names, six entries and one assist link in one
     * TX.requiresNew handle.
     */
    private void insertRecdataRule(DBRoute route, Long rootOrgId) {
        // 取数规则
        try(TXHandle txHandle = TX.requiresNew()) {
            // Guards by the rule's fixed id. The caller already checked bizapp plus root org, so
            // this mainly prevents a duplicate key if another rule with this bizapp exists
            // elsewhere.
            if (QueryServiceHelper.exists("ai_recdatarule", new QFilter("id", "=", 748300133992497152L).toArray())) {
                return;
            }
            Date currentDate = new Date();
            // FNUMBER, FSTATUS, FENABLE, FCTRLSTRATEGY and FPRESET are single characters taken as
            // given. FAMOUNTTYPE on the header is 0, while each entry carries its own amount type.
            Object[] params = new Object[]{748300133992497152L, (char) 32, currentDate, currentDate, 0, 0, rootOrgId, rootOrgId, rootOrgId, 748300133992497152L, "/KIUHEXROK3D",
                (char) 67, (char) 48, '6', '0', 0};
            DB.execute(route, T_AI_RECDATARULE, params);

            // The list is reused for three SQLs with 4, 15 and 3 parameters, so it is cleared
            // before each refill.
            List<Object[]> fieldLParams = new ArrayList<>(24);
            fieldLParams.add(new Object[]{"0AX/N94Q7PNS", 748300133992497152L, "zh_CN",
                    ResManager.loadKDString("存货核算取数", "CalPreinsdataInsertService_17",
                            "fi-gl-upgradeservice", new Object[0])});
            fieldLParams.add(new Object[]{"0AX/N94Q7PNT", 748300133992497152L, "zh_TW",
                    ResManager.loadKDString("存貨核算取數", "CalPreinsdataInsertService_18",
                            "fi-gl-upgradeservice", new Object[0])});
            // Names the rule once per locale, using keys _17 and _18.
            DB.executeBatch(route, T_AI_RECDATARULE_L, fieldLParams);
            // The six entries below all use amount-type entry 834489372958022656. Balance rows
            // refer to filter YS-CAL-001, cost-record rows to YS-CAL-002 and adjustment rows to
            // YS-CAL-004.
            fieldLParams.clear();
            // 余额表 期末实际成本
            fieldLParams.add(new Object[]{748300133992497152L, 1, 834498761865583616L, "0",
                    "cal_balance", 834489372958022656L, " ", " ", 834481416363334656L,
                    ResManager.loadKDString("期末实际成本", "CalPreinsdataInsertService_19",
                            "fi-gl-upgradeservice", new Object[0]), " ", "periodendactualcost", 0,
                    ResManager.loadKDString("导入期间 <  (  会计年度  * 100 +  期间数  )  and  结束期间  >=  (  会计年度  * 100 +  期间数  )", "CalPreinsdataInsertService_20",
                            "fi-gl-upgradeservice", new Object[0]), "{\"expression\":\"period <  (  con_period_year  * 100 +  con_period_number  )  and  "
                    + "endperiod  >=  (  con_period_year  * 100 +  con_period_number  ) \",\"exprTran\":\"导入期间 <  (  会计年度  * 100 +  期间数  )  and  结束期间  >=  (  会计年度  * 100 +  期间数  ) \",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[]},"
                    + "\"localeExprTran\":{\"zh_CN\":\"导入期间 <  (  会计年度  * 100 +  期间数  )  and  结束期间  >=  (  会计年度  * 100 +  期间数  ) \"},"
                    + "\"exprDesc\":\"导入期间 <  (  会计年度  * 100 +  期间数  )  and  结束期间  >=  (  会计年度  * 100 +  期间数  ) \"}"});
            // Identical to sequence 1 except for FENTRYID and data type "1". The JSON filter keeps
            // balance rows whose period is before year*100+period and whose endperiod is at or
            // after it. For example, year 10 and period 3 give 1003, so a row with period 1001 and
            // endperiod 1012 matches.
            fieldLParams.add(new Object[]{748300133992497152L, 2, 834498761865583617L, "1",
                    "cal_balance", 834489372958022656L, " ", " ", 834481416363334656L,
                    ResManager.loadKDString("期末实际成本", "CalPreinsdataInsertService_19",
                            "fi-gl-upgradeservice", new Object[0]), " ", "periodendactualcost", 0,
                    ResManager.loadKDString("导入期间 <  (  会计年度  * 100 +  期间数  )  and  结束期间  >=  (  会计年度  * 100 +  期间数  )", "CalPreinsdataInsertService_20",
                            "fi-gl-upgradeservice", new Object[0]), "{\"expression\":\"period <  (  con_period_year  * 100 +  con_period_number  )  and  "
                    + "endperiod  >=  (  con_period_year  * 100 +  con_period_number  ) \",\"exprTran\":\"导入期间 <  (  会计年度  * 100 +  期间数  )  and  结束期间  >=  (  会计年度  * 100 +  期间数  ) \",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[]},"
                    + "\"localeExprTran\":{\"zh_CN\":\"导入期间 <  (  会计年度  * 100 +  期间数  )  and  结束期间  >=  (  会计年度  * 100 +  期间数  ) \"},"
                    + "\"exprDesc\":\"导入期间 <  (  会计年度  * 100 +  期间数  )  and  结束期间  >=  (  会计年度  * 100 +  期间数  ) \"}"});
            // 核算成本记录 实际成本
            fieldLParams.add(new Object[]{748300133992497152L, 3, 834498761865583618L, "2",
                    "cal_costrecord_subentity", 834489372958022656L, " ", " ", 834482879521162240L,
                    ResManager.loadKDString("实际成本", "CalPreinsdataInsertService_21",
                            "fi-gl-upgradeservice", new Object[0]), " ", "actualcost", 0,
                    ResManager.loadKDString("核算单类型 等于 入库   and    是否拆单生成 等于 否   and    初始化单据 等于 否", "CalPreinsdataInsertService_22",
                            "fi-gl-upgradeservice", new Object[0]), "{\"expression\":\"\",\"exprTran\":\"核算单类型 等于 入库   and    是否拆单生成 等于 否   and    初始化单据 等于 否\"," +
                    "\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"10ZQJNS3LW30\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"calbilltype\"," +
                    "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"10ZQJNS3LWS=\",\"value\":\"IN\"}],\"baseDataIds\":[]},{\"id\":\"10ZQJNS3LW31\",\"leftBracket\":\"\"," +
                    "\"compareType\":\"105\",\"fieldName\":\"issplitcreate\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"10ZQJNS3LWSA\",\"value\":\"0\"}],\"baseDataIds\":[]}," +
                    "{\"id\":\"10ZQJNS3LW32\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"isinitbill\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"10ZQJNS3LWSB\"," +
                    "\"value\":\"0\"}],\"baseDataIds\":[]}]},\"localeExprTran\":{\"zh_CN\":\"核算单类型 等于 入库   and    是否拆单生成 等于 否   and    初始化单据 等于 否\"}" +
                    ",\"exprDesc\":\"核算单类型 等于 入库   and    是否拆单生成 等于 否   and    初始化单据 等于 否\"}"});
            // Mirrors sequence 3 with data type "3" and calbilltype "OUT" instead of "IN". Both
            // rows also require issplitcreate and isinitbill equal to "0", and they read the
            // actualcost field.
            fieldLParams.add(new Object[]{748300133992497152L, 4, 834498761865583619L, "3",
                    "cal_costrecord_subentity", 834489372958022656L, " ", " ", 834482879521162240L,
                    ResManager.loadKDString("实际成本", "CalPreinsdataInsertService_21",
                            "fi-gl-upgradeservice", new Object[0]), " ", "actualcost", 0,
                    ResManager.loadKDString("核算单类型 等于 出库   and    是否拆单生成 等于 否   and    初始化单据 等于 否", "CalPreinsdataInsertService_23",
                            "fi-gl-upgradeservice", new Object[0]), "{\"expression\":\"\",\"exprTran\":\"核算单类型 等于 出库   and    是否拆单生成 等于 否   and    初始化单据 等于 否\"," +
                    "\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"10ZQM2W+LFJZ\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"calbilltype\"," +
                    "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"10ZQM2W+LG87\",\"value\":\"OUT\"}],\"baseDataIds\":[]},{\"id\":\"10ZQM2W+LFK+\",\"leftBracket\":\"\"," +
                    "\"compareType\":\"105\",\"fieldName\":\"issplitcreate\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"10ZQM2W+LG88\",\"value\":\"0\"}],\"baseDataIds\":[]}," +
                    "{\"id\":\"10ZQM2W+LFK/\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"isinitbill\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"10ZQM2W+LG89\"," +
                    "\"value\":\"0\"}],\"baseDataIds\":[]}]},\"localeExprTran\":{\"zh_CN\":\"核算单类型 等于 出库   and    是否拆单生成 等于 否   and    初始化单据 等于 否\"}" +
                    ",\"exprDesc\":\"核算单类型 等于 出库   and    是否拆单生成 等于 否   and    初始化单据 等于 否\"}"});
            // 成本调整单 调整金额
            fieldLParams.add(new Object[]{748300133992497152L, 5, 834498761865583620L, "2",
                            "cal_costadjust_subentity", 834489372958022656L, " ", " ", 834484811123983360L,
                    ResManager.loadKDString("调整金额", "CalPreinsdataInsertService_24",
                            "fi-gl-upgradeservice", new Object[0]), " ", "adjustamt", 0,
                    ResManager.loadKDString("核算单类型 等于 入库", "CalPreinsdataInsertService_25",
                                    "fi-gl-upgradeservice", new Object[0]),
                    "{\"expression\":\"\",\"exprTran\":\"核算单类型 等于 入库\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"11DQQT42G4FM\",\"leftBracket\":\"\"," +
                            "\"compareType\":\"105\",\"fieldName\":\"biztype\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"11DQQT42G3SC\",\"value\":\"A\"}],\"baseDataIds\":[]}]}," +
                            "\"localeExprTran\":{\"zh_CN\":\"核算单类型 等于 入库\"},\"exprDesc\":\"核算单类型 等于 入库\"}"});
            // Mirrors sequence 5 with data type "3" and biztype "B" instead of "A". The filter
            // JSON's row and value ids are the same in both entries.
            fieldLParams.add(new Object[]{748300133992497152L, 6, 834498761865583621L, "3",
                    "cal_costadjust_subentity", 834489372958022656L, " ", " ", 834484811123983360L,
                    ResManager.loadKDString("调整金额", "CalPreinsdataInsertService_24",
                            "fi-gl-upgradeservice", new Object[0]), " ", "adjustamt", 0,
                    ResManager.loadKDString("核算单类型 等于 出库", "CalPreinsdataInsertService_26",
                                    "fi-gl-upgradeservice", new Object[0]),
                    "{\"expression\":\"\",\"exprTran\":\"核算单类型 等于 出库\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"11DQQT42G4FM\",\"leftBracket\":\"\"," +
                            "\"compareType\":\"105\",\"fieldName\":\"biztype\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"11DQQT42G3SC\",\"value\":\"B\"}],\"baseDataIds\":[]}]}," +
                            "\"localeExprTran\":{\"zh_CN\":\"核算单类型 等于 出库\"},\"exprDesc\":\"核算单类型 等于 出库\"}"});

            // Entries are written after the header and locale rows, in the same transaction, with
            // sequences 1 to 6.
            DB.executeBatch(route, T_AI_RECDATARULEENTRY, fieldLParams);

            // Clears the 15-value entry arrays before the list is filled with the 3-column assist
            // row.
            fieldLParams.clear();
            // 关联基础资料 bd_material
            fieldLParams.add(new Object[]{865897990164873216L, 748300133992497152L, "bd_material"});

            // One link from the rule to bd_material under a fixed FPKID. After this, the caller's
            // bizapp and root-org check finds the rule on the next run.
            DB.executeBatch(route, T_AI_RECDATARULE_ASSIST, fieldLParams);
        }
    }
}
