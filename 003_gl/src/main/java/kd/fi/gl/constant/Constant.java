/*
 * Base class for namespace constants: each subclass names one entity through getEntityKey, which
 * every instance caches in entity and uses for equality, hashing and loading records. A
 * process-wide static map holds per-scheme overrides of common property keys. The static block
 * seeds it, and putSpecifiedKey and initSpecifiedKey add to it. The getSpecifiedKey overloads,
 * getSpecifiedKeyToPrepare and getInnerPropString read the map, falling back to the property's own
 * key when no override is found. An override only takes effect for lookups made after it is put.
 */
package kd.fi.gl.constant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 命名空间常量基类
 *
 */
public abstract class Constant {

    /**
     * Set in the superclass field initializer, before any subclass field initializers run, so
     * getEntityKey must not depend on subclass instance fields.
     */
    public final String entity = this.getKey();


    /**
     * 初始化特例
     */
    private static final Map<String, String> specifiedPropKeyMap = new HashMap<>(8);
    /**
     * 账簿类型属性Key
     */
    public static final PropertyKey Entity_AccountBookType = new PropertyKey("bookstype");

    /**
     * 凭证字属性Key
     */
    public static final PropertyKey Entity_VoucherType = new PropertyKey("vouchertypeid");

    /**
     * 科目表属性Key
     */
    public static final PropertyKey Entity_AccountTable = new PropertyKey("accounttable");
    /**
     * 核算组织属性之字段名称
     */
    public static final PropertyKey Entity_Org = new PropertyKey("org");

    /**
     * 编号属性之字段名称
     */
    public static final PropertyKey Entity_Number = new PropertyKey("number");

    /**
     * 单据编号属性之字段名称
     */
    public static final PropertyKey Entity_BillNo = new PropertyKey("billno");

    /**
     * 名称属性之字段名称
     */
    public static final PropertyKey Entity_Name = new PropertyKey("name");


    /**
     * ID属性之字段名称
     */
    public static final PropertyKey Entity_ID = new PropertyKey("id");

    /**
     * 唯一键属性之字段名称
     */
    public static final PropertyKey Entity_MasterID = new PropertyKey("masterid");

    /**
     * 科目属性之字段名称
     */
    public static final PropertyKey Entity_Account = new PropertyKey("accountid");

    /**
     * 分录属性之字段名称
     */
    public static final PropertyKey Entity_Entry = new PropertyKey("entryentity");
    /**
     * 分录行号属性之字段名称
     */
    public static final PropertyKey Entity_Seq = new PropertyKey("seq");

    /**
     * 字段命名空间
     */
    static {
        // 摊销方案_按科目
        specifiedPropKeyMap.put("gl_voucheramortacheme." + Entity_AccountBookType.toString(), "accountbooks");
        // 自动转账凭证方案
        specifiedPropKeyMap.put("gl_autotrans." + Entity_AccountBookType.toString(), "bookstype");
        // 结转期间损益
        specifiedPropKeyMap.put("gl_transplprogram." + Entity_AccountBookType.toString(), "book");
        // 期末调汇
        specifiedPropKeyMap.put("gl_adjustexchangerate." + Entity_AccountBookType.toString(), "bookstype");

        // 分摊方案
        specifiedPropKeyMap.put("gl_voucheramortacheme." + Entity_VoucherType.toString(), "vouchertype");

        // 调汇方案
        specifiedPropKeyMap.put("gl_adjustexchangerate." + Entity_Number.toString(), "billno");
        // 自动转账方案
        specifiedPropKeyMap.put("gl_autotrans.autotransentry." + Entity_Seq.toString(), "seq");

    }

    /**
     * 指定命名空间
     */
    public static void putSpecifiedKey(PropertyKey nameSpaceProp, PropertyKey commonKey, String specifiedKey) {
        // Keys are namespace full name, a dot, then the common key text; putting the same
        // composite key again replaces the earlier override.
        specifiedPropKeyMap.put(nameSpaceProp.toFullNameString() + "." + commonKey.toString(), specifiedKey);
    }

    /**
     * 返回entity的PropertyKey的key，也就是entity的name
     */
    protected final String getKey() {

        // Delegates to the abstract getEntityKey, so the result is fixed by the concrete subclass.
        return getEntityKey();
    }

    /**
     * Entity name used for the entity field, equality, and as the form passed to
     * BusinessDataServiceHelper.load in loadEntity.
     */
    public abstract String getEntityKey();


    /**
     * 唯一bookstype/vouchertype
     */
    public static String getSpecifiedKey(String schemeType, PropertyKey propKey) {

        // With no scheme there is nothing to look up, so the plain key is returned without
        // touching the map.
        if (null == schemeType) {
            return propKey.key;
        }
        // Looks up schemeType + "." + propKey.key, e.g. "gl_voucher.number" finds nothing and
        // returns "number"; the static entries were stored under toString(), so they only match
        // when that text equals key.
        return specifiedPropKeyMap.getOrDefault(schemeType + "." + propKey.key, propKey.key);
    }

    /**
     * 分录+ID/number
     *
     * @param entryProp PropertyKey(fbasedataid, entryentity)
     * @param propKey   PropertyKey(id, fbasedataid)
     * @return `entryentity.fbaseaccountid`,`entityentity.id`
     */
    public static String getSpecifiedKey(PropertyKey entryProp, PropertyKey propKey) {
        // A null entry property means a header-level field, so the plain key is used.
        if (null == entryProp) {
            return propKey.key;
        }
        // Same fallback as the scheme overload, but the namespace comes from the entry property's
        // full name.
        return specifiedPropKeyMap.getOrDefault(entryProp.toFullNameString() + "." + propKey.key, propKey.key);
    }

    /**
     * @return 分录预加载使用
     */
    public static String getSpecifiedKeyToPrepare(PropertyKey entryProp, PropertyKey propKey) {
        if (null == entryProp) {
            return propKey.key;
        }
        // Builds the path used when preloading entry fields: the entry prefix, then the resolved
        // field key.
        StringBuilder sb = new StringBuilder();
        sb.append(entryProp.toStringOnEntry());
        // A dot is added only when toStringOnEntry gave a non-empty prefix, so an empty prefix
        // yields just the resolved key with no leading dot.
        sb.append(sb.length() == 0 ? "" : ".").append(getSpecifiedKey(entryProp.toFullNameString(), propKey));
        return sb.toString();
    }

    /**
     * 适用于手动初始化的缓存字段
     */
    public static void initSpecifiedKey(String nameSpace, PropertyKey commonProp, String specifedKey) {
        // No separator is inserted here, unlike putSpecifiedKey, so nameSpace must already end
        // with "." for getSpecifiedKey to find the entry.
        specifiedPropKeyMap.put(nameSpace + commonProp.toString(), specifedKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so two subclasses naming the same entity are
        // still unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Constant constant = (Constant) o;
        return Objects.equals(this.entity, constant.entity);
    }


    @Override
    public int hashCode() {
        // Hashes only entity, matching the field compared in equals.
        return Objects.hash(this.entity);
    }

    /**
     * 中间用'.'拼装字段;用于参数声明
     */
    public static String getInnerPropString(PropertyKey... props) {
        // Each property is resolved against its own entityKey namespace, then joined with dots;
        // two properties with no override and keys "entryentity" and "seq" give "entryentity.seq".
        return Arrays.stream(props)
                .map(prop -> getSpecifiedKey(prop.entityKey, prop))
                .collect(Collectors.joining("."));
    }

    /**
     * 获取对应元数据实体集合
     *
     * @param filters 过滤条件
     * @param props   所需字段
     * @return List<DynamicEntity>
     */
    public List<DynamicEntity> loadEntity(List<QFilter> filters, PropertyKey... props) {
        // filters must be non-null, since it is converted to an array; the select list is built
        // from the same props later wrapped into each result.
        DynamicObject[] entityArr = BusinessDataServiceHelper.load(this.getEntityKey(),
                PropertyKey.getSelectPropertyFields(props), filters.toArray(new QFilter[]{}));
        // Every loaded record is wrapped with the same props; no matches gives an empty list.
        return Arrays.stream(entityArr).map(entity -> new DynamicEntity(entity, props)).collect(Collectors.toList());
    }

}
