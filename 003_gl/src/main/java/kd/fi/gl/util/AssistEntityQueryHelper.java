/*
 * Queries a balance entity whose flex fields appear as assistant accounting items, by registering
 * a dynamically built entity type on a new ORM and querying through it.
 */
package kd.fi.gl.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 查询余额类实体，底层字段封装为辅助核算项目时，体现查询结果。
 *
 */
public class AssistEntityQueryHelper {

    private AssistEntityQueryHelper() {
    }

    public static DataSet queryWithORM(String entityNumber, List<String> flexFields,
                                       List<QFilter> balanceFilters, List<String> selFields, String orderBy,
                                       Distinctable distinctable) {
        // Left is the built entity type, middle the filters it needs and right its select fields;
        // the caller's filters and fields are appended after these.
        Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils
                .buildDynamicORMAssistOnBalance(flexFields, entityNumber, true);
        ORM orm = ORM.create();
        // 为entityNumber注册动态构建的实体类型
        orm.setDataEntityType(entityNumber, triple.getLeft());
        List<QFilter> filters = new ArrayList<>(triple.getMiddle());
        filters.addAll(balanceFilters);
        triple.getRight().addAll(selFields);
        return orm.queryDataSet(AssistEntityQueryHelper.class.getName() + "#queryWithORM", entityNumber,
                Joiner.on(",").join(triple.getRight()), filters.toArray(new QFilter[0]), orderBy, -1, distinctable);
    }

}
