/*
 * Keeps, per entity name, the names of its organization field and its book-type field, since
 * entities spell the book-type field differently. Unknown entities fall back to the voucher pair,
 * and plug-ins may register entities not yet listed.
 */
package kd.fi.gl.constant;

import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.common.Tuple;

public class FieldConfig {

    /**
     * A double-brace anonymous HashMap subclass filled in its instance initializer.
     */
    private static final Map<String, Tuple<String, String>> orgAndBookTypeFieldKeyConfig = new HashMap<String, Tuple<String, String>>() {{
        // 初始化
        put(EntityName.GL_INITBALANCE, new Tuple<>("org", "booktype"));
        // 凭证
        put(EntityName.GL_VOUCHER, new Tuple<>("org", "booktype"));
        // 期末调汇
        put(EntityName.GL_ADJUST, new Tuple<>("org", "bookstype"));
        // 自动转账
        put(EntityName.GL_AUTOTRANS, new Tuple<>("org", "bookstype"));
        // 结转损益
        put(EntityName.GL_TRASNSPL, new Tuple<>("org", "book"));
        // 摊销 == 很特别， 暂定
        put(EntityName.GL_VOUCHERAMORT, new Tuple<>("org", "accountbooks"));

        // 凭证模板
        put(EntityName.GL_TEMPLATE_VOUCHER, new Tuple<>("org", "bookstype"));
    }};

    public static Tuple<String, String> getOrgAndBookTypeFieldKey(String entity) {
        // Unknown or null entities fall back to the GL_VOUCHER pair ("org", "booktype").
        if (orgAndBookTypeFieldKeyConfig.containsKey(entity)) {
            return orgAndBookTypeFieldKeyConfig.get(entity);
        }

        // 默认的 对应象限
        return orgAndBookTypeFieldKeyConfig.get(EntityName.GL_VOUCHER);
    }

    /**
     * 适用于后续的插件添加
     */
    public static synchronized void addOrgAndBooKTypeFieldConfig(String entity, String org, String bookType) {
        // Only this writer is synchronized; an entity already present, built-in or added, makes it
        // throw instead of replacing the pair.
        if (orgAndBookTypeFieldKeyConfig.containsKey(entity)) {
            throw new UnsupportedOperationException("already existed a config on the entity with " + getOrgAndBookTypeFieldKey(entity).toString());
        }
        orgAndBookTypeFieldKeyConfig.put(entity, new Tuple<>(org, bookType));
    }
}
