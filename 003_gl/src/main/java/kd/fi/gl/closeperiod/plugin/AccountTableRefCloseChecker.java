/*
 * Period-close check for account-table versioning in the last adjustment period of a year. Other
 * periods pass at once with a "no need to enable" message. For that period it collects master ids
 * of bd_accounttableref records. It uses the book version enabled in this period, or else refs
 * whose old table is the current one and whose enable date falls in the period. Each master id
 * needs a bd_accttabref_record row with enablestatus C for this organisation.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.QFBuilder;

public class AccountTableRefCloseChecker implements IClosePeriodCheckPlugin {

	/**
	 * Success is preset; only a failed ref check below turns it off.
	 */
	@Override
	public CheckResult execute(CheckContext context) throws Throwable {
		CheckResult checkResult = new CheckResult();
		checkResult.setIsSuccess(true);
		Long orgId = context.getOrgId();
        long bookTypeId = Long.parseLong(context.getSubBizAppId());

        // 判断期间是否是调整期，不是则通过，是需要进一步判断
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // A missing book in the account system stops the check with an exception.
        if (Objects.isNull(accountBookInfo)) {
            throw new GLException(GLErrorCode.common,
            		ResManager.loadKDString("账簿不存在。", "AccountTableRefCloseChecker_0", "fi-gl-common"));

        }
        Long periodId = context.getPeriodId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", periodId);
        qfBuilder.add("isadjustperiod", "=", true);
        List<String> errorMsg = new ArrayList<>(1);
        // The && short-circuits, so the last-adjustment test only runs for adjustment periods. It
        // returns true for a period id that is not an adjustment period.
        if(QueryServiceHelper.exists("bd_period", qfBuilder.toArray()) && checkIsLastAdjuestPeriod(periodId)) {

	        qfBuilder.clear();
	        qfBuilder.add("org", "=", orgId);
	        qfBuilder.add("booktype", "=", bookTypeId);
	
	        Map<Object, DynamicObject> versionDOs = BusinessDataServiceHelper.loadFromCache("gl_book_version",
	                qfBuilder.toArray());
	        // Versions are copied to a list; at most one matching version is used, because the
	        // loop breaks on the first match.
	        List<DynamicObject> versions = new ArrayList<>(versionDOs.values());
	
	        List<Long> masterIds = null;
	        // 获取本期账簿版本
	        for (DynamicObject version : versions) {
	            // Versions enabled in other periods are skipped.
	            long enablePeriod = version.getLong(GLField.id_("enableperiod"));
	            if (enablePeriod != periodId) {
	                continue;
	            }
	            // 账簿版本
	            qfBuilder.clear();
	            // Refs must be visible to the organisation, link the version's old and new tables,
	            // and share its enable date.
	            qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId));
	            qfBuilder.add("oldacttable", "=", version.getLong(GLField.id_("oldaccttab")));
	            qfBuilder.add("newacttable", "=", version.getLong(GLField.id_("accounttable")));
	            qfBuilder.add("enabledate", "=", version.getDate("enabledate"));
	            masterIds = BusinessDataServiceHelper
	                    .loadFromCache("bd_accounttableref", "masterid", qfBuilder.toArray()).values()
	                    .stream().map(x -> x.getLong("masterid")).collect(Collectors.toList());
	            break;
	        }
	
	        // The fallback runs only when no version matched. A matched version whose query found
	        // no refs leaves an empty list, not null, so the fallback is skipped.
	        if (Objects.isNull(masterIds)) {
	            qfBuilder.clear();
	            qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId));
	            qfBuilder.add("oldacttable", "=", AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId));
	            Date periodStartDate = context.getPeriodStartDate();
	            Date periodEndDate = context.getPeriodEndDate();
	            // 启用日期在本期 (期首日...期末日，闭区间)
	            qfBuilder.add("enabledate", ">=", periodStartDate);
	            qfBuilder.add("enabledate", "<=", periodEndDate);
	            masterIds = BusinessDataServiceHelper
	                    .loadFromCache("bd_accounttableref", "masterid", qfBuilder.toArray()).values()
	                    .stream().map(x -> x.getLong("masterid")).collect(Collectors.toList());
	        }
	
	        // With no refs nothing is checked, and the result stays successful.
	        if(CollectionUtils.isNotEmpty(masterIds)) {
		        for (Long masterId : masterIds) {
		            qfBuilder.clear();
		            qfBuilder.add("org", "=", orgId);
		            qfBuilder.add("accountref.masterid", "=", masterId);
		            // 1、判断该组织该科目表记录是否存在
		            if (!QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
		                checkResult.setIsSuccess(false);
		                errorMsg.add(ResManager.loadKDString("当期存在科目表版本化未启用。", "AccountTableRefCloseChecker_1"
		                        , "fi-gl-common"));
		                checkResult.setMessages(errorMsg);
		                return checkResult;
		            }
		            // 2、该科目表状态是否非C，非C即未启用
		            qfBuilder.add("enablestatus", "!=", 'C');
		            if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
		                checkResult.setIsSuccess(false);
		                errorMsg.add(ResManager.loadKDString("当期存在科目表版本化未启用。", "AccountTableRefCloseChecker_1"
		                        , "fi-gl-common"));
		                checkResult.setMessages(errorMsg);
		                return checkResult;
		            }
		        }
	        }
        }
        // Also reached after every ref passes, so a passing result always carries this message.
        errorMsg.add(ResManager.loadKDString("当期无需启用。", "AccountTableRefCloseChecker_2"
                , "fi-gl-common"));
        checkResult.setMessages(errorMsg);
        return checkResult;
    }

	
	/**
     * 判断该期间是否为同年度同期间类型中的最后一个调整期
     */
    private Boolean checkIsLastAdjuestPeriod(Long periodId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select 1 from t_bd_period a inner join t_bd_period b  ", new Object[0]);
        sqlBuilder.append(" on a.fperiodyear = b.fperiodyear and a.ftypeid = b.ftypeid ", new Object[0]);
        sqlBuilder.append(" where a.fisadjustperiod = ? ", new Object[]{"1"});
        sqlBuilder.append(" and b.fisadjustperiod = ? ", new Object[]{"1"});
        sqlBuilder.append(" and b.fperiodnumber > a.fperiodnumber ", new Object[0]);
        sqlBuilder.append(" and a.fid = ? ", new Object[]{periodId});
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName()+"checkIsLastAdjuestPeriod", DBRoute.of("fi"), sqlBuilder)) {
            // Any single row is enough to show that a later adjustment period exists.
            if(dataSet.hasNext()) {
                return false;
            }
            return true;
        }
    }

}
