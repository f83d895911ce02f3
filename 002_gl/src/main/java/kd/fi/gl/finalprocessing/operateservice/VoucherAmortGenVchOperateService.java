/*
 * Generates a voucher for each amortisation scheme. initField wraps the scheme in an
 * AmortGenVchInfo. constructVoucher fills the voucher head from that info, then lets one generator
 * per transfer-out (target) row and one per transfer-in (dest) row add entries to the same
 * voucher. If the voucher is kept, it writes this period's record and totals back to the scheme
 * and saves the scheme. That save happens before the base class saves the voucher.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.finalprocessing.amort.dest.DestEntryGeneratorFactory;
import kd.fi.gl.finalprocessing.amort.plantype.TargetEntryGeneratorFactory;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * 凭证摊销方案生成凭证（gl_voucheramortacheme）：本期摊销额由摊销（转出）行与转入行的分录生成器构造成一张凭证，
 * 本期摊销记录写回方案，供以后期间（末期取余额）、方案表单与列表读取
 */
public class VoucherAmortGenVchOperateService extends AbstractFinalProcessingOperateService {
    /**
     * Replaced on every initField call. constructVoucher always works on the info of the latest
     * scheme.
     */
    private AmortGenVchInfo info;

    @Override
    public void initField(DynamicObject dataEntity) {
        // The info builds its per-period amortisation tables only when the option asks for them.
        operateOption.setVariableValue("inittable", "true");
        this.info = new AmortGenVchInfo(dataEntity, operateOption);
    }

    @Override
    public List<VoucherInfo> constructVoucher() {
        VoucherInfo voucherInfo = info.getVoucherInfo();
        AccountBookInfo bookInfo = info.getAccountBookInfo();
        voucherInfo.setAttachMent(0);
        voucherInfo.setOrg(bookInfo.getOrgId());
        voucherInfo.setBookType(bookInfo.getBookTypeId());
        voucherInfo.setSourceType(VoucherSourceType.VOUCHERAMORT_VALUE);
        voucherInfo.setStatus("A");
        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
        // The business date and booked date are both the current period's end date. setExpireDate
        // would copy the booked date to accheck entries.
        voucherInfo.setBizDate(info.getCurPeriodEndDate());
        voucherInfo.setBookedDate(info.getCurPeriodEndDate());
        voucherInfo.setPeriod(info.getCurPeriodId());
        // The user id string is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        voucherInfo.setCreator(Long.parseLong(RequestContext.get().getUserId()));
        voucherInfo.setVoucherType(info.getVoucherTypeId());
        voucherInfo.loadRefence();
        // A single map is shared by all generators. "targetRow" is overwritten on each pass. Dest
        // generators still find the last target row in it, next to their own "destRow".
        Map<String, Object> params = new HashMap<>(4);
        params.put("amortInfo", info);
        for (DynamicObject targetRow : info.getTargetEntry()) {
            params.put("targetRow", targetRow);
            // The generator is chosen per row from its plantype value. Each generated entry is
            // added to the same voucherInfo.
            TargetEntryGeneratorFactory.get(PlanType.getType(targetRow.getString("plantype"))).build(params).generateEntry(voucherInfo);
        }
        for (DynamicObject destRow : info.getDestEntry()) {
            params.put("destRow", destRow);
            DestEntryGeneratorFactory.get().build(params).generateEntry(voucherInfo);
        }
        List<VoucherInfo> voucherInfos = new ArrayList<>(1);
        preSaveVoucher(voucherInfos, voucherInfo);
        // If no voucher is kept, the scheme gets no new period record and its counters stay
        // unchanged.
        if (!voucherInfos.isEmpty()) {
            recordAmortisation();
        }
        return voucherInfos;
    }

    @Override
    public String getEndingProcessType() {
        return "gl_voucheramortacheme";
    }

    /**
     * The period's record (policies row with its per-detail amounts), the amount and periods done and
     * left, and the status: in progress, or ended after the last period.
     */
    private void recordAmortisation() {
        DynamicObject scheme = info.getDataEntity();
        BigDecimal loc = info.getAmountForNow().getLocAmount();
        // A new policies row marks this period as vouchered, with the local amount and the
        // serialized per-detail table.
        DynamicObject policy = scheme.getDynamicObjectCollection("policies").addNew();
        policy.set("period", info.getCurPeroid());
        policy.set("amount", loc);
        policy.set("isvouchered", Boolean.TRUE);
        policy.set("perioddetail", SerializationUtils.serializeToBase64(info.getTargetDetailInfoTable()));
        BigDecimal plan = scheme.getBigDecimal("planperiod");
        // By date the period counts for the share of its days; the last period takes what is left.
        BigDecimal done = info.isLastPeriod() ? plan : AmortStyle.DATE.getValue().equals(scheme.getString("amortstyle"))
                ? VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(info.getOrgId(), info.getAccountBookInfo().getBookTypeId(),
                        scheme.getDate("begindate"), scheme.getDate("enddate"), plan, info.getCurPeriodId())
                : BigDecimal.ONE;
        scheme.set("planperiod", plan.subtract(done));
        scheme.set("amortperiod", scheme.getBigDecimal("amortperiod").add(done));
        scheme.set("amortamount", scheme.getBigDecimal("amortamount").add(loc));
        // Set to "3" in the last period and "2" otherwise. Together with planperiod, this lets
        // later runs tell a finished scheme from one still in progress.
        scheme.set("status", info.isLastPeriod() ? "3" : "2");
        // The scheme is saved at once inside the operation's transaction, before its voucher goes
        // through the save operation.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }
}
