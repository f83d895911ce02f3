/*
 * Wraps the string key used by the local caches. The value is set once in the private constructor,
 * so keys come only from the two constants or from getCacheKey.
 */
package kd.fi.gl.cache;

import kd.fi.gl.exception.BOSException;

public class CacheKey {

    /**
     * 账簿和核算组织相关缓存key,存储账簿类型对应的核算组织的账簿视图集合
     */
    public static final CacheKey ACCSYS_MAINVIEWORGBOOKTYPE = new CacheKey("accsys-mainvieworgbooktype-cache");
    public static final CacheKey ACCSYS_STATVIEWORGBOOKTYPE = new CacheKey("accsys-statvieworgbooktype-cache");

    private String value;

    private CacheKey(String value) {
        this.value = value;
    }

    /**
     * 创建缓存KEY
     * @param prefix
     * @param args
     * @return
     */
    public static CacheKey getCacheKey(CacheKeyPrefix prefix, Object ... args) {
        if (prefix == null) {
            throw new BOSException(new Exception("The cache key prefix cannot be empty!"));
        }
        // A varargs call with no arguments passes an empty array, which also yields just the
        // prefix name; the else branch runs only when null is passed for args. For example, GL_VOU
        // with 1001 and "A" gives "GL_VOU|1001|A", and a null argument is appended as "null".
        if (args != null) {
            StringBuilder sb = new StringBuilder(prefix.name());
            for (Object str : args) {
                sb.append("|").append(str);
            }
            return new CacheKey(sb.toString());
        } else {
            return new CacheKey(prefix.name());
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
