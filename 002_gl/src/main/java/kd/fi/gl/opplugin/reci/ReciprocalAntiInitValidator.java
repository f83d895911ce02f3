/*
 * Rejects each selected row whose account has no initialization period (period id 0), or whose
 * period is not the current period of the account book given by the "org" and "bookstype"
 * variables. Each error is attached to its own row and names the account by its number followed by
 * its full name.
 */
package kd.fi.gl.opplugin.reci;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.accsys.AccountBookInfo;

public class ReciprocalAntiInitValidator extends AbstractValidator {

    public ReciprocalAntiInitValidator() {
    }

    @Override
    public void validate() {
        long orgId = Long.parseLong(this.getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(this.getOption().getVariableValue("bookstype"));
        // The book is built once and shared by all rows, so every row is compared with the same
        // current period.
        AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for(ExtendedDataEntity rowEntity : dataEntities){
            DynamicObject account = (DynamicObject)rowEntity.getValue("account");
            DynamicObject peroidDyn = (DynamicObject)rowEntity.getValue("period");
            Long periodId = peroidDyn.getLong("id");
            String number = account.getString("number");
            String fullName = account.getString("fullname");
            String accountShow = number + fullName;
            // Id 0 means no period was set; this case is checked first and reported on its own.
            if (periodId == 0) {
                this.addErrorMessage(rowEntity,  String.format(ResManager.loadKDString("%s科目没有设置初始化期间，不能反结束初始化。\r\n",
                        "ReciprocalInitEndInitPlugin_1", "fi-gl-formplugin", new Object[0]), accountShow));
            } else if(periodId != accountBookInfo.getCurPeriodId()){
                // Comparing the unboxed id with the book's current period; for example, period 5
                // against current period 6 gives this error.
                this.addErrorMessage(rowEntity, String.format(ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能反结束初始化。\r\n",
                        "ReciprocalInitEndInitPlugin_2", "fi-gl-formplugin", new Object[0]),  accountShow));
            }
        }
    }
}
