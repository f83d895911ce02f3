/*
 * Keeps rows in gl_isomerismrelation that tie a voucher to an external source system, external
 * voucher id and external voucher number. Insertion must be switched on by an operate option. It
 * takes vouchers with sourcetype "8" and drops those already linked, found by one lookup query. It
 * then draws new row ids from a sequence and writes the rows with plain SQL in batches of 1000,
 * each batch in its own transaction. The other methods delete links by voucher id, build a lookup
 * URL from one voucher's link, and test whether a link exists.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 异构系统凭证关联关系工具类
 */
public class ImrVoucherUtil {

    private static final Log logger = LogFactory.getLog(ImrVoucherUtil.class.getTypeName());
    /**
     * Entity name used for ORM queries and deletes; the insert SQL below names the table
     * t_gl_isomerismrelation directly.
     */
    private static final String GL_ISOMERISMRELATION = "gl_isomerismrelation";

    /**
     * insert into t_gl_isomerismrelation (fid,fvoucherid,fsourcesystemid,
     * fextsystemvchid,fextsystemvchno) values (?,?,?,?,?)
     */
    private static final String INSERTSQL = "insert into t_gl_isomerismrelation (fid,fvoucherid,fsourcesystemid,"
            + "fextsystemvchid,fextsystemvchno) values (?,?,?,?,?);";

    /**
     * 删除异构系统凭证关联对应数据
     *
     * @param voucherIds 凭证id
     */
    public static void deleteIsomerismRelation(Set<Long> voucherIds) {
        // Any failure marks the handle for rollback, logs the voucher ids, and rethrows the same
        // throwable.
        try (TXHandle h = TX.required("deleteIsomerismRelation")) {
            try {
                DeleteServiceHelper.delete(GL_ISOMERISMRELATION, new QFBuilder("voucherid", "in", voucherIds).toArray());
            } catch (Throwable e) {
                h.markRollback();
                logger.error("deleteIsomerismRelation error, failedVids: {}", voucherIds, e);
                throw e;
            }
        }
    }

    /**
     * 插入异构系统凭证关联对应数据
     *
     * @param operateOption  操作对象
     * @param dataEntities   数据实体
     */
    public static void insertIsomerismRelation(OperateOption operateOption, DynamicObject[] dataEntities) {
        // The option defaults to "false", so the caller must set it to "true"; any other string
        // parses as false and nothing is written.
        boolean insertIsomerismRelation = Boolean
                .parseBoolean(operateOption.getVariableValue("insertIsomerismRelation", Boolean.FALSE.toString()));
        if (!insertIsomerismRelation) {
            return;
        }
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 模型中缺少相关字段时不处理
        DynamicObject dataEntity = dataEntities[0];
        DynamicProperty sourcesystemIdProp = dataEntity.getDynamicObjectType().getProperty("sourcesystem_id");
        DynamicProperty extsystemvchidProp = dataEntity.getDynamicObjectType().getProperty("extsystemvchid");
        DynamicProperty extsystemvchnoProp = dataEntity.getDynamicObjectType().getProperty("extsystemvchno");
        if (sourcesystemIdProp == null || extsystemvchnoProp == null || extsystemvchidProp == null) {
            return;
        }
        List<DynamicObject> needDealDys = new ArrayList<>(dataEntities.length);

        for (DynamicObject o : dataEntities) {
            String sourceType = o.get("sourcetype").toString();
            if ("8".equals(sourceType)) {
                needDealDys.add(o);
            }
        }

        if (needDealDys.isEmpty()) {
            return;
        }

        // Returns the ids that already have a relation row; the second pass keeps only "8"
        // vouchers outside that set, so repeated calls do not add duplicate links.
        Set<Long> hashRecordVchIds = getHashRecordVchIds(needDealDys);

        needDealDys.clear();
        for (DynamicObject o : dataEntities) {
            String sourceType = o.get("sourcetype").toString();
            if ("8".equals(sourceType) && !hashRecordVchIds.contains(o.getLong("id"))) {
                needDealDys.add(o);
            }
        }

        if (needDealDys.isEmpty()) {
            return;
        }
        List<Object[]> paramList = new ArrayList<>(1000);

        // 获取新建id
        SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
        int count = needDealDys.size();
        Iterator<Long> iDItr = Arrays
                .stream(sReader.getSequences(new Long[count], "T_GL_ISOMERISMRELATION", count)).iterator();
        int i = 0;

        for (DynamicObject o : needDealDys) {
            String extsystemvchid = o.getString("extsystemvchid");
            long sourcesystemId = o.getLong("sourcesystem_id");
            // A row is built only when the external voucher id is non-empty and the source system
            // id is non-zero. The three values are read through the property objects fetched
            // above.
            if (StringUtils.isNotEmpty(extsystemvchid) && 0 != sourcesystemId) {
                // 有外部系统凭证id,外部系统id值的才需要记录
                paramList.add(new Object[]{iDItr.next(), o.getLong("id"), sourcesystemIdProp.getValueFast(o),
                        extsystemvchidProp.getValueFast(o), extsystemvchnoProp.getValueFast(o)});

                i++;
            }

            // i counts rows added, not vouchers seen. Example: 2300 qualifying rows flush as 1000
            // and 1000 here, and the final 300 are flushed after the loop.
            if (i > 0 && i % 1000 == 0) {
                insertIsomerismRelation(paramList);
                paramList.clear();
            }
        }
        if (!paramList.isEmpty()) {
            insertIsomerismRelation(paramList);
        }
    }

    /**
     * 凭证id对应 过滤出已有关联关系的数据 语句 select voucherid from Gl_isomerismrelation where voucherid
     * in (1,2,3)
     */
    private static Set<Long> getHashRecordVchIds(List<DynamicObject> needDealDys) {
        // Collects the distinct voucher ids and runs one "in" query; the DataSet is closed by
        // try-with-resources.
        Set<Long> hashRecordVchIds = new HashSet<>(needDealDys.size());
        Set<Long> voucherIds = new HashSet<>(needDealDys.size());

        for (DynamicObject dataEntitie : needDealDys) {
            voucherIds.add(dataEntitie.getLong("id"));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("getHashRecordVchIds", GL_ISOMERISMRELATION, "voucherid",
                new QFBuilder("voucherid", "in", voucherIds).toArray(), null)) {
            for (Row row : ds) {
                hashRecordVchIds.add(row.getLong("voucherid"));
            }

        }
        return hashRecordVchIds;
    }

    private static void insertIsomerismRelation(List<Object[]> paramList) {

        // Each batch runs under its own TX.required handle; on failure it marks rollback, logs the
        // first row's new id, and rethrows.
        try (TXHandle h = TX.required("insertIsomerismRelation")) {
            try {
                DB.executeBatch(DBRoute.of("gl"), INSERTSQL, paramList);
            } catch (Throwable e) {
                h.markRollback();
                logger.error("insertIsomerismRelation error, destVid: {}", paramList.get(0)[0], e);
                throw e;
            }
        }
    }

    /**
     * 获取异构系统单据反查url
     *
     * @param voucherId 凭证id
     * @return 反查url
     */
    public static String getUrl(Long voucherId) {
        // Stays empty when no relation row exists. Otherwise it becomes ipaddress + "&" +
        // transmissionfield + "=" + extsystemvchid; for example, base "B", field "F" and id "E"
        // give "B&F=E".
        String url = "";

        DynamicObject relation = QueryServiceHelper.queryOne(GL_ISOMERISMRELATION, "extsystemvchid,"
                + "sourcesystem.ipaddress ipaddress," + "sourcesystem.transmissionfield transmissionfield",
                new QFilter("voucherid", "=", voucherId).toArray());

        if (relation != null) {
            url = relation.getString("ipaddress") + "&" + relation.getString("transmissionfield") + "="
                    + relation.getString("extsystemvchid");
        }
        return url;
    }

    /**
     * 获取是否存在异构系统与凭证的关联关系
     *
     * @param voucherId 凭证id
     * @return 是否存在
     */
    public static boolean existsRelation(Long voucherId) {
        // True when at least one relation row has this voucher id.
        return QueryServiceHelper.exists(GL_ISOMERISMRELATION, new QFilter("voucherid", "=", voucherId).toArray());
    }
}
