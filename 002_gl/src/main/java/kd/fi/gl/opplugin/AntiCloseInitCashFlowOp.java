/*
 * Reverses cash-flow initialization on an accounting book by setting isendinitcashflow to false
 * and saving the book at once. It supplies its own validator and field list to the AntiCloseInitOp
 * base.
 */
package kd.fi.gl.opplugin;

import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 现金流量初始化反初始化操作
 * 更新核算账簿中：启用现金流量初始化 isendinitcashflow=false
 *
 */
public class AntiCloseInitCashFlowOp extends AntiCloseInitOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads every field added here except accounttable, so these fields must
        // stay loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cashinitperiod");
        fieldKeys.add("curperiod");
        fieldKeys.add("enable");
        fieldKeys.add("isendinitcashflow");
        fieldKeys.add("org");
        fieldKeys.add("bookstype");
        fieldKeys.add("accounttable");
    }

    @Override
    protected AbstractValidator getAntiInitValidator() {
        return new AntiCloseInitCashFlowValidator();
    }

    @Override
    protected void antiCloseInitFlag(DynamicObject book) {
        book.set("isendinitcashflow", false);
        // The save goes straight through BusinessDataWriter with the book's own entity type.
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
    }
}
