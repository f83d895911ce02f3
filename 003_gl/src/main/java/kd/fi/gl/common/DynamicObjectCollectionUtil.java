/*
 * Static helpers that turn DynamicObject collections, arrays and list selections into id arrays,
 * value sets and plain lists. Each array result is sized to the input, so an empty input gives a
 * zero-length array and never null. The results are positional, so element i comes from input row
 * i, while the Set results drop duplicates and lose order.
 */
package kd.fi.gl.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class DynamicObjectCollectionUtil
{

    /**
     * Collects the "id" long of each row as Long objects in a Set<Object>, so rows that share an
     * id give one entry.
     */
    public static Set<Object> getSets(final DynamicObjectCollection doc)
    {
        final Set<Object> set = Sets.newHashSet();
        for (final DynamicObject dy : doc)
        {
            set.add(dy.getLong("id"));
        }
        return set;
    }

    /**
     * 获取主键
     * <p>
     * return id列表，若单据为空，则返回值为0的数组
     * </p>
     */
    public static Long[] getPKArray(final DynamicObjectCollection doc)
    {
        // Reads the property named "id". getPKValue below reads the entity's primary key instead.
        final Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++)
        {
            ids[i] = ((DynamicObject) doc.get(i)).getLong("id");
        }
        return ids;
    }

    /**
     * 获取主键
     * <p>
     * return id列表，若单据为空，则返回值为0的数组
     * </p>
     */
    public static Long[] getPKValue(final DynamicObjectCollection doc)
    {
        final Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++)
        {
            // The primary key must be a Long; any other key type throws ClassCastException here.
            ids[i] = (Long) ((DynamicObject) doc.get(i)).getPkValue();
        }
        return ids;
    }

    /**
     * 获取指定字段的id值
     * <p>
     * return id列表，若单据为空，则返回值为0的数组(用来处理基础资料字段)
     * </p>
     */
    public static Long[] getFieldPKArray(final DynamicObjectCollection doc, final String field)
    {
        final Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++)
        {
            // Every row must have the referenced object set; a null reference makes the getLong
            // call throw NullPointerException.
            ids[i] = ((DynamicObject) doc.get(i)).getDynamicObject(field).getLong("id");
        }
        return ids;
    }

    /**
     * 获取指定字段的set
     * @return set集合
     */
    public static Set<Object> getFieldSet(final DynamicObjectCollection doc, final String field)
    {
        final Set<Object> set = Sets.newHashSet();
        for (final DynamicObject dy : doc)
        {
            // Stores the raw field value, whatever its type, so a null value or repeated values
            // collapse into one entry each.
            set.add(dy.get(field));
        }
        return set;
    }

    /**
     * 获取指定字段的值
     * @param field 字段名
     * @return id列表
     */
    public static Long[] getFieldPKArray(final DynamicObject[] doc, final String field)
    {
        final Long[] ids = new Long[doc.length];
        for (int i = 0; i < doc.length; i++)
        {
            // Unlike the collection overload, this reads the field's own long value instead of the
            // id of an object it references.
            ids[i] = doc[i].getLong(field);
        }
        return ids;
    }

    /**
     * 获取主键，参数为动态对象数组
     * <p>
     * return id列表，若单据为空，则返回值为0的数组
     * </p>
     */
    public static Long[] getPKArray(final Object[] doc)
    {
        final Long[] ids = new Long[doc.length];
        for (int i = 0; i < doc.length; i++)
        {
            // Each element must be a DynamicObject, or the cast throws ClassCastException.
            ids[i] = ((DynamicObject) doc[i]).getLong("id");
        }
        return ids;
    }

    /**
     * 将现有的 DynamicObjectCollection 转为 List<DynamicObject>
     */
    public static List<DynamicObject> getDynamicObjects(final DynamicObjectCollection doc)
    {
        // Copies only the references, so the list holds the same row objects as the collection.
        final List<DynamicObject> ls = Lists.newArrayList();
        for (final DynamicObject dy : doc)
        {
            ls.add(dy);
        }
        return ls;
    }

    /**
     * 将多选基础资料转为 List<DynamicObject>
     * @param doc 当前分录集合
     * @return 基础资料 List
     */
    public static List<DynamicObject> getMultiDynamicObjects(final DynamicObjectCollection doc)
    {
        final List<DynamicObject> ls = Lists.newArrayList();
        for (final DynamicObject dy : doc)
        {
            // Rows with no fbasedataid value are skipped, so the result can be shorter than the
            // collection.
            if (dy.get("fbasedataid") != null)
            {
                ls.add(dy.getDynamicObject("fbasedataid"));
            }
        }
        return ls;
    }

    /**
     * 将列表选中行转为主键 List
     * @return 主键 List
     */

    public static List<Long> getMultiF7DyIds(final ListSelectedRowCollection listSelectedRows)
    {
        final List<Long> ls = Lists.newArrayList();
        for (final ListSelectedRow listSelectedRow : listSelectedRows)
        {
            // Each selected row's primary key must be a Long, or the cast throws
            // ClassCastException.
            ls.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        return ls;
    }

}
