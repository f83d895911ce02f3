/*
 * Rewrites voucher entries of the context period and later periods from their old accounts to the
 * matching new accounts, but only when an org parameter is on. Each entry's assist group (a JSON
 * map of flex field to value) is cut down to the new account's check items, and missing items are
 * filled from their defaults. Entry ids are split into batches of 2000 that run on
 * GLThreadService. Each task loads its entries, saves any rebuilt assist groups through
 * FlexService, and records the new ids in a shared concurrent map. After a latch confirms that
 * every task has finished, the calling thread updates t_gl_voucherentry. It also inserts one
 * t_gl_voucheracctversion row per entry, in chunks of 2000.
 */
package kd.fi.gl.accountref.transferbal;

import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AbstractBalDataHandler;
import kd.fi.gl.service.GLThreadService;

public class FutureVoucherUpdateHandler extends AbstractBalDataHandler {

    /**
     * When getBooleanParam returns false for this key, handle returns without reading or writing
     * any data.
     */
    private static final String UpdateVoucherParam = "accversionupdatevoucher"; // 启用[更新未来会计期间凭证分录数据]功能

    private static Log logger = LogFactory.getLog(FutureVoucherUpdateHandler.class);

    /**
     * This one size is used both to partition entry ids for the worker tasks and to chunk the
     * final update and insert batches. It also caps each IN list built from entry ids.
     */
    private static int sqlBatchSize = 2000;

    @Override
    public void handle(SingleAccountRefContext context) {
        // 查询是否启用了“更新未来会计期间凭证分录数据”功能点
        boolean accversionupdatevoucher = getBooleanParam(UpdateVoucherParam, context.getOrgId(), false);
        if (!accversionupdatevoucher) {
            return;
        }

        // Any exception from the whole procedure is logged and the handle is marked for rollback
        // before the exception is rethrown to the caller.
        try (TXHandle handle = TX.required("kd.bos.ext.fi.accountref.impl.VoucherImpl.enable")) {
            try {
                enableGLVoucher(context.getOrgId(), context.getBookTypeId(), context.getPeriodId(), context.getDate(), context.getAcctTblRef());
                logger.info("启用更新未来凭证分录数据成功");
            } catch (Exception ex) {
                logger.error(printError(ex));
                handle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Runs in this order: collect the ids, build the field sets of the new accounts, compute new
     * accounts and groups in parallel batches, wait for the batches, then write. All writes to
     * entry rows happen here, on the calling thread, after the latch.
     */
    private void enableGLVoucher(long orgId, long bookTypeId, long periodId, Date enableDate, AccountTableRef accountIdRef) {

        // The old account ids are inlined as a comma list into the IN clause of queryAllEntryIds.
        Set<Long> oldAcctIds = accountIdRef.getOldAccountIdSet();
        StringJoiner oldStr = new StringJoiner(",");
        for (Long oldAcctId : oldAcctIds) {
            oldStr.add(oldAcctId.toString());
        }

        // 1.查找当前组织下，当前账簿类型，所有待启用的分录 id
        List<Long> allEntryIdList = queryAllEntryIds(orgId, bookTypeId, periodId, enableDate, oldStr);

        // Maps each new account id to the flexfield names of its check items. Items without an
        // asstactitem are skipped. The key is the view's "id", which is what the tasks look up
        // with newAccountId.
        Map<Long, Set<String>> acctFlexFieldMap = new HashMap<>(accountIdRef.getNewAccountIdSet().size());
        Map<Object, DynamicObject> accountviewsMap = BusinessDataServiceHelper.loadFromCache(
                accountIdRef.getNewAccountIdSet().toArray(), "bd_accountview");
        for (Map.Entry<Object, DynamicObject> entry : accountviewsMap.entrySet()) {
            Set<String> flexFields = new HashSet<>();
            DynamicObjectCollection checkitementry = entry.getValue().getDynamicObjectCollection("checkitementry");
            for (DynamicObject assitem : checkitementry) {
                DynamicObject asstactitem = (DynamicObject)assitem.get("asstactitem");
                if (asstactitem != null) {
                    String flexField = asstactitem.getString("flexfield");
                    flexFields.add(flexField);
                }
            }
            acctFlexFieldMap.put(entry.getValue().getLong("id"), flexFields);
        }

        // 2.分批处理，2000 一批，SQL 处理对应账簿类型全新维度引用旧维度的所有分录数据（分录 id，维度值 ）
        List<List<Long>> batchList = Lists.partition(allEntryIdList, sqlBatchSize);

        // The latch counts one per batch. With no entries it starts at zero and await returns at
        // once.
        CountDownLatch countDownLatch = new CountDownLatch(batchList.size());
        // This map is written concurrently by the pool tasks through getEntryList. It is keyed by
        // entry id, and each entry object is later completed with its new ids by the task that put
        // it there.
        Map<Long, VoucherEntryData> datas = new ConcurrentHashMap<>(allEntryIdList.size());
        for (List<Long> entryIdListOne : batchList) {
            GLThreadService.submit(FutureVoucherUpdateHandler.class.getName(), () -> {
                try {
                    StringJoiner entryIdStr = new StringJoiner(",");
                    for (Long entryId : entryIdListOne) {
                        entryIdStr.add(entryId.toString());
                    }
                    // Returns this batch's entries and also registers each one in datas.
                    List<VoucherEntryData> entryList = getEntryList(datas, entryIdListOne, entryIdStr);

                    // 3.构建原维度对应全新维度的 map
                    List<FlexEntireData> flexEntireDataList = new ArrayList<>(16);
                    Map<String, String> assgrpIdToConcatStr = new HashMap<>(16);
                    for (VoucherEntryData entryData : entryList) {
                        //当前凭证分录原科目对应的全新科目
                        Long newAccountId = accountIdRef.getNewAccountId(entryData.getAccountId());
                        entryData.setNewAccountId(newAccountId);
                        //当前凭证分录全新科目的核算项目维度
                        Set<String> flexFields1 = acctFlexFieldMap.get(newAccountId);

                        //当前凭证分录对应核算组的核算项目维度值
                        if (entryData.getAssgrpId() != 0) {
                            String value = entryData.getAssValue();
                            long oriFlexId = entryData.getAssgrpId();
                            // assValue holds the JSON text of t_gl_assist.fvalue, parsed here into
                            // a map from flex field name to value.
                            Map<String, Object> flexValue = SerializationUtils.fromJsonString(value, Map.class);

                            //1.从原分录核算组中移除全新科目核算项目中不包含的的核算项目
                            Iterator<Map.Entry<String, Object>> flexValueIter = flexValue.entrySet().iterator();
                            boolean needRebuild = false;
                            while (flexValueIter.hasNext()) {
                                Map.Entry<String, Object> et = flexValueIter.next();
                                String flexField1 = et.getKey();
                                if (!flexFields1.contains(flexField1)) {
                                    needRebuild = true;
                                    flexValueIter.remove();
                                }
                            }

                            //2.获取到原凭证分录核算组中没有取到值的核算项目，设置默认值
                            Set<String> flexFieldsCopy = flexFields1.stream().collect(Collectors.toSet());
                            flexFieldsCopy.removeAll(flexValue.keySet());
                            if (flexFieldsCopy.size() > 0) {
                                needRebuild = true;
                                //查找辅助核算体系的核算项目默认值
                                DynamicObject newAccount = accountviewsMap.get(newAccountId);
                                // For each missing field, this scans the new account's check items
                                // for a flexfield that matches ignoring case and takes its
                                // "defaulid". When the item's valuetype is "1", the value is
                                // parsed to a Long; if parsing fails, the String is kept.
                                flexFieldsCopy.forEach(fieldName -> {
                                    DynamicObjectCollection checkitementry1 = newAccount.getDynamicObjectCollection("checkitementry");
                                    Object defaultValue = null;
                                    LOOP:
                                    for (Iterator iterator = checkitementry1.iterator(); iterator.hasNext();) {
                                        DynamicObject assitem1 = (DynamicObject) iterator.next();
                                        DynamicObject asstactitem1 = (DynamicObject) assitem1.get("asstactitem");
                                        if (asstactitem1 == null) {
                                            continue;
                                        }
                                        String flexField2 = asstactitem1.getString("flexfield");
                                        if (!fieldName.equalsIgnoreCase(flexField2)) {
                                            continue;
                                        }
                                        // 获取默认值
                                        defaultValue = assitem1.getString("defaulid");
                                        if (StringUtils.isNotEmpty((String) defaultValue)) {
                                            String valuetype = asstactitem1.getString("valuetype");
                                            if ("1".equalsIgnoreCase(valuetype)) {
                                                try {
                                                    defaultValue = Long.parseLong((String)defaultValue);
                                                } catch (NumberFormatException nfe) {
                                                }
                                            }
                                        }
                                        break LOOP;
                                    }
                                    // The field is put even when no item matched and the value is
                                    // null. buildFlexEntireData later drops null values, so that
                                    // field is left out of the rebuilt group.
                                    flexValue.put(fieldName, defaultValue);
                                });
                            }

                            // Only changed groups are rebuilt. The key joins the new account id
                            // and the old group id, so new account 101 with old group 7 gives
                            // "101-7". Entries in this batch that share that key resolve to the
                            // same concat string.
                            if (needRebuild) {
                                String assgrpKey = newAccountId + "-" + oriFlexId;
                                FlexEntireData flexEntireData = buildFlexEntireData(flexValue);
                                String concatData = flexEntireData.concatFlexData();
                                assgrpIdToConcatStr.put(assgrpKey, concatData);
                                flexEntireDataList.add(flexEntireData);
                            }
                        }

                    }

                    //保存新的核算组数据
                    Map<String, Long> flexSaveResult = saveNewAssgrpVal(flexEntireDataList);

                    // 4.对当前批次的所有 step2 返回的分录，根据其所处分录对应的维度，在 step3 的 map 中找出对应的新维度 id，若找得到则用新维度 id 更新，若找不到，则用原维度 id 更新
                    for (VoucherEntryData entryData : entryList) {
                        if (entryData.getAssgrpId() != 0) {
                            long oriFlexId = entryData.getAssgrpId();
                            String assgrpKey = entryData.getNewAccountId() + "-" + oriFlexId;
                            String concatStr = assgrpIdToConcatStr.get(assgrpKey);
                            // No key means the group needed no change, so the entry keeps its old
                            // group id.
                            if (concatStr == null) {
                                //核算项目没有变化
                                entryData.setNewAssgrpId(entryData.getAssgrpId());
                                continue;
                            }
                            Long rebuildAssgrpId = flexSaveResult.get(concatStr);
                            // If the save produced no id for the concat string, the entry also
                            // keeps its old group id.
                            if (rebuildAssgrpId != null) {
                                entryData.setNewAssgrpId(rebuildAssgrpId);
                            } else {
                                //未取到新核算组id，沿用原核算组
                                entryData.setNewAssgrpId(entryData.getAssgrpId());
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.error(printError(ex));
                    throw ex;
                } finally {
                    // The count-down runs in finally, so a failing batch still releases the await
                    // on the calling thread.
                    countDownLatch.countDown();
                }
            });
        }
        try {
            // Interruption is only logged, and the method then returns without writing any entry
            // rows.
            countDownLatch.await();
            //  更新凭证分录数据
            ORM orm = ORM.create();
            long userid = Long.parseLong(RequestContext.get().getUserId());
            Date createDate = new Date();
            // One version id is generated per collected entry. The counter i advances across all
            // chunks, so each entry gets exactly one of them.
            long[] avids = orm.genLongIds("gl_voucher_acctversion", datas.size());
            int i = 0;
            List<VoucherEntryData> allEntries = new ArrayList<>(datas.values());
            // The map is cleared and the list is set to null, and each chunk is removed once
            // written. Only the chunks still pending stay referenced.
            datas.clear();
            //分批更新，处理完的批次即移除
            List<List<VoucherEntryData>> allEntryTasks = new ArrayList<>(8);
            allEntryTasks.addAll(Lists.partition(allEntries, sqlBatchSize));
            allEntries = null;
            Iterator<List<VoucherEntryData>> allIt = allEntryTasks.iterator();
            while (allIt.hasNext()) {
                List<VoucherEntryData> entries = allIt.next();
                List<Object[]> voucherEntryParams = new ArrayList<>(entries.size());
                List<Object[]> voucherEntryBakParams = new ArrayList<>(entries.size());
                for (VoucherEntryData edata : entries) {
                    // The values are in the order of the update's placeholders: new account, new
                    // group, entry id.
                    voucherEntryParams.add(new Object[]{edata.getNewAccountId(),edata.getNewAssgrpId(),edata.getEntryId()});
                    // The values are in column order. freaccountid takes the old account,
                    // fafaccountid the new one, and fbefasstvalue the old group id.
                    voucherEntryBakParams.add(new Object[]{avids[i++], edata.getId(), edata.getEntryId(), orgId, enableDate, edata.getAccountId(),
                            edata.getNewAccountId(), userid, createDate, edata.getAssgrpId()});
                }
                dbUpdate(voucherEntryParams, voucherEntryBakParams);
                allIt.remove();
            }
        } catch (InterruptedException ex) {
            logger.error(printError(ex));
        }
    }

    /**
     * Within one chunk, the entry update runs before the version insert.
     */
    private void dbUpdate(List<Object[]> voucherEntryParams, List<Object[]> voucherEntryBakParams) {
        //更新分录表分录科目和分录核算组ID
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_voucherentry set faccountid= ? , fassgrpid= ? where fentryid = ?;", voucherEntryParams);
        //插入一条全新科目引用分析数据
        DB.executeBatch(DBRoute.of("gl"), "insert into t_gl_voucheracctversion(fid,fvoucherid,fvoucherentryid,forgid," +
                "fversiondate,freaccountid,fafaccountid,fcreatorid,fcreatedate,fbefasstvalue) values(?,?,?,?,?,?,?,?,?,?);", voucherEntryBakParams);
    }

    /**
     * 查询数据库凭证分录表，获取凭证分录数据
     * @param datas 并发map
     * @param entryIdListOne 凭证分录id列表
     * @param entryIdStr 凭证分录id拼接
     * @return
     */
    private List<VoucherEntryData> getEntryList(Map<Long, VoucherEntryData> datas, List<Long> entryIdListOne, StringJoiner entryIdStr) {
        //当前批次对应的所有分录 id （分录 id，核算项目组 id，维度信息）
        List<VoucherEntryData> entryList = DB.query(DBRoute.of("gl"), "select e.fid as fid, e.fentryid as fentryid, e.faccountid as faccountid, " +
                "e.fassgrpid as fassgrpid,a.fvalue as fvalue from t_gl_voucherentry as e left join t_gl_assist as a on e.fassgrpid = a.fid " +
                "where e.fentryid in (" + entryIdStr + ")", r -> {
            List<VoucherEntryData> vedatalist = new ArrayList<>(entryIdListOne.size());
            while (r.next()) {
                VoucherEntryData voucherEntryData = new VoucherEntryData(r.getLong("fid"), r.getLong("fentryid"), r.getLong("faccountid"),
                        r.getLong("fassgrpid"), r.getString("fvalue"));
                vedatalist.add(voucherEntryData);
                datas.put(voucherEntryData.getEntryId(), voucherEntryData);
            }
            return vedatalist;
        });
        return entryList;
    }

    /**
     * 查询全部待启用（未来会计期间）凭证分录 id
     * @param orgId 当前组织id
     * @param bookTypeId 账簿类型id
     * @param periodId 当前会计期间id
     * @param enableDate 启用日期
     * @param oldStr 全新科目的旧科目
     * @return
     */
    private List<Long> queryAllEntryIds(long orgId, long bookTypeId, long periodId, Date enableDate, StringJoiner oldStr) {
        List<Long> allEntryIdList = new ArrayList<>(128);
        // The join to t_gl_voucher provides the org, book type and period filter. The condition
        // fperiodid >= ? includes the given period itself.
        List<Long> entryIdList = DB.query(DBRoute.of("gl"), "select e.fentryid as fentryid from t_gl_voucherentry as e " +
                    "inner join t_gl_voucher v on e.fid=v.fid where v.forgid = ? and v.fbooktypeid = ? and v.fperiodid >= ? " +
                    "and e.faccountid in (" + oldStr + ")", new Object[]{orgId, bookTypeId, periodId}, r -> {
            List<Long> ids = new ArrayList<>(128);
            while (r.next()) {
                ids.add(r.getLong("fentryid"));
            }
            return ids;
        });
        allEntryIdList.addAll(entryIdList);
        return allEntryIdList;
    }

    /**
     * 构造FlexEntireData
     * @param flexFieldValueMap
     * @return
     */
    protected static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap) {
        FlexEntireData flexEntireData = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData(flexField, value);
            if (value instanceof Long) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        return flexEntireData;
    }

    /**
     * 批量保存核算组数据
     * @param flexEntireDatas 核算项目维度数据
     * @return 保存完成的核算组数据（key：核算组+核算项目+核算项目值拼接，value：核算组id）
     */
    protected static Map<String, Long> saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas) {
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        Map<String, Long> valAndIdMap = new HashMap<>(flexEntireDatas.size());
        // Once saved, each FlexEntireData carries its id, which is read back here. Entries with
        // equal concat strings collapse to one key holding the last id.
        FlexService.batchSaveFlexData(mainEntity, flexEntireDatas);
        for (FlexEntireData flexEntireData : flexEntireDatas) {
            valAndIdMap.put(flexEntireData.concatFlexData(), flexEntireData.getId());
        }
        return valAndIdMap;
    }

    /**
     * 打印error信息
     * @param t
     * @return
     */
    protected String printError(Throwable t) {
        if (null == t) {
            return null;
        }
        StringBuilder upper = new StringBuilder();
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(printError(t.getCause())).append('\n');
        }
        StringWriter sW = new StringWriter();
        try (PrintWriter writer = new PrintWriter(sW)) {
            t.printStackTrace(writer);
            writer.flush();
        } catch (Exception ignored) {
        }
        return upper.append(sW).toString();
    }

    /**
     * 凭证分录数据实体类
     */
    private static class VoucherEntryData {
        private long id; // 凭证id

        private long entryId; // 凭证分录id

        private long accountId; // 科目id

        private long assgrpId; // 核算组id

        private long newAccountId; // 基于旧科目的全新科目id

        private long newAssgrpId; // 基于旧核算项目新生成的核算项目id

        private String assValue;

        public VoucherEntryData(long id, long entryId, long accountId, long assgrpId, String assValue) {
            this.id = id;
            this.entryId = entryId;
            this.accountId = accountId;
            this.assgrpId = assgrpId;
            this.assValue = assValue;
        }

        public long getId() {
            return id;
        }

        public long getEntryId() {
            return entryId;
        }

        public long getAccountId() {
            return accountId;
        }

        public long getAssgrpId() {
            return assgrpId;
        }

        public long getNewAccountId() {
            return newAccountId;
        }

        public void setNewAccountId(long newAccountId) {
            this.newAccountId = newAccountId;
        }

        public long getNewAssgrpId() {
            return newAssgrpId;
        }

        public void setNewAssgrpId(long newAssgrpId) {
            this.newAssgrpId = newAssgrpId;
        }

        public String getAssValue() {
            return assValue;
        }

    }

    /**
     * Reads the org's app parameter from the cache. When it is absent, defVal is returned.
     * Otherwise Boolean.parseBoolean of its text is returned, so only "true" (in any case) gives
     * true.
     */
    public boolean getBooleanParam(String paramKey, long orgId, boolean defVal) {
        AppParam param = new AppParam("83bfebc8000017ac", "10", orgId, 0L);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
        Boolean result = defVal;
        if (null != params) {
            result = Boolean.parseBoolean(params.toString());
        }
        return result;
    }
}
