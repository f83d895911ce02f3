/*
 * Fills the multilingual exceplanlang field of each smart execution scheme from its plain exceplan
 * text, adding a Traditional Chinese value converted from the Simplified text. When the
 * gl_intellexecschema entity has no exceplanlang property, nothing is loaded and success is
 * reported. Otherwise all schemes with a nonzero ID are loaded, updated and saved in one new
 * transaction.
 */
package kd.fi.gl.upgradeservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.STConverter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
 * 修复智能方案的方案描述。
 */
public class IntellExecSchemaDescUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		
		IDataEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("gl_intellexecschema");
		
		IDataEntityProperty exceplangProp = dataEntityType.getProperty("exceplanlang");
		
		if (exceplangProp==null) {
			//无需修复
			result.setSuccess(true);
			result.setLog(ResManager.loadKDString("无需修复", "IntellExecSchemaDescUpgradeService_0", "fi-iep-upgradeservice"));
			return result;
		}
		
		try (TXHandle handle = TX.requiresNew()) {
			try {
				QFilter filter = new QFilter("id", "!=", 0L);
				DynamicObject[] datas = BusinessDataServiceHelper.load("gl_intellexecschema", "exceplan, exceplanlang", filter.toArray());
				for (DynamicObject data : datas) {
					String desc = data.getString("exceplan");
					// The LocaleString constructor takes desc as the base value, and sc2tc
					// supplies the zh_TW variant.
					LocaleString localeString = new LocaleString(desc);
					localeString.setLocaleValue_zh_TW(STConverter.sc2tc(desc));
					
					data.set("exceplanlang", localeString);
				}
				// The reported count is the number of objects returned by the save.
				Object[] save = SaveServiceHelper.save(datas);
				result.setSuccess(true);
				result.setLog(String.format(ResManager.loadKDString("修复成功%s条数据", "IntellExecSchemaDescUpgradeService_1", "fi-iep-upgradeservice"), save.length+""));
			} catch (Throwable e) {
				result.setSuccess(false);
				result.setErrorInfo(e.getMessage());
				result.setLog(String.format("%1$s%2$s", ResManager.loadKDString("修复失败", "IntellExecSchemaDescUpgradeService_2", "fi-iep-upgradeservice"), e.getMessage()));
				handle.markRollback();
				// After the rollback the throwable is rethrown, so the filled-in failure result is
				// never returned and the caller sees the exception instead.
				throw e;
			}
		}
		return result;
	}

}
