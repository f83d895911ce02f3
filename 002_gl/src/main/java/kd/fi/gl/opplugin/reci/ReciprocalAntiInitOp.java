/*
 * Reverses the end of reciprocal-account initialization for the selected accounts in one org and
 * book type, both read from the operation variables "org" and "bookstype". The operation registers
 * the validator, then, inside the transaction, loads the init-state rows for the selected
 * accounts' master ids, clears their end flag and stamps the modifier and time. Accounts that
 * still have current-account rows with a non-zero status keep their data. For the rest, the init
 * states and the period-0 current-account rows are deleted, and the init table's record id is
 * reset to 0. Last, the loaded states are saved.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.GLUtil;

public class ReciprocalAntiInitOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        ReciprocalAntiInitValidator validator = new ReciprocalAntiInitValidator();
        e.addValidator(validator);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // Master ids of the selected rows; duplicates only repeat values in the IN filter.
        List<Long> accountIdSet = Arrays.stream(dataEntities).map(dynamicObject -> dynamicObject.getLong("account.masterid")).collect(Collectors.toList());

        // Parsed outside the try, so a missing or non-numeric variable fails as a
        // NumberFormatException rather than being wrapped in a KDException.
        long orgId = Long.parseLong(getOption().getVariableValue("org"));
        long bookType = Long.parseLong(getOption().getVariableValue("bookstype"));
        try {
            QFilter orgFilter=new QFilter("org","=",orgId);
            QFilter bookTypeFilter=new QFilter("booktype","=",bookType);
            QFilter accountFilter=new QFilter("account.masterid","in",accountIdSet);
            DynamicObject[] reciprocalInitStates = BusinessDataServiceHelper.load(
                    "gl_reci_init_state",
                    "id, account, isendinit, modifier,modifydate",
                    new QFilter[] { orgFilter,bookTypeFilter,accountFilter });

            QFilter accountSingleFilter=null;
            // Status is compared with the string "0"; rows in status 0 do not protect an account
            // from deletion.
            QFilter stateFilter=new QFilter("status","not in","0");
            Set<Long> allMasterIdSet=new HashSet<>(8);

            // Each loaded state is edited only in memory; the changes persist through the save at
            // the end.
            for (int i = 0; i < reciprocalInitStates.length; i++) {
                DynamicObject reciprocalInitState = reciprocalInitStates[i];
                reciprocalInitState.set("isendinit", false);
                String userId = RequestContext.get().getUserId();
                reciprocalInitState.set("modifier", Long.valueOf(userId));
                reciprocalInitState.set("modifydate", TimeServiceHelper.now());
                DynamicObject acct = reciprocalInitState.getDynamicObject("account");
                allMasterIdSet.add(acct.getLong("masterid"));
            }
            // The set now holds only accounts that have an init-state row, which can be fewer than
            // the selection.
            accountSingleFilter=new QFilter("account","in",allMasterIdSet);

            // 往来数据状态不为0的科目不删除其往来数据
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName()+"queryaccurent","gl_acccurrent", "account",new QFilter[] { orgFilter,bookTypeFilter,accountSingleFilter,stateFilter }, null);
            try {
                // Any account with a non-zero-status row is dropped. For example, if A and B are
                // loaded and B has a row in status 1, only A's data is deleted.
                for (Row row:ds){
                    allMasterIdSet.remove(row.getLong("account"));
                }
            } finally {
                if(null != ds) {
                    ds.close();
                }
            }
            // Master ids are mapped to account-view ids because the raw SQL table is keyed by
            // account id.
            List<Object> idList = GLUtil.getIdsByMasterIds("bd_accountview", allMasterIdSet, null, -1);
            if(idList !=null && !idList.isEmpty()){
                int size = idList.size() + 1;
                List<String> idStr=new ArrayList<>(size);
                List<Object> param=new ArrayList<Object>(size) ;
                // Order matters: org and book type bind the first two placeholders, then one id
                // binds each "?" in the IN list.
                param.add(orgId);
                param.add(bookType);
                for (Object id : idList) {
                    idStr.add("?");
                    param.add(id);
                }
                List<QFilter> delFilters = new ArrayList<>(4);
                QFilter deleteAccountFilter = new QFilter("account.masterid", "in", allMasterIdSet);
                delFilters.add(orgFilter);
                delFilters.add(bookTypeFilter);
                delFilters.add(deleteAccountFilter);
                // The state rows are deleted before the period filter is added, so the reused list
                // applies period = 0 only to gl_acccurrent.
                DeleteServiceHelper.delete("gl_reci_init_state",delFilters.toArray(new QFilter[0]));
                QFilter deleteInitAcccFilter = new QFilter("period", "=", 0);
                delFilters.add(deleteInitAcccFilter);
                DeleteServiceHelper.delete("gl_acccurrent",delFilters.toArray(new QFilter[0]));
                // 从 gl_acccurrent 删除初始化数据后，将 t_gl_initacccurrent 的 freciprocalrecordid 置为0
                String sql="update t_gl_initacccurrent set freciprocalrecordid = 0 where forgid = ? and fbooktypeid = ? and faccountid in ("+String.join(",",idStr)+ ")";
                // Runs directly on the gl route inside the same operation transaction.
                DB.execute(DBRoute.of("gl"),sql,param.toArray());
            }

            SaveServiceHelper.save(reciprocalInitStates);
        } catch (Exception e) {
            // Any failure is rethrown under code reciAntiEndInit, so the whole operation fails.
            throw new KDException(e, new ErrorCode("reciAntiEndInit",e.getMessage()),"");
        }
    }
}
