// Stand-in for the host platform: CheckExecutionResult, written from its callers.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;

/** The outcome of running the check items: one wrapper per item; finally approved when none failed. */
public class CheckExecutionResult {
    private final List<CheckResultWrapper> itemCheckResultList = new ArrayList<>();

    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    public boolean isFinalApproval() {
        return itemCheckResultList.stream().allMatch(w -> w.getExecuteStatus() == ExecuteStatus.PASS);
    }

    /** One check item with how it ended, its message and the bill filters to look into. */
    public static class CheckResultWrapper {
        private final CheckItemDetail checkItem;
        private final ExecuteStatus executeStatus;
        private final String errMsg;
        private final CheckResult checkResult;
        private QFilter[] billFilters;

        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus, String errMsg,
                CheckResult checkResult) {
            this.checkItem = checkItem;
            this.executeStatus = executeStatus;
            this.errMsg = errMsg;
            this.checkResult = checkResult;
        }

        public CheckItemDetail getCheckItem() {
            return checkItem;
        }

        public ExecuteStatus getExecuteStatus() {
            return executeStatus;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public CheckResult getCheckResult() {
            return checkResult;
        }

        public QFilter[] getBillFilters() {
            return billFilters;
        }

        public void setBillFilters(QFilter[] billFilters) {
            this.billFilters = billFilters;
        }
    }
}
