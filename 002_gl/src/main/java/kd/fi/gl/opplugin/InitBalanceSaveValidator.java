package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.validate.AssGrpMustInputValidator;

/**
 * 科目期初余额保存校验：账簿未结束初始化，科目为明细科目，核算维度按科目必录
 */
public class InitBalanceSaveValidator extends AbstractValidator {

    private static final String MODULE = "fi-gl-opplugin";

    @Override
    public void validate() {
        // Checks run in order for each initial-balance row. Each failed check adds one message and
        // skips the rest for that row, so a row reports at most one error.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject initBal = dataEntity.getDataEntity();
            // Only isendinit is loaded. If no book is found for the org and book type, this check
            // passes.
            DynamicObject book = AccSysUtil.loadSingleBook(initBal.getLong(GLField.id_("org")), initBal.getLong(GLField.id_("booktype")), "isendinit");
            if (book != null && book.getBoolean("isendinit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("账簿已结束初始化，不能修改期初余额。", "InitBalanceSaveValidator_0", MODULE));
                continue;
            }
            DynamicObject account = initBal.getDynamicObject("account");
            if (account == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“科目”。", "InitBalanceSaveValidator_1", MODULE));
                continue;
            }
            if (!account.getBoolean("isleaf")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("科目%s不是明细科目。", "InitBalanceSaveValidator_2", MODULE),
                        account.getString("number")));
                continue;
            }
            // The required-dimension check runs only when the account has a check item collection.
            if (account.getDynamicObjectCollection("checkitementry") != null) {
                String msg = AssGrpMustInputValidator.validateReciprocalInit(initBal, account);
                if (msg != null) {
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
