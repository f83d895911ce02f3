/*
 * Service for voucher amortisation schemes, working on the scheme's policies rows and amortisation
 * records. Period lookups can run on the in-memory scheme or on a freshly loaded copy from the
 * database. Counting generated vouchers is offered two ways: from the relation table through the
 * base class, or from the record entries.
 */
package kd.fi.gl.finalprocess.service.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.finalprocess.constant.EndingProcessConstant;
import kd.fi.gl.finalprocess.constant.VchAmortConstant;
import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

public class VchAmortService extends AbstractEndingProcessingService {

    public VchAmortService(VchAmortScheme scheme) {
        super(scheme);
    }

    public Set<Long> getVchOfSchemeOnPeriod(VchAmortScheme scheme, DynamicObject periodDyo) {
        // Keeps only policies rows whose period id equals the given period's primary key, which
        // must be a Long because of the cast, and collects their period ids; the result is
        // therefore empty or holds that single period id.
        return scheme.getDataEntity().getDynamicObjectCollection("policies")
                .stream().filter(dyo -> dyo.getLong(GLField.id_("period")) == (long) periodDyo.getPkValue())
                .map(dyo -> dyo.getLong(GLField.id_("period")))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> getVchOfSchemeOnPeriod(DynamicObject periodDyo) {
        // Assumes the wrapped scheme is a VchAmortScheme, which the constructor guarantees.
        return getVchOfSchemeOnPeriod((VchAmortScheme) this.scheme, periodDyo);
    }

    public Set<Long> getVchOnPeriodInDB(long periodID) {
        // 在数据库中查找
        DynamicObject schemeDyo = BusinessDataServiceHelper.loadSingle(
                scheme.getPkValue(), "gl_voucheramortacheme");
        // The scheme is reloaded in full, while the period object may come from cache; the check
        // then runs on the reloaded scheme instead of this service's copy.
        DynamicObject periodDyo = BusinessDataServiceHelper.loadSingleFromCache(periodID, "bd_period");
        return getVchOfSchemeOnPeriod(new VchAmortScheme(schemeDyo), periodDyo);
    }

    public int getVchNumberHasGenByScheme() {
        // The record entry key depends on the scheme, so it is asked of the constant helper.
        DynamicObjectCollection amortRecordEntry = scheme.getDataEntity().getDynamicObjectCollection(VchAmortConstant.getKeyAmortRecord((VchAmortScheme) this.scheme));
        // For example, five record rows with two flagged isgenvoucher give 2 under the custom
        // style and 5 under any other style.
        if (((VchAmortScheme) this.scheme).getAmortStyle().isCustom()) {
            return (int) amortRecordEntry.stream().filter(entry -> entry.getBoolean("isgenvoucher")).count();
        }
        return amortRecordEntry.size();
    }

    @Override
    protected EndingProcessConstant getEndingConstantInstance(AbstractEndingProcessScheme schemeInfo) {
        return new VchAmortConstant();
    }

    /**
     * @return 当前方案已生成的凭证数量
     */
    @Override
    public int getVchNumberHasGen() {
        // Counts relation-table rows through the base class, not the record entries used by
        // getVchNumberHasGenByScheme.
        return super.getVchNumberHasGen();
    }

}
