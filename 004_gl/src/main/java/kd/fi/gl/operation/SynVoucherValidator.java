/*
 * Validates vouchers before voucher conversion and records one error message on the entity for
 * each rule it breaks, without throwing. Each voucher first goes through a single else-if chain
 * over bill status and source type, so that chain adds at most one message. The main-book check
 * and the common-dimension check then run on their own, so one voucher can collect up to three
 * messages.
 */
package kd.fi.gl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;

public class SynVoucherValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject voucherData = dataEntity.getDataEntity();
            String status = voucherData.getString("billstatus");
            String sourceType = voucherData.getString("sourcetype");
            // Status A or B ends the chain here, so an unaudited voucher is reported only as
            // unaudited even if its source type is also rejected. Status D is tested last, so a
            // void voucher with source type 1, 2 or c gets the source-type message instead.
            if (status.equalsIgnoreCase("A") || status.equalsIgnoreCase("B")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先审核凭证。",
                        "SynVoucherValidator_0", "fi-gl-mservice"));
            } else if ("1".equalsIgnoreCase(sourceType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结转损益凭证不支持凭证折算",
                        "SynVoucherValidator_2", "fi-gl-mservice"));
            } else if ("2".equalsIgnoreCase(sourceType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("期末调汇凭证不支持凭证折算",
                        "SynVoucherValidator_3", "fi-gl-mservice"));
            } else if ("c".equalsIgnoreCase(sourceType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("凭证协同不支持余额结转的凭证",
                        "SynVoucherValidator_6", "fi-gl-mservice"));
            } else if (status.equalsIgnoreCase("D")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("作废凭证不支持凭证折算。",
                        "SynVoucherValidator_5", "fi-gl-mservice"));
            }
            // 仅主账簿的凭证支持折算
            DynamicObject booktype = voucherData.getDynamicObject("booktype");
            // Only account type "1" passes; any other value, including a null string, adds the
            // message. The booktype object is read directly, so the voucher must carry one.
            if (!"1".equals(booktype.getString("accounttype"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("仅支持主账簿凭证折算",
                        "SynVoucherValidator_4", "fi-gl-mservice"));
            }
            // 凭证折算时不处理公共维度
            if (CommonAssistUtil.existCommonAssist(dataEntity.getDataEntity().getLong("org.id"), dataEntity.getDataEntity().getLong("booktype.id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("暂不支持含有公共维度的科目表进行折算",
                        "SynVoucherValidator_6", GLApp.instance.mServiceModule()));
            }
        }
    }
}
