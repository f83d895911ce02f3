/*
 * Base class for period-end processing services: each service wraps a scheme, gets its constant
 * object from the subclass, and answers questions about vouchers already generated and accounts in
 * scope. Voucher questions go through the relation table gl_voucherrelation, keyed by the scheme's
 * primary key and a source type derived from the scheme. Account questions build a filter from the
 * scheme's account book and current period, then query bd_accountview keys. The static factory
 * turns a scheme record into the matching concrete service.
 */
package kd.fi.gl.finalprocess.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.finalprocess.constant.EndingProcessConstant;
import kd.fi.gl.finalprocess.constant.EpGenVchRelationConstant;
import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.QFBuilder;

/**
 * Subclasses must supply getVchOfSchemeOnPeriod and getEndingConstantInstance; the other interface
 * methods have default behaviour here.
 */
public abstract class AbstractEndingProcessingService implements IEndingProcessingService {

    /**
     * Fixed at construction; every query below reads book, period and primary key from this
     * scheme.
     */
    protected final AbstractEndingProcessScheme scheme;
    protected final EndingProcessConstant endingProcessConstant;

    public AbstractEndingProcessScheme getScheme() {
        return this.scheme;
    }

    public EndingProcessConstant getEndingProcessConstant() {
        return this.endingProcessConstant;
    }

    public AbstractEndingProcessingService(AbstractEndingProcessScheme scheme) {
        this.scheme = scheme;
        // The abstract factory runs inside the super constructor, before subclass fields are
        // initialised, so implementations may use only the argument, not their own state.
        endingProcessConstant = getInstance(this.scheme);
    }

    protected final EndingProcessConstant getInstance(AbstractEndingProcessScheme scheme) {
        return getEndingConstantInstance(scheme);
    }

    protected abstract EndingProcessConstant getEndingConstantInstance(AbstractEndingProcessScheme scheme);

    /**
     * 当前期是否生成过凭证
     *
     * @return
     */
    public boolean checkIfGenVchOnCurrentPeriod() {
        // Same check as for any period, applied to the scheme's current period object.
        return checkSchemeIfGenVchOnPeriod(scheme.getCurPeriodDyn());
    }

    /**
     * 指定期间是否生成过凭证
     *
     * @return
     */
    public boolean checkSchemeIfGenVchOnPeriod(DynamicObject periodDyo) {
        // True as soon as the subclass reports at least one voucher id for that period.
        return !getVchOfSchemeOnPeriod(periodDyo).isEmpty();
    }

    /**
     * 获取当前核算体系的科目过滤条件，及所参与计算的核算组织
     *
     * @param customFilter
     * @param onlyLeaf     是否只要包含明细科目
     * @return
     */
    public QFBuilder getAccountFilterInVersion(QFilter customFilter, boolean onlyLeaf) {
        // Filter comes from the book and the scheme's current period, with the caller's filter
        // merged in by the utility.
        return AccountUtils.getAccountFilerOnBookAndPeriod(scheme.getAccountBookInfo(), scheme.getCurPeriodId(), customFilter, onlyLeaf);
    }

    /**
     * 获取当前期间核算组织的科目表
     *
     * @return
     */
    public long getAccountTableInVersion() {
        long orgID = scheme.getAccountBookInfo().getOrgId();
        long bookTypeID = scheme.getAccountBookInfo().getBookTypeId();
        // The account table depends on organisation, book type and period together, so a change of
        // period can yield a different table.
        return AccSysUtil.getCurPeriodAccountTableId(orgID, bookTypeID, scheme.getCurPeriodId());

    }

    /**
     * 获取当前核算体系的科目过滤条件，及所参与计算的核算组织
     *
     * @param customFilter
     * @return
     */
    public QFBuilder getAccountFilterInVersion(QFilter customFilter) {
        // Passing false keeps non-leaf accounts in the filter as well.
        return getAccountFilterInVersion(customFilter, false);
    }

    /**
     * 获取方案已生成的凭证id
     *
     * @return
     */
    @Override
    public Set<Long> getVchIDSet() {
        // Matching on both source id and source type keeps ids from different scheme kinds apart
        // in the shared relation table.
        QFilter sIDFilter = new QFilter("srcentity", "=", scheme.getPkValue());
        QFilter sTypeFilter = new QFilter("type", "=", EpGenVchRelationConstant.SourceType.getEnum(scheme).key);
        // Only the target voucher id column is read; duplicates collapse in the resulting set.
        return QueryServiceHelper.query("gl_voucherrelation", "targentity", new QFilter[]{sIDFilter, sTypeFilter})
                .stream().map(relation -> relation.getLong("targentity")).collect(Collectors.toSet());
    }

    /**
     * 获取方案可生成凭证对应的会计科目
     * 核算组织按期间-账簿类型-核算体系从科目表获取
     *
     * @return
     */
    @Override
    public Set<Long> getAvailableAccountIDSet() {
        return getAvailableAccountIDSet(null);
    }

    /**
     * 获取方案可生成凭证对应的会计科目
     * 核算组织按期间-账簿类型-核算体系从科目表获取
     *
     * @param customFilter
     * @return
     */
    public Set<Long> getAvailableAccountIDSet(QFilter customFilter) {
        // Primary keys are cast to Long and gathered into a HashSet; a null customFilter gives the
        // plain book-and-period filter.
        return QueryServiceHelper.queryPrimaryKeys("bd_accountview", getAccountFilterInVersion(customFilter).toArray(), null, -1).stream()
                .mapToLong(id -> (Long) id).collect(HashSet::new, Set::add, (set1, set2) -> set2.addAll(set1));
    }

    /**
     * 获取当前方案已生成的凭证数
     *
     * @return
     */
    @Override
    public int getVchNumberHasGen() {
        return getVchIDSet().size();
    }

    /**
     * 工厂
     *
     * @param scheme
     * @return
     */
    public static AbstractEndingProcessingService getServiceBySchemeDyo(DynamicObject scheme) {
        // Chosen by the entity type name of the record; any name other than the two listed,
        // including exchange-rate or profit-and-loss schemes, returns null.
        switch (scheme.getDataEntityType().getName()) {
            case "gl_autotrans": {
                return new AutoTransService(new AutoTransScheme(scheme));
            }
            case "gl_voucheramortacheme": {
                return new VchAmortService(new VchAmortScheme(scheme));
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Default is an empty set; only services whose schemes hold account entries override it.
     */
    public Set<DynamicObjectCollection> getAccountEntryDyoCollectionSet() {
        return new HashSet<>();
    }

    @Override
    public Map<String, Object> getRow2SchemeEntryColumnMap(PropertyKey prop) {
        // Default gives an empty map, meaning no row-to-entry conversion for the given property.
        return new HashMap<>(8);
    }

}
