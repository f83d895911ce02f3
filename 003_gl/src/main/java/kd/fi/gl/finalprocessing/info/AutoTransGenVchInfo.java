/*
 * Wraps an automatic transfer scheme bill, resolved against its book type, and supplies the
 * voucher settings read from it: voucher type, description, source type, default entry text, leaf
 * mode, business date and period.
 */
package kd.fi.gl.finalprocessing.info;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

public class AutoTransGenVchInfo extends FinalProcessingInfo{
    private static final long serialVersionUID = 1L;
    private DynamicObject periodDyn;
    private final int comAssistCount;  // 获取辅助项个数

    public AutoTransGenVchInfo(DynamicObject dataEntity,OperateOption option) {
        super(dataEntity, "bookstype",option);
        // The assist count is the number of common assist value sources of the book's account
        // table.
        this.comAssistCount = CommonAssistUtil.getComAssistValSource(this.getAccountBookInfo().getAccountTableId()).size();
    }

    @Override
    public Date getBizDate() {
        String dateType = this.getDataEntity().getString("voucherdatetype");
        // Resolving the period also caches it, and with no period the date is null; date type 2
        // uses the current time, while any other value uses the period's end date.
        if(this.getPeriodDyn() != null) {
            if ("2".equals(dateType)) {
                // 操作日期
                return new Date();
            } else {
                // 当前期间日期
                return this.periodDyn.getDate("enddate");
            }
        }
        return null;
    }

    public int getComAssistCount() {
        return comAssistCount;
    }

    public long getVoucherTypeId() {
        return this.getDataEntity().getDynamicObject("vouchertypeid").getLong("id");
    }
    public String getVoucherDesc(){
        return this.getDataEntity().getString("description");
    }
    public String getSourceType(){
        String transfertype = this.getDataEntity().getString("transfertype");
        // Transfer type 2 maps to source type 1 and every other value to 6; getEntryDefaultDesc
        // branches on the same value.
        return "2".equals(transfertype) ? "1" : "6";
    }

    public String getEntryDefaultDesc(){
        String transfertype = this.getDataEntity().getString("transfertype");
        return "2".equals(transfertype) ? ResManager.loadKDString("结转损益","AutoTransGenVchInfo_0","fi-gl-opplugin") : ResManager.loadKDString("自动转账","AutoTransGenVchInfo_1","fi-gl-opplugin");
    }
    public boolean isLeafToLeaf(){
        return "1".equals(this.getDataEntity().getString("leafintype"));
    }
    public DynamicObject getPeriodDyn() {
        // The period is resolved once and cached, so a later change to voucherdatetype does not
        // refresh it.
        if (periodDyn == null) {
            String dateType = getDataEntity().getString("voucherdatetype");
            if ("2".equals(dateType)) {
                // 取操作日期对应的会计期间
                periodDyn = GLUtil.getPeriodByDate(new Date(), this.getAccountBookInfo().getPeriodTypeId());
            } else {
                // 取当前期间
                periodDyn = super.getCurPeroid();
            }
        }
        return periodDyn;
    }
}
