/*
 * Decides whether a set of business units falls under a single legal entity.
 * checkBizOrgsIsAcrossLegal loads the orgs, rejects ids that are missing or are not
 * financial-accounting orgs, and requires exactly one legal accounting system. It then reads that
 * system's business-org to accounting-org mapping by SQL and reports across-legal when more than
 * one accounting org is mapped. Each outcome is a map with issucces, code and message, where code
 * is one of the TYPE_ constants.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountingSysServiceImpl implements AccountingSysService{
	private static final Log LOGGER = LogFactory.getLog(AccountingSysServiceImpl.class);
	private static final DBRoute DB_ROUTE = DBRoute.of("gl");
	/**
	 * Result codes in the order the checks fail: 1 empty input, 2 missing or non-accounting org, 3
	 * no legal system, 4 several legal systems, 6 org not mapped in it, 5 more than one accounting
	 * org; 0 on success.
	 */
	private static final int TYPE_SUCCES = 0;
	private static final int TYPE_ORGIDS_IS_NULL = 1;
	private static final int TYPE_ORG_NOT_ACCOUNTING = 2;
	private static final int TYPE_NO_LEGAL_ACCOUNTSYS = 3;
	private static final int TYPE_TWO_LEGAL_ACCOUNTSYS = 4;
	private static final int TYPE_ORG_OVER_LEGAL = 5;
	private static final int TYPE_ORG_NOT_IN_LEGAL = 6;

	/**
	 * 判断业务单元的核算组织是否跨法人
	 */
	@Override
	public Map<String, Object> checkBizOrgsIsAcrossLegal(List<Long> orgIds) {
		Map<String,Object> result = new HashMap<>(2);
		if (orgIds == null || orgIds.isEmpty()){
			LOGGER.info("AccountingSysServiceImpl_size==0");
			result.put("issucces", false);
			result.put("code", TYPE_ORGIDS_IS_NULL);
			result.put("message", ResManager.loadKDString("参数不能为空", "AccountingSysServiceImpl_0", "fi-gl-mservice", new Object[0]));
			return result;
		}
		StringBuilder orgIdStr = new StringBuilder();
		orgIdStr.append("AccountingSysServiceImpl_orgids:");
		orgIds.forEach(orgId -> orgIdStr.append(orgId).append(","));
		LOGGER.info(orgIdStr.toString());
		//查询所有组织是否财务核算，且为核算组织
		QFilter pkFilter = new QFilter("id", "in", orgIds);
		DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name,enable,fisaccounting", new QFilter[]{pkFilter});
		List<Long> acctOrgIds = new ArrayList<>(orgIds.size());
		Map<Long,DynamicObject> acctOrgMap = new HashMap<>(orgIds.size());
		//记录查询到的组织
		for (DynamicObject org : orgs){
			acctOrgIds.add(org.getLong("id"));
			acctOrgMap.put(org.getLong("id"),org);
		}
		// removeAll changes the caller's list: afterwards it holds only ids with no bos_org
		// record, and these are reported as non-accounting orgs.
		orgIds.removeAll(acctOrgIds);
		List<String> messages = new ArrayList<>(10);
		StringBuilder message = new StringBuilder();

		if (orgIds.size() > 0){
			for (Long orgId : orgIds){
				message.append(orgId);
				message.append(",");
			}
			message.append(ResManager.loadKDString("组织属于非核算组织，无法判断是否跨法人", "AccountingSysServiceImpl_2", "fi-gl-mservice", new Object[0]));
			messages.add(message.toString());
		}
		// Orgs that exist but have fisaccounting false add one message each; all messages are
		// joined with commas into a single code 2 result.
		for (DynamicObject org : orgs){
			Long id = org.getLong("id");
			String name = org.getString("name");
			Boolean fisaccounting = org.getBoolean("fisaccounting");
			if (!fisaccounting){
				// The builder is shared, so it is cleared before each per-org message.
				message.delete(0,message.length());
				message.append(name).append("(").append(id).append(")").append(ResManager.loadKDString("组织属于非核算组织，无法判断是否跨法人", "AccountingSysServiceImpl_2", "fi-gl-mservice", new Object[0]));
				messages.add(message.toString());
			}
		}
		//转化非核算组织的异常提示
		if (messages.size() >0){
			result.put("issucces", false);
			result.put("code", TYPE_ORG_NOT_ACCOUNTING);
			result.put("message", String.join(",",messages));
			return result;
		}
		//查询法人核算体系
		QFilter islegal = new QFilter("islegal", "=", true);
		DynamicObject[] legalAccountingsyss = BusinessDataServiceHelper.load("bd_accountingsys", "id",new QFilter[]{islegal});
		if (legalAccountingsyss == null || legalAccountingsyss.length==0){
			result.put("issucces", false);
			result.put("code", TYPE_NO_LEGAL_ACCOUNTSYS);
			result.put("message", ResManager.loadKDString("不存在法人核算体系", "AccountingSysServiceImpl_3", "fi-gl-mservice", new Object[0]));
			return result;
		}
		// With more than one legal system there is no single mapping to read, so the check stops
		// with code 4.
		if (legalAccountingsyss.length>1){
			result.put("issucces", false);
			result.put("code", TYPE_TWO_LEGAL_ACCOUNTSYS);
			result.put("message", ResManager.loadKDString("法人核算体系超过两个", "AccountingSysServiceImpl_4", "fi-gl-mservice", new Object[0]));
			return result;
		}
		long legalAccountingSysId = legalAccountingsyss[0].getLong("id");
		SqlBuilder sql = new SqlBuilder();
		// Reads only rows for this legal system and for the orgs that were found; each row pairs a
		// business org with its accounting org.
		sql.append("select fbizorgid,fbizacctorgid from t_bd_accountingsys_bizorg where fid = ?",new Object[]{legalAccountingSysId});
		sql.appendIn("and fbizorgid", acctOrgIds.toArray());
		Set<Long> legalAcctOrgIds = new HashSet<>(10);
		Set<Long> bizAcctOrgIds = new HashSet<>(10);
		try (
				DataSet dt = DB.queryDataSet(this.getClass().getName(), DB_ROUTE, sql);
		) {
			for (Row row:dt) {
				legalAcctOrgIds.add(row.getLong("fbizorgid"));
				bizAcctOrgIds.add(row.getLong("fbizacctorgid"));
			}
		}
		// Found orgs without a mapping row stay in acctOrgIds and give code 6; acctOrgMap holds
		// all of them because both were filled from the same load.
		acctOrgIds.removeAll(legalAcctOrgIds);
		//判断所有组织是否属于核算组织且是否归属于法人核算体系
		if (acctOrgIds.size() >0){
			for (Long bizorgid : acctOrgIds){
				DynamicObject org = acctOrgMap.get(bizorgid);
				String name = org.getString("name");
				message.delete(0,message.length());
				message.append(name).append("(").append(bizorgid).append(")").append(ResManager.loadKDString("核算组织，无法判断是否跨法人", "AccountingSysServiceImpl_2", "fi-gl-mservice", new Object[0]));
				messages.add(message.toString());
			}
			result.put("issucces", false);
			result.put("code", TYPE_ORG_NOT_IN_LEGAL);
			result.put("message", String.join(",",messages));
			return result;
		}
		//判断是否跨法人
		if (bizAcctOrgIds.size() >1){
			result.put("issucces", false);
			result.put("code", TYPE_ORG_OVER_LEGAL);
			result.put("message", ResManager.loadKDString("组织跨法人", "AccountingSysServiceImpl_5", "fi-gl-mservice", new Object[0]));
			return result;
		}
		result.put("issucces", true);
		result.put("code", TYPE_SUCCES);
		result.put("message", ResManager.loadKDString("所传组织不跨法人", "AccountingSysServiceImpl_6", "fi-gl-mservice", new Object[0]));
		return result;
	}

}
