/*
 * Runs before the upgrade SQL, in one new transaction, and rewrites default-value entries whose
 * FASSGRPID is above 0. Each entry's FVALUE JSON from T_GL_ASSIST is parsed into a map keyed by
 * flexfield. handelAssgrpMap turns that map into bd_asstacttype ids with their value types, and
 * each usable value becomes a new T_GL_ASSGRPDEFVALENTRY row. All old entries that were read are
 * then deleted and the new rows inserted. Each affected T_GL_ASSGRPDEFVAL header is updated and
 * given one T_GL_ASSGRPDEFVALUSER row, and any exception rolls all of this back.
 */
package kd.fi.gl.upgradeservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;

public class AssgrpDefValUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DBRoute gl = DBRoute.of("gl");
                // Both joins are LEFT, so an entry with no matching T_GL_ASSIST row still comes
                // back with a null VALUE.
                String querySql = "SELECT B.FVALUE VALUE, A.FID ID, A.FENTRYID ENTRYID, A.FACCOUNTID ACCOUNTID, C.FUSERID USERID FROM (T_GL_ASSGRPDEFVALENTRY A LEFT JOIN T_GL_ASSIST B ON (A.FASSGRPID = B.FID)) LEFT JOIN T_GL_ASSGRPDEFVAL C ON (A.FID = C.FID) WHERE A.FASSGRPID > 0";
                Map<Long, Long> fidToUserid = new HashMap<>();
                Map<Long, List<Long>> fidToEntryids = new HashMap<>();
                Map<Long, Long> entryToAccount = new HashMap<>();
                // Besides returning entryid -> JSON text, the handler fills the three outer maps;
                // fidToUserid keeps the last userid seen per header, and every row of one header
                // joins the same T_GL_ASSGRPDEFVAL row.
                Map<Long, String> queryResult = DB.query(gl, querySql, new ResultSetHandler<Map<Long, String>>() {
                    @Override
                    public Map<Long, String> handle(ResultSet rs) throws Exception {
                        Map<Long, String> resultMap = new HashMap<>(16);
                        while (rs.next()) {
                            long fid = rs.getLong("id");
                            long entryid = rs.getLong("entryid");
                            if (fidToEntryids.get(fid) == null) {
                                List<Long> entryids = new ArrayList<>();
                                entryids.add(entryid);
                                fidToEntryids.put(fid, entryids);
                            } else {
                                fidToEntryids.get(fid).add(entryid);
                            }
                            entryToAccount.put(entryid, rs.getLong("accountid"));
                            fidToUserid.put(fid, rs.getLong("userid"));
                            resultMap.put(entryid, rs.getString("value"));
                        }
                        return resultMap;
                    }
                });
                if (!fidToEntryids.isEmpty()) {
                    List<Object[]> params = new ArrayList<>(fidToEntryids.size());
                    for (Map.Entry<Long, List<Long>> entries : fidToEntryids.entrySet()) {
                        // seq restarts at 1 for each header and numbers rows across all of its
                        // entries; two entries with 2 and 1 usable values give 1, 2, 3.
                        int seq = 1;
                        for (Long entryid : entries.getValue()) {
                            Long accountid = entryToAccount.get(entryid);
                            String jsonStr = queryResult.get(entryid);
                            // Entries with null or blank JSON add no new rows, yet their ids
                            // remain in queryResult and are deleted below.
                            if (StringUtils.isNotBlank(jsonStr)) {
                                Map<String, Object> valueMap = (Map<String, Object>) JSONUtils.cast(jsonStr, HashMap.class);
                                Map<Long, Tuple2<String, Object>> idToVal = handelAssgrpMap(valueMap);
                                //处理 idToVal，转换bo实体值
                                for (Map.Entry<Long, Tuple2<String, Object>> newAssgrp : idToVal.entrySet()) {
                                    // Slots follow the INSERT column order; slot 0, the key, is
                                    // filled after all rows are known.
                                    Object[] objs = new Object[7];
                                    objs[1] = seq++;
                                    objs[2] = accountid;
                                    objs[3] = newAssgrp.getKey();
                                    objs[4] = entries.getKey();
                                    Tuple2<String, Object> value = newAssgrp.getValue();
                                    // Type "3" puts the value in FTXTVAL with FBASEPK 0, while
                                    // types "1" and "2" put it in FBASEPK with empty text.
                                    if ("3".equalsIgnoreCase(value.t1)) {
                                        objs[5] = value.t2;
                                        objs[6] = 0L;
                                        params.add(objs);
                                    } else if ("1".equalsIgnoreCase(value.t1) || "2".equalsIgnoreCase(value.t1)) {
                                        objs[5] = "";
                                        objs[6] = value.t2;
                                        params.add(objs);
                                    } else {
                                        // 其他值类型的数据直接丢弃
                                        seq--;
                                    }
                                }
                            }
                        }
                    }

                    // 删除分录 (DB 操作)
                    String delSeq = "DELETE FROM T_GL_ASSGRPDEFVALENTRY WHERE FENTRYID IN (" + StringUtils.join(queryResult.keySet().toArray(), ",") + ")";
                    boolean delRs = DB.execute(gl, delSeq);
                    result.setLog("assgrp defval assgrpval entry delete  " + delRs);
                    // 新增分录 (DB 操作)
                    long[] entryPks = DB.genLongIds("T_GL_ASSGRPDEFVALENTRY", params.size());
                    int pkIndex = 0;
                    for (Object[] objs : params) {
                        objs[0] = entryPks[pkIndex++];
                    }
                    String sql = "INSERT INTO T_GL_ASSGRPDEFVALENTRY(FENTRYID,FSEQ,FACCOUNTID,FASSGRPTYPEID,FID,FTXTVAL,FBASEPK) VALUES (?,?,?,?,?,?,?)";
                    int[] executeBatch = DB.executeBatch(gl, sql, params);
                    result.setLog("assgrp defval assgrpval update success count " + executeBatch.length);

                    // 更新
                    String updateSql = "UPDATE T_GL_ASSGRPDEFVAL SET FUSERTYPE = '1', FNUMBER = 'DATA UPDATE' WHERE FID IN ("
                            + StringUtils.join(fidToEntryids.keySet().toArray(), ",") + ")";
                    boolean execute = DB.execute(gl, updateSql);
                    result.setLog("assgrp defval usertype update successinfo " + execute);

                    // One user row per header links its fid to the FUSERID read earlier; a NULL
                    // user id is read by getLong as 0.
                    long[] userpks = DB.genLongIds("T_GL_ASSGRPDEFVALUSER", fidToUserid.size());
                    pkIndex = 0;
                    // The entry rows are already inserted, so the list is reused for the user
                    // rows.
                    params.clear();
                    for (Map.Entry<Long, Long> e : fidToUserid.entrySet()) {
                        Object[] objs = new Object[3];
                        objs[0] = userpks[pkIndex++];
                        objs[1] = e.getKey();
                        objs[2] = e.getValue();
                        params.add(objs);
                    }
                    String userSql = "INSERT INTO T_GL_ASSGRPDEFVALUSER(FPKID,FID,FBASEDATAID) VALUES (?,?,?)";
                    int[] executeBatchRs = DB.executeBatch(gl, userSql, params);
                    result.setLog("assgrp defval user update success count " + executeBatchRs.length);
                    result.setSuccess(true);
                } else {
                    result.setLog("assgrp defval don not need update");
                    result.setSuccess(true);
                }
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog("assgrp defval update faild :" + e.getMessage());
                // Marking rollback undoes the delete, both inserts and the header update when any
                // step fails.
                handle.markRollback();
            }
        }
        return result;
    }

    /**
     * Runs one bd_asstacttype query per entry, matching the JSON keys against flexfield. Keys with
     * no matching type, and types whose key maps to null, add nothing. Results are keyed by type
     * id with the pair (valuetype, raw JSON value).
     */
    private Map<Long, Tuple2<String, Object>> handelAssgrpMap(Map<String, Object> valueMap) {
        Map<Long, Tuple2<String, Object>> idToVal = new HashMap<>(valueMap.size());
        DynamicObject[] assgrps = BusinessDataServiceHelper.load("bd_asstacttype", "id, flexfield, valuetype", new QFilter("flexfield", "in", valueMap.keySet()).toArray());
        for (DynamicObject assgrp : assgrps) {
            String type = assgrp.getString("valuetype");
            long id = assgrp.getLong("id");
            String key = assgrp.getString("flexfield");
            Object val = valueMap.get(key);
            if (val != null) {
                idToVal.put(id, new Tuple2<>(type, val));
            }
        }
        return idToVal;
    }

}
