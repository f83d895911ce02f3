/*
 * Checks that the account table of an organisation and book-type book is enabled.
 * ClosePeriodUtils.getAccountBook loads the book with the accounttable.enable field. When the
 * table is not enabled, the failure carries a query that the UI can open.
 */
package kd.fi.gl.closeperiod.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.closeperiod.ClosePeriodUtils;

/**
 * 账簿管理-账簿-基本信息-账簿科目表是否启用
 *
 */
public class AccountTableExistsChecker implements IClosePeriodCheckPlugin {
    private static final String ACCOUNTTABLE_ENABLE = "accounttable.enable";

	@Override
	public CheckResult execute(CheckContext context) throws Throwable {
		CheckResult checkResult = new CheckResult();

		// The book type id comes from the sub-app id as a string.
		DynamicObject accountBook = ClosePeriodUtils.getAccountBook(context.getOrgId(), Long.valueOf(context.getSubBizAppId()), ACCOUNTTABLE_ENABLE);
		if (accountBook == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织ID%1$s与账簿类型ID%2$s对应的账簿不存在",
                    "AccountTableExistsChecker_0", "fi-gl-common", new Object[0]),
                    String.valueOf(context.getOrgId()), String.valueOf(Long.valueOf(context.getSubBizAppId()))));
        }
		String enable = accountBook.getString(ACCOUNTTABLE_ENABLE);
		// Only the exact string "1" passes; any other value fails.
		if (enable.equals("1")) {
			checkResult.setIsSuccess(true);
		} else {
			// The filter takes the id of the loaded book and enable = 0, is serialized, and is
			// paired with the bd_accounttable view.
			QFilter filter = new QFilter("id", "=", accountBook.getPkValue());
			filter.and("enable", "=", 0);
			checkResult.setIsSuccess(false);
			checkResult.setOnlineQueryParams(filter.toSerializedString());
			checkResult.setOnlineViewId("bd_accounttable");
		}
		return checkResult;
	}

}
