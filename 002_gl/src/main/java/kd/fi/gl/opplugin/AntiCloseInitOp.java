/*
 * Base for undoing a book's end of initialization. A subclass supplies the validator that is added
 * to the operation and the per-book step that clears and stores the flag. The flag step runs
 * inside the operation transaction.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 账簿反结束初始化操作基类：校验后清除各账簿的结束初始化标记
 */
public abstract class AntiCloseInitOp extends AbstractOperationServicePlugIn {

    protected abstract AbstractValidator getAntiInitValidator();

    /**
     * Clears the book's end-of-initialization flag and stores it.
     */
    protected abstract void antiCloseInitFlag(DynamicObject book);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(getAntiInitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each book in the operation is passed to antiCloseInitFlag in turn. The step itself
        // decides how the book is stored.
        for (DynamicObject book : e.getDataEntities()) {
            antiCloseInitFlag(book);
        }
    }
}
