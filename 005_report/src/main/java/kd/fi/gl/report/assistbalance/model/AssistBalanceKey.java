/*
 * Identifies one summary dimension of the assist balance: organization, account, measure unit,
 * currency, common assist values and assist values. retrievalFromCacheOrBuild interns keys in a
 * cache held in ThreadCache, so the same factor values on one thread return the same instance, and
 * each key built there also gets a TreeGroupKey from the same dimensions minus account and
 * organization. equals and hashCode use the six dimensions. buildObjectKey turns a key into a
 * string through the replaceable concatKeyFacts function.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.fi.gl.report.assistbalance.AssistBalanceContext;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * 辅助余额的汇总维度键
 */
public class AssistBalanceKey implements Serializable, Cloneable {
    /**
     * Name under which the per-thread key cache is stored in ThreadCache.
     */
    private static final String _CACHE_KEY = "fi.gl.assistbalance.assistbalancekey.cache";

    /**
     * Incremented on every constructor call, whether or not the cache path is used; clearAll does
     * not reset it.
     */
    public static int INIT_COUNT = 0;
    /**
     * 账簿/核算组织/辅助账类id (核算单位)
     */
    protected final Long orgId;

    /**
     * 科目id
     */
    protected final long accountId;

    /**
     * 计量单位id (为了区分存在数量核算，辅助账上不同的计量单位的情况)
     */
    protected final Long measureUnitId;

    /**
     * 计量单位名称(带入用于报告显示)
     */
    protected String measureUnitName;

    /**
     * 币别id (为了区分存在外币核算，辅助账上不同的币别的情况)
     */
    protected final Long currencyId;

    /**
     * 常用辅助id (为了区分存在常用辅助核算维度不同的值的情况，例如：某供应商同时属于VIP客户和普通外部客户)
     */
    protected final List<Long> comAssistVals;

    /**
     * 核心辅助核算和辅助核算值(特指和科目关联的核心辅助核算类型)
     * 例如: 对于供应商辅助账而言：供应商只有一个(供应商和供应商内联法人同时禁用)，对于银行现金辅助账而言：可以存在多个银行账号
     * 这里是会计报告期计算的最终维度的辅助账
     */
    protected final List<Object> assistValues;

    /**
     * 树形数据分组的键(不包含科目和组织维度)
     */
    private TreeGroupKey treeGroupKey;


    /**
     * 构造函数
     * @param accountId     核算维度 科目id
     * @param assistValues  对于供应商辅助账而言：供应商只有一个，对于银行现金辅助账而言：可以存在多个银行账号
     * @param measureUnitId 计量单位id
     * @param currencyId    币别id
     * @param comAssistVals 常用辅助
     */
    public AssistBalanceKey(final long orgId, final long accountId, final Long measureUnitId, final Long currencyId,
                            final List<Object> assistValues, final List<Long> comAssistVals) {
        // treeGroupKey is not set here; only retrievalFromCacheOrBuild sets it, so a key built
        // directly returns null from getTreeGroupKey.
        INIT_COUNT++;
        this.orgId = orgId;
        this.accountId = accountId;
        this.assistValues = assistValues;
        this.measureUnitId = measureUnitId;
        this.currencyId = currencyId;
        this.comAssistVals = comAssistVals;
    }

    /**
     * 构建实体，如果线程缓存中存在则直接获取
     */
    public static AssistBalanceKey retrievalFromCacheOrBuild(
            final long orgId, final long accountId, final Long measureUnitId,
            final Long currencyId,  //币别维度，当报告模板中存在原币时考虑该维度
            final List<Long> comAssistVals, final List<Object> assistValues) {
        // The cache is created on first use in each thread, so keys are shared only within a
        // thread.
        final MultiIndexTreeCache<AssistBalanceKey> _keyCache =
                (MultiIndexTreeCache<AssistBalanceKey>)ThreadCache.get(_CACHE_KEY, () -> new MultiIndexTreeCache<AssistBalanceKey>(
                        "AssistBalanceKey", 200000
                ));
        //初始化缓存索引因子
        List<Object> _factors = new ArrayList<>(6);
        // Factor order is assist values, common assist values, account, organization, then
        // currency and measure unit only when not null. E.g. assist [5], common [9], account 100,
        // org 1, currency 2 and no unit give [5, 9, 100, 1, 2]. Both lists must be non-null, since
        // addAll needs them.
        _factors.addAll(assistValues);
        _factors.addAll(comAssistVals);
        _factors.add(accountId);
        _factors.add(orgId);
        if (null != currencyId) {
            _factors.add(currencyId);
        }

        if (null != measureUnitId) {
            _factors.add(measureUnitId);
        }
        //从缓存中尝试获取
        final AssistBalanceKey _value =
                _keyCache.retrieval(_factors.toArray());

        // A hit returns the shared cached instance, so a measure unit name set on it is seen by
        // every holder of that key.
        if (null != _value) {
            return _value;
        } else {
            final AssistBalanceKey balanceKey = new AssistBalanceKey(orgId, accountId, measureUnitId, currencyId,
                    assistValues, comAssistVals);
            // The tree group key is attached before the key is put in the cache, so cached keys
            // always carry one.
            balanceKey.treeGroupKey = TreeGroupKey.retrievalFromCacheOrBuild(assistValues, comAssistVals, currencyId, measureUnitId);
            //保存进缓存
            ((MultiIndexTreeCache<AssistBalanceKey>)ThreadCache.get(_CACHE_KEY)).addData(balanceKey, _factors.toArray());
            return balanceKey;
        }

    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AssistBalanceKey that = (AssistBalanceKey)o;
        // measureUnitName and treeGroupKey are not compared, so setting a name never changes a
        // key's identity or hash. assistValues and orgId are dereferenced directly and must not be
        // null.
        return assistValues.equals(that.assistValues) && accountId == that.accountId && orgId.equals(that.orgId)
                && Objects.equals(measureUnitId, that.measureUnitId) && Objects.equals(comAssistVals, that.comAssistVals)
                && Objects.equals(currencyId, that.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, accountId, measureUnitId, currencyId, comAssistVals, assistValues);
    }

    @Override
    public String toString() {
        return "AssistBalanceKey{" + "orgId=" + orgId + ", accountId=" + accountId + ", measureUnitId=" + measureUnitId
                + ", currencyId=" + currencyId + ", comAssistVals=" + comAssistVals + ", assistValues=" + assistValues
                + '}';
    }

    /**
     * 获取缓存关键字(带维度的)
     */
    protected String buildObjectKey() {
        List<Tuple<String, Object>> keyFactors = new ArrayList<>(6);
        // The account part is the account object from the current AssistBalanceContext, written in
        // by its string form, not the raw id. Organization and common assist values are not part
        // of this string.
        keyFactors.add(Tuple.create("accnum", AssistBalanceContext.get().getAccountIndex().getAccountVO(accountId)));
        if (null != measureUnitId) {
            keyFactors.add(Tuple.create("measureunit", measureUnitId));
        }

        if (null != currencyId) {
            keyFactors.add(Tuple.create("currency", currencyId));
        }

        keyFactors.add(Tuple.create("assist", assistValues));
        // E.g. unit 3, currency 2 and assist [5] give the account text, then
        // "_measureunit:3_currency:2_assist:" followed by the string form of the assist list.
        return concatKeyFacts.apply(keyFactors);
    }

    public TreeGroupKey getTreeGroupKey() {
        return treeGroupKey;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getMeasureUnitName() {
        return measureUnitName;
    }

    public void setMeasureUnitName(String measureUnitName) {
        this.measureUnitName = measureUnitName;
    }

    public long getAccountId() {
        return accountId;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public List<Long> getComAssistVals() {
        return comAssistVals;
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    /**
     * Public, static and volatile, so replacing it changes buildObjectKey for all threads. The
     * default joins each name and value as "name:value", separated by "_".
     */
    public static volatile Function<List<Tuple<String, Object>>, String>  concatKeyFacts = (final List<Tuple<String, Object>> list) -> {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            Tuple<String, Object> factor = list.get(i);
            if (i > 0) {
                sb.append("_");
            }
            sb.append(factor.item1).append(":").append(factor.item2);
        }
        return sb.toString();
    };

    /**
     * Empties only the current thread's key cache; INIT_COUNT and the keys already handed out are
     * untouched.
     */
    public static  void clearAll() {
        ((MultiIndexTreeCache<AssistBalanceKey>)ThreadCache.get(_CACHE_KEY)).clearAll();
    }

}
