/*
 * Runs a voucher operation with the default behaviour, changing it in two places. After a failed
 * run, error messages without a colon get the bill number read through the view as a prefix.
 * Batches are split when the base class asks for it or when
 * VoucherUtil.isEntryCountExceedsThreshold returns true for the operated ids. getSelectedBillIds
 * collects Long primary keys from a list view's selected rows or from a bill view's model.
 */
package kd.fi.gl.voucher.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.list.IListView;
import kd.fi.gl.util.VoucherUtil;

public class SynBookVoucher extends DefaultEntityOperate {

    @Override
    protected void showSuccessMessage() {
        super.showSuccessMessage();
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if(!super.beforeInvokeOperation(result)){
            return false;
        }

        return true;
    }


    /**
     * Only Long primary keys are kept, and other key types are skipped. A view that is neither a
     * list view nor a bill view yields an empty set, and the set holds each id once.
     */
    protected Set<Long> getSelectedBillIds(){
        Set<Long> billIds = new HashSet<>();
        if (getView() instanceof IListView) {
            IListView listView = (IListView) getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if ((row.getPrimaryKeyValue() instanceof Long)) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (getView() instanceof IBillView) {
            IBillView billView = (IBillView) getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if ((billModel.getPKValue() instanceof Long)) {
                Long billId = (Long) billModel.getPKValue();
                billIds.add(billId);
            }
        }

        return billIds;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);

        //处理错误信息
        if (opResult.isSuccess() || opResult.getAllErrorOrValidateInfo().size() <= 0) {
            return;
        }
        // Reached only when the operation failed and at least one error or validation message
        // exists.
        OpFieldValueReader fieldValueReader = OpFieldValueReader.get(this.getView());
        List<OperateErrorInfo> errors = opResult.getAllErrorInfo();
        for (OperateErrorInfo error : errors) {
            // A colon is taken to mean the message already carries a prefix, so such messages are
            // left alone. For example, "amount invalid" on bill V001 becomes "V001: amount
            // invalid". When no bill number is found, the empty prefix leaves the message
            // unchanged.
            if (error.getMessage().indexOf(":") == -1) {
                String billNo = fieldValueReader.getBillNo(error.getPkValue());
                if (billNo == null) {
                    billNo = "";
                } else {
                    billNo += ": ";
                }
                error.setMessage(billNo + error.getMessage());
            }
        }
    }

    @Override
    protected boolean needSplitBatch() {
        // Either rule is enough to split, which is the same test SubmitVoucher applies.
        return super.needSplitBatch() || VoucherUtil.isEntryCountExceedsThreshold(getOperateIds());
    }
}
