/*
 * Checks each book before cash-flow initialization is reversed, and adds an error message to any
 * book that may not be reversed. API callers must first hold a function permission for the book's
 * org, and failing it skips the other checks. Then the book must be enabled and its cash-flow
 * initialization finished. Its current period must also equal its cash-flow init period, unless
 * that period is a historical opened period.
 */
package kd.fi.gl.opplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量初始化反初始化校验器
 * 反初始化校验：是否启用、是否启用现金流量初始化、当前期间是否为初始化期间
 *
 */
public class AntiCloseInitCashFlowValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();

            //权限校验，通过接口才校验权限
            if ("api".equals(RequestContext.get().getClient()) && !GLUtil.hasPermission("4730fc9f000006ae", book.getLong("org.id"), "gl_initcashflowitem")) {
                addMessage(dataEntity, ResManager.loadKDString("无[现金流量初始化]的操作[反初始化]的功能权限，请联系管理员。", "AntiCloseInitCashFlowValidator_4", "fi-gl-opplugin", new Object[0]));
                continue;
            }

            ILocaleString orgName = book.getLocaleString("org.name");
            String localOrgName = orgName == null ? null : orgName.getLocaleValue();
            // The org prefix is used only when several books are validated: with one book it is
            // empty, and with two each message starts with that book's org name in brackets.
            String org = this.dataEntities.length > 1 ? String.format("【%s】", localOrgName) : "";
            // These branches exclude each other, so a book gets at most one of the three messages.
            if (!book.getBoolean("enable")) {
                // 该账簿已禁用，不能反初始化。
                addMessage(dataEntity, String.format(ResManager.loadKDString("%s该账簿已禁用，不能反初始化。",
                        "AntiCloseInitCashFlowValidator_1", "fi-gl-opplugin", new Object[0]), org), ErrorLevel.Error);
            } else if (!book.getBoolean("isendinitcashflow")) {
                // 已反初始化，无需重复执行。
                addMessage(dataEntity, String.format(ResManager.loadKDString("%s已反初始化，无需重复执行。",
                        "AntiCloseInitCashFlowValidator_2", "fi-gl-opplugin", new Object[0]), org), ErrorLevel.Error);
            } else if (book.getLong(GLField.id_("cashinitperiod")) != book.getLong(GLField.id_("curperiod"))) {
                //现金流量初始化期间为历史开放期间时，仍允许反初始化
                if (!ClosePeriodUtils.isHistoryOpenedPeriod(book.getLong(GLField.id_("org")),
                        book.getLong(GLField.id_("bookstype")),
                        book.getLong(GLField.id_("cashinitperiod"))))
                    // 当前期间非初始化期间，不能执行反初始化操作。
                    addMessage(dataEntity, String.format(ResManager.loadKDString("%s当前期间非初始化期间，不能执行反初始化操作。",
                            "AntiCloseInitCashFlowValidator_3", "fi-gl-opplugin", new Object[0]), org), ErrorLevel.Error);
            }
        }
    }

}
