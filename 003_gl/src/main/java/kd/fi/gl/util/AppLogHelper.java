/*
 * Writes one application log record for an operation on a business entity and submits it through
 * the batch log service as a one-item list. The record holds the app, entity, description,
 * operation name, time and org, plus the current user's id, login IP and client type.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

public class AppLogHelper {

	public static void addBatchLog(String Opdesc,String opName,long orgId,String entityId) {
		// The app id comes from the entity's metadata and is then resolved to the app info record
		// whose id is logged.
		String appId = EntityMetadataCache.getDataEntityType(entityId).getAppId();
		String id = AppMetadataCache.getAppInfo(appId).getId();	
		AppLogInfo appLogInfo=new AppLogInfo();
		appLogInfo.setBizAppID(id);
		appLogInfo.setBizObjID(entityId);
		appLogInfo.setOpDescription(Opdesc);
		appLogInfo.setOpName(opName);
		appLogInfo.setOpTime(TimeServiceHelper.now());
		appLogInfo.setOrgID(orgId);
		// User, IP and client are read from the current RequestContext, so this must run inside a
		// request.
		appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		appLogInfo.setClientIP(RequestContext.get().getLoginIP());
		appLogInfo.setClientType(RequestContext.get().getClient());
		List<AppLogInfo> list = new ArrayList<AppLogInfo>();
		list.add(appLogInfo);
		LogServiceHelper.addBatchLog(list);
	}
}
