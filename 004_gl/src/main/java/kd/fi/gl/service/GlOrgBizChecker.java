/*
 * Returns a localized message when the organisation sits in the main view of any accounting
 * system, and an empty string otherwise. It loads every accounting system, then their main view
 * schemes, then the organisation-structure rows of those views. It then follows a view id to its
 * system id and that system's name to fill the message.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织业务检查：组织已存在于核算体系中时，不能取消核算职能
 */
public class GlOrgBizChecker implements IOrgBizChecker {

	
    public String checkBizClear(long orgId) {
        // An empty string is the "no conflict" result.
        String message="";
        Map<Long, String> accountingsysMap = new HashMap<Long, String>();
        Map<Long, Long> addViewsMap = new HashMap<Long, Long>();

        // 查询所有核算体系
        List<Long> accountSysIdlist = new ArrayList<Long>();
        // A null filter makes this read every accounting system, not just those tied to the
        // organisation.
        DynamicObjectCollection accountingsys =
            QueryServiceHelper.query("bd_accountingsys", "id,name", null);
        for (DynamicObject d : accountingsys) {
            accountSysIdlist.add(d.getLong("id"));
            accountingsysMap.put(d.getLong("id"), d.getString("name"));
        }
        // 获取核算体系的主视图方案
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("accountingsys", "in", accountSysIdlist));
        // Only main view schemes count, so membership through other views does not block the
        // change.
        filters.add(new QFilter("ismainview", "=", '1'));
        DynamicObjectCollection addViews = QueryServiceHelper.query("bd_accountingsysviewsch",
            "id,accountingsys.id accountingsysid", filters.toArray(new QFilter[0]));
        List<Long> addViewIdlist = new ArrayList<Long>();
        for (DynamicObject d : addViews) {
            addViewIdlist.add(d.getLong("id"));
            addViewsMap.put(d.getLong("id"), d.getLong("accountingsysid"));
        }
        
        // 检查组织是否在核算体系方案
        List<QFilter> viewfilters = new ArrayList<QFilter>();
        viewfilters.add(new QFilter("view", "in", addViewIdlist));
        // The query is not limited to orgId; every row of all main views is returned and the
        // organisation is matched in the loop below.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName()+".orgIsexistInAccountsys",
            "bos_org_structure", "org.id orgid,org.name orgname,view.id viewId",
            viewfilters.toArray(new QFilter[0]),null);
        for(Row row:ds){
            if (orgId == row.getLong("orgid")) {
                // Two lookups resolve the name: view id to accounting-system id via addViewsMap,
                // then system id to name via accountingsysMap.
                Long id = addViewsMap.get(row.getLong("viewId"));
                String viewName = accountingsysMap.get(id);
                message = String.format(ResManager.loadKDString("[%1$s]已存在[%2$s核算体系]中,不能取消核算职能", "GlOrgBizChecker_0", "fi-gl-mservice", new Object[0]), row.getString("orgname"),viewName);
                    
                // Stops at the first match, so the message names only one accounting system even
                // if the organisation is in several.
                break;
            }
        }
        return message;
    }

}
