/*
 * Working state for moving one book's balances from old to new accounts in a single run. It
 * forwards org, period, year, AccountTableRef and both caches to the shared AccountRefContext. It
 * also keeps its own buckets: the old rows read; the rows to insert, update and delete; existing
 * new-account rows grouped by balance key; keys of new-account balances in later periods; the
 * later period ids; the entry-to-assist-group map; and a closed flag. Callers fill these through
 * the add methods and read them back through the getters, which return the live collections rather
 * than copies.
 */
package kd.fi.gl.accountref.constant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.ext.fi.accountref.AccountTableRef;

/**
 * 单个账簿余额表一次科目替换的上下文对象
 */
public class SingleAccountRefContext {

    /**
     * 所有旧科目ID
     */
    private Set<Long> oldAcctIds;
    /**
     * 分录ID与辅助组合ID的映射关系
     */
    private Map<Long, Long> vchEntryAndAssgrpMap = new HashMap<>(1024);
    /**
     * 上下文信息
     */
    private AccountRefContext parentContext;

    /**
     * Only a starting capacity for each bucket, not a limit on how many rows it can hold.
     */
    private static final int INIT_CAPACITY = 1024;

    /**
     * 旧余额数据
     */
    private Collection<AbstractBalData> oldBalDatas;
    /**
     * 新增余额数据
     */
    private Collection<AbstractBalData> insertBalDatas;
    /**
     * 更新余额数据
     */
    private Collection<AbstractBalData> updateBalDatas;
    /**
     * 删除余额数据
     */
    private Collection<AbstractBalData> deleteBalDatas;

    /**
     * 缓存新科目已存在的余额数据，key-余额表KEY value-余额表数据集合
     */
    private Map<String, List<AbstractBalData>> existNewAcctBalDatas;

    /**
     * 缓存新科目期间大于本期已经存在的余额KEY
     */
    private Set<String> existsFutureBalKeys;

    /**
     * 后续期间ID集合
     */
    private Set<Long> futurePeriodIds;

    /**
     * 是否已结账
     */
    private boolean isClosed = false;

    /**
     * Every collection is created empty here except oldAcctIds, which stays null until
     * setOldAccountIds is called.
     */
    public SingleAccountRefContext(AccountRefContext accountRefContext) {
        this.oldBalDatas = new ArrayList<>(INIT_CAPACITY);
        this.insertBalDatas = new ArrayList<>(INIT_CAPACITY);
        this.updateBalDatas = new ArrayList<>(INIT_CAPACITY);
        this.deleteBalDatas = new ArrayList<>(INIT_CAPACITY);
        this.existNewAcctBalDatas = new HashMap<>(INIT_CAPACITY);
        this.existsFutureBalKeys = new HashSet<>(INIT_CAPACITY);
        // A TreeSet keeps future period ids in ascending numeric order. setFuturePeriodIds can
        // replace it with any Set, which then decides the iteration order.
        this.futurePeriodIds = new TreeSet<>();
        this.parentContext = accountRefContext;

    }


    /* 获取原有的全局***************************************************************************************************************************************/
    /**
     * 获取组织
     */
    public Long getOrgId() {
        // These delegating getters need a non-null parentContext, and the constructor does not
        // check it.
        return parentContext.getOrgId();
    }

    /**
     * 获取账簿类型
     */
    public Long getBookTypeId() {
        return parentContext.getBookTypeId();
    }

    /**
     * 获取期间
     */
    public Long getPeriodId() {
        return parentContext.getPeriodId();
    }

    /**
     * 获取当前日期
     */
    public Date getDate() {
        return parentContext.getDate();
    }

    /**
     * 获取上期期间ID
     */
    public Long getPrePeriodId() {
        return parentContext.getPrePeriodId();
    }

    /**
     * 是否跨年
     */
    public boolean isCrossYear() {
        return parentContext.isCrossYear();
    }

    /**
     * 获取期间的年度
     */
    public int getPeriodYear() {
        return parentContext.getPeriodYear();
    }

    /**
     * 获取科目引用对象
     */
    public AccountTableRef getAcctTblRef() {
        return parentContext.getAcctTblRef();
    }

    /**
     * 获取所有旧科目ID
     */
    public Set<Long> getOldAccountIds() {
        // Null until setOldAccountIds runs. The set passed in is stored as is, so later changes to
        // it show up here.
        return oldAcctIds;
    }

    public void setOldAccountIds(Set<Long> accountIds) {
        this.oldAcctIds = accountIds;
    }

    /**
     * 获取辅助组合缓存
     */
    public AssistCache getAssistCache() {
        return parentContext.getAssistCache();
    }

    /**
     * 获取科目缓存
     */
    public AccountCache getAccountCache() {
        return parentContext.getAccountCache();
    }


    /* 旧余额数据************************************************************************************************************************************************/
    /**
     * 获取旧科目余额表数据集合
     */
    public Collection<AbstractBalData> getOldBalDatas() {
        return oldBalDatas;
    }

    /**
     * 添加旧科目余额表数据
     */
    public void addOldBalData(AbstractBalData balData) {
        oldBalDatas.add(balData);
    }


    /* 新增余额表数据*******************************************************************************************************************************************/
    /**
     * 获取新增余额表数据集合
     */
    public Collection<AbstractBalData> getInsertBalDatas() {
        return insertBalDatas;
    }


    /**
     * 添加新增余额表数据
     */
    public void addInsertBalData(AbstractBalData balData) {
        // Duplicates are not checked, so adding the same object twice lists it twice; the update
        // and delete buckets behave the same way.
        insertBalDatas.add(balData);
    }


    /* 缓存更新余额*******************************************************************************************************************************************/

    /**
     * 获取更新余额表数据集合
     */
    public Collection<AbstractBalData> getUpdateBalDatas() {
        return updateBalDatas;
    }

    /**
     * 添加更新余额表数据
     */
    public void addUpdateBalData(AbstractBalData balData) {
        updateBalDatas.add(balData);
    }

    /* 获取删除余额数据*******************************************************************************************************************************************/
    /**
     * 获取删除余额数据
     */
    public Collection<AbstractBalData> getDeleteBalDatas() {
        return deleteBalDatas;
    }

    /**
     * 添加删除余额表
     */
    public void addDeleteBalData(AbstractBalData balData) {
        deleteBalDatas.add(balData);
    }


    /* 新科目已存在的余额表*******************************************************************************************************************************************/

    /**
     * 获取新科目已存在的余额表数据
     */
    public Map<String, List<AbstractBalData>> getAllExistNewAcctBalDatas() {
        return existNewAcctBalDatas;
    }

    /**
     * 添加新科目已存在的余额表
     */
    public void addExistNewAcctBalDatas(String balKey, AbstractBalData balData) {
        // Groups rows under one key. For example, two rows added with key K give one list of size
        // two. Each list starts at capacity 8 and grows as needed.
        List<AbstractBalData> balDatas = existNewAcctBalDatas.computeIfAbsent(balKey, (k) -> {
            return new ArrayList<>(8);
        });
        balDatas.add(balData);
    }

    /**
     * 获取新科目已存在的余额表
     */
    public List<AbstractBalData> getExistNewAcctBalDatas(String balKey) {
        // Returns null, not an empty list, for a key that was never added.
        return existNewAcctBalDatas.get(balKey);
    }


    /* 新科目是否已经存在大于本期的余额*******************************************************************************************************************************************/
    /**
     * 缓存新科目期间大于本期已经存在的余额KEY
     */
    public void addExistsFutureBalKey(String balKey) {
        // A set, so adding the same key twice keeps only one entry.
        this.existsFutureBalKeys.add(balKey);
    }


    /**
     * 获取缓存新科目期间大于本期已经存在的余额KEY
     */
    public Set<String> getExistsFutureBalKeys() {
        return existsFutureBalKeys;
    }

    /* 获取是否已结账*******************************************************************************************************************************************/
    /**
     * 是否已结账
     */
    public boolean isClosed() {
        return this.isClosed;
    }

    public void setClosed(boolean isClosed) {
        // The flag starts false and changes only through this setter; nothing in this class reads
        // it.
        this.isClosed = isClosed;
    }

    /* 获取辅助组合缓存*******************************************************************************************************************************************/

    /**
     * 获取所有分录对应的辅助组合ID
     */
    public Collection<Long> getVchEntryAssgrps() {
        // A live view of the map's values, so it may repeat an assist-group id shared by several
        // entries and reflects later puts.
        return vchEntryAndAssgrpMap.values();
    }

    /**
     * 通过分录ID获取辅助组合ID
     */
    public Long getAssgrpByVchEntry(Long vchEntryId) {
        // Returns null when the entry id was never mapped.
        return vchEntryAndAssgrpMap.get(vchEntryId);
    }


    /**
     * 保存分录ID和辅助组合ID的映射关系
     *
     * @param vchEntryId 分录ID
     * @param assgrpId   辅助组合ID
     */
    public void addVchEntryAndAssgrpMap(Long vchEntryId, Long assgrpId) {
        // A second call with the same entry id replaces the earlier group id.
        vchEntryAndAssgrpMap.put(vchEntryId, assgrpId);
    }


    public Set<Long> getFuturePeriodIds() {
        return futurePeriodIds;
    }

    public void setFuturePeriodIds(Set<Long> futurePeriodIds) {
        // Replaces the TreeSet made in the constructor. The set passed in is stored by reference,
        // not copied.
        this.futurePeriodIds = futurePeriodIds;
    }

}
