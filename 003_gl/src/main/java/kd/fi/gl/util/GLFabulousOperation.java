/*
 * Records and counts thumbs-up entries in gl_fabulous, each linking a praised user, the praising
 * user, a source bill number and a creation day. The query methods build a QFilter list from the
 * bill, the praised users, optionally today's date and optionally the current user as praiser.
 * getData then groups the matching rows by praised user and counts them. isCanThumbUp and
 * isThumbUp enforce one praise per day by the current user, and createFabulous saves an entry
 * stamped with the same getDay value the date filter compares against.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.exception.BOSException;

/**
 * 功能：点赞操作
 */
public class GLFabulousOperation {


    public static final String URL = "/icons/pc/state/praised.png";

    /**
     * 2.	查询某一单据对某一些人的点赞情况
     * 参数:
     * @param tagetUserID 被点赞人
     * @param formid ,单据id
     * @param isTodyDay ,是否是今天
     * @param isAll ,是否是所有用户的点赞情况
     * @return Map k  被点赞人ID ,  v 被点赞的次数
     */
    public static Map<Long, Integer> getFabulous(Collection<Long> tagetUserID, String formid, boolean isTodyDay, boolean isAll) {
        // Praised users with no matching rows are absent from the returned map.
        List<QFilter> qfilters = new ArrayList<>();
        // 加上被点赞人过滤条件
        QFilter tagetUserFilter = new QFilter("bythumbupuser", "in", tagetUserID);
        // A blank formid adds no bill filter, so the counts span all bills.
        if (StringUtils.isNotBlank(formid)) {
            QFilter formidFilter = new QFilter("sourcebillnumber", "=", formid);
            qfilters.add(formidFilter);
        }
        qfilters.add(tagetUserFilter);
        // 加上日期过滤条件
        processDateFilter(isTodyDay, qfilters);
        // 加上点赞人过滤条件
        processPersonFabulous(isAll, qfilters);
        // A null order and top 0 mean no sorting and no limit.
        return getData(qfilters, null, 0);
    }

    /**
     * order "DESC" or "ASC" (case-insensitive) sorts by count, and any other value, including
     * null, leaves the rows unsorted. The order decides which rows fall within top. The returned
     * HashMap itself keeps no order.
     */
    public static Map<Long, Integer> getData(List<QFilter> qfilters, String order, int top) {
        DataSet dataSet = null;
        DataSet result = null;
        DataSet orderResult = null;
        Map<Long, Integer> map = new HashMap<>();
        try {
            dataSet = QueryServiceHelper.queryDataSet("gl.getFabulous", "gl_fabulous", "id,bythumbupuser", qfilters.toArray(new QFilter[0]), null);
            // 查询，被点赞人的总点赞数
            GroupbyDataSet groupByDataSet = dataSet.groupBy(new String[]{"bythumbupuser"});
            // Adds the aggregate column read below as "count".
            groupByDataSet.count();
            result = groupByDataSet.finish();
            if ("DESC".equalsIgnoreCase(order)) {
                orderResult = result.orderBy(new String[]{"count desc"});
            } else if ("ASC".equalsIgnoreCase(order)) {
                orderResult = result.orderBy(new String[]{"count"});
            } else {
                //不需要排序
                orderResult = result;
            }
            Iterator<Row> iterator = orderResult.iterator();
            int count = 0;
            while (iterator.hasNext()) {
                Row row = iterator.next();
                map.put(row.getLong("bythumbupuser"), row.getInteger("count"));
                //大于0，表示取人数
                if (top > 0 && ++count >= top) {
                    break;
                }
            }
        } catch (Exception e) {
            throw new BOSException(e);
        } finally {
            if (orderResult != null) {
                orderResult.close();
            }
            if (result != null) {
                result.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return map;
    }

    /**
     * 按顺序获取前多少个被点赞人的点赞次数
     *
     * @param formid    ,单据id
     * @param isTodyDay ,是否是今天
     * @param isAll     ,是否是所有用户的点赞情况
     * @return Map k 被点赞人ID ,  v 被点赞的次数
     */
    public static Map<Long, Integer> getFabulousTop(String formid, boolean isTodyDay, boolean isAll, String order, int top) {
        // Unlike getFabulous, the bill filter is always added and there is no praised-user filter,
        // so the ranking covers every praised user on the bill.
        List<QFilter> qfilters = new ArrayList<>();
        // 加上单据过滤条件
        QFilter formidFilter = new QFilter("sourcebillnumber", "=", formid);
        qfilters.add(formidFilter);
        // 加上日期过滤条件
        processDateFilter(isTodyDay, qfilters);
        // 加上点赞人过滤条件
        processPersonFabulous(isAll, qfilters);
        return getData(qfilters, order, top);
    }

    /**
     * 加上日期过滤条件
     */
    public static void processDateFilter(boolean isTodyDay, List<QFilter> qfilters) {
        if (isTodyDay) {
            try {
                qfilters.add(new QFilter("createdate", "=", getDay()));
            } catch (Exception e1) {
                throw new BOSException(e1);
            }
        }
    }

    /**
     * 加上点赞人过滤条件
     */
    public static void processPersonFabulous(boolean isAll, List<QFilter> qfilters) {
        // When isAll is false, only praises given by the current user are counted.
        if (!isAll) {
            // 查询当前登录人点赞情况
            long userid = ContextUtil.getUserId();
            qfilters.add(new QFilter("thumbupuser", "=", userid));
        }
    }

    /**
     * 1.	查询某一单据对某一人的点赞情况
     * 功能:
     * targetUserId 单据上人员
     * formid 要查询地那一张单据
     * isTodyDay 是否只查询当天点赞数
     * isAll 是否查询所有用户的点赞情况，否则只查询当前登录人的
     * 返回值 点赞的次数
     */
    public static int getFabulousOne(Long targetUserId, String formid, boolean isTodyDay, boolean isAll) {
        List<Long> idList = new ArrayList<>();
        idList.add(targetUserId);
        //调用查询某一单据对某一人集合的点赞情况
        Map<Long, Integer> map = getFabulous(idList, formid, isTodyDay, isAll);
        // A missing key means zero praises.
        return map.get(targetUserId) == null ? 0 : map.get(targetUserId);
    }

    /**
     * 当前登录人今天是否还未对该单据的目标用户点赞
     *
     * @return true 今天还未点赞
     * false 今天已经点赞过
     */
    public static boolean isThumbUp(long targetUserId, String formid) {
        // Returns true when the current user has not yet praised targetUserId on this bill today.
        return getFabulousOne(targetUserId, formid, true, false) < 1;
    }

    /**
     * 3.	该用户是否能进行点赞
     * 功能:
     * 1.入参单据上人员不是当前人，并且查看该用户今天是否已经点过赞。
     * 参数:
     * targetUserId 单据上人员id
     * formid 单号
     * 返回值:  true 可以点赞 false 不能点赞
     */
    public static boolean isCanThumbUp(long targetUserId, String formid) {
        long userid = ContextUtil.getUserId();
        // 没有目标用户或是当前人，不能点赞
        if (targetUserId == 0 || targetUserId == userid) {
            return false;
        }
        return isThumbUp(targetUserId, formid);
    }

    /**
     * Short description： 创建点赞并保存，返回保存结果
     */
    public static Object[] createFabulous(long targetUserId, String formid) {
        // This method does not call isCanThumbUp itself, so callers must check first to keep the
        // one-per-day rule.
        DynamicObject fabulous = BusinessDataServiceHelper.newDynamicObject("gl_fabulous");
        Long userid = ContextUtil.getUserId();
        fabulous.set("bythumbupuser", targetUserId);
        fabulous.set("thumbupuser", userid);
        fabulous.set("sourcebillnumber", formid);
        try {
            fabulous.set("createdate", getDay());
        } catch (Exception e1) {
            throw new BOSException(e1);
        }
        // Returns whatever BusinessDataWriter.save returns for the single saved object.
        return BusinessDataWriter.save(fabulous.getDataEntityType(), new Object[]{fabulous});
    }

    /**
     * The same getDay result is used when storing createdate and when filtering by today, so both
     * sides are built the same way.
     */
    private static Date getDay() {
        return DateUtil.makeDateOnDayStrart(new Date());
    }

}
