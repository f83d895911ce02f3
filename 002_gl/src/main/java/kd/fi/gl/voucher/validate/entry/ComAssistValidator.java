/*
 * Checks the common assist dimensions of a voucher entry through ComAssistValidateService and
 * returns the first failure message in a ValidateResult. Both isEnable overloads ask only whether
 * the account table has common assists at all, so the entry is not inspected when the table has
 * none. Each validate overload first checks that required dimensions are filled in and then checks
 * that the entered values are valid. The row overload hands off to the entry overload whenever an
 * entry wrapper is given.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Optional;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.service.ComAssistValidateService;

public class ComAssistValidator implements IVchEntryValidator {

    /**
     * The entry itself is not looked at here; only the account table's existCommonAssists decides
     * whether this validator runs.
     */
    @Override
    public boolean isEnable(VchExtDataEntityWrapper extEntity, VchEntryWrapper entity, VoucherContext context) {
        return extEntity.getAccountTable().existCommonAssists();
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper extEntity, VchEntryWrapper entity, VoucherRowWrapper rowEntry, VoucherContext context) {
        return extEntity.getAccountTable().existCommonAssists();
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper extEntity, VchEntryWrapper entity, VoucherContext context) {
        ValidateResult validateResult = ValidateResult.create();
        Optional<String> resultBuf;

        // 是否录入核算维度
        if ((resultBuf = ComAssistValidateService.validateMustInput(extEntity.getAccountTable(), entity)).isPresent()) {
            return validateResult.setErrorMsg(resultBuf.get());
        }
        // 核算维度是否有效
        if ((resultBuf = ComAssistValidateService.validateAvaiable(extEntity.getAccountTable(), entity)).isPresent()) {
            return validateResult.setErrorMsg(resultBuf.get());
        }

        return validateResult;
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper extEntity, VchEntryWrapper entryEntity, VoucherRowWrapper rowEntry, VoucherContext context) {
        ValidateResult validateResult = ValidateResult.create();
        // A non-null entry wrapper takes precedence, and rowEntry is then not read.
        if (entryEntity != null) {
            return validate(extEntity, entryEntity, context);
        }
        Optional<String> resultBuf;
        // 是否录入核算维度
        if ((resultBuf = ComAssistValidateService.validateMustInput(extEntity.getAccountTable(), rowEntry)).isPresent()) {
            return validateResult.setErrorMsg(resultBuf.get());
        }
        // 核算维度是否有效
        if ((resultBuf = ComAssistValidateService.validateAvaiable(extEntity.getAccountTable(), rowEntry)).isPresent()) {
            return validateResult.setErrorMsg(resultBuf.get());
        }
        return validateResult;
    }
}
