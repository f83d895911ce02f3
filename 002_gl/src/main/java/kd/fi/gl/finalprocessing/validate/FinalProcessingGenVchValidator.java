/*
 * Validates ending-processing schemes before vouchers are generated from them. All selected
 * schemes are loaded from cache in one batch. For each one, the account book is found from the
 * scheme's organization and book-type fields, whose property names are given to the constructor.
 * Each scheme then goes through a fixed chain of checks, and the first one that fails adds a
 * single message. A scheme that passes them all is handed to the overridable check hook, which can
 * add its own messages.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.util.TipsUtils;

public abstract class FinalProcessingGenVchValidator extends AbstractValidator {

	/**
	 * Property names on the scheme entity, not values. Each is read with
	 * getDynamicObject(...).getLong("id") to get the organization and book-type ids for the
	 * account-book lookup.
	 */
	private String org;
	private String bookstype;

	public FinalProcessingGenVchValidator(String org, String bookstype) {
		super();
		this.org = org;
		this.bookstype = bookstype;
	}

	protected abstract AbstractEndingProcessingService getEndingProcessService(DynamicObject scheme);

	/**
	 * Parsed from the operation option "openedperiod", which defaults to "0" when absent. A
	 * non-numeric value makes Long.parseLong throw, which stops validation.
	 */
	protected long specifiedPeriodId = 0L;

	@Override
	public void validate() {
		OperateOption operateOption = getOption();
		String openedPeriod = operateOption.getVariableValue("openedperiod", "0");
		specifiedPeriodId = Long.parseLong(openedPeriod);
		if (dataEntities.length > 0) {
			// The entity name comes from the first row, so every row is loaded as that type in a
			// single cache call keyed by bill primary key.
			String entityName = dataEntities[0].getDataEntity().getDynamicObjectType().getName();
			List<Object> ids = new ArrayList<>(dataEntities.length);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				ids.add(dataEntity.getBillPkId());
			}
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityName);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				checkSchemeValidity(dataEntity, map);
			}
		}
	}

	private void checkSchemeValidity(ExtendedDataEntity ext, Map<Object, DynamicObject> map) {
		this.checkGenVch(ext, map);
	}

	/**
	 * Every message goes through TipsUtils.safeSuffix with the current language's full stop before
	 * it is recorded.
	 */
	protected void addMessage(ExtendedDataEntity dataEntity, String content) {
		super.addMessage(dataEntity, TipsUtils.safeSuffix(content, MultiLangPunc.fullStop()));
	}

	private boolean checkGenVch(ExtendedDataEntity ext, Map<Object, DynamicObject> map) {
		Object pkId = ext.getBillPkId();
		// A null or zero primary key means there is no stored scheme to generate from.
		if (pkId == null || (long) pkId == 0) {
			this.addMessage(ext, ResManager.loadKDString("生成凭证失败，请查看该方案是否已被删除",
					"FinalProcessingGenVchValidator_0", "fi-gl-opplugin"));
			return false;
		} else {
			DynamicObject db = map.get(pkId);
			Long orgId = db.getDynamicObject(this.org).getLong("id");
			Long booktypeId = db.getDynamicObject(this.bookstype).getLong("id");
			AccountBookInfo info = AccSysUtil.getBookFromAccSys(orgId, booktypeId);
			if (info == null) {
				this.addMessage(ext,
						ResManager.loadKDString("找不到该方案的账簿信息，请查看是否已被删除",
								"FinalProcessingGenVchValidator_1", "fi-gl-opplugin"));
				return false;
			} else if ("0".equals(info.getEnable())) {
				this.addMessage(ext, ResManager.loadKDString("账簿被禁用，不能生成凭证",
						"FinalProcessingGenVchValidator_2", "fi-gl-opplugin"));
				return false;
			} else if ("0".equals(db.getString("billstatus"))) {
				this.addMessage(ext, ResManager.loadKDString("已经禁用的方案不能生成凭证",
						"FinalProcessingGenVchValidator_3", "fi-gl-opplugin"));
				return false;
			} else if (!info.isIsendinit()) {
				this.addMessage(ext, String.format(
						ResManager.loadKDString("%s 还没有结束初始化", "FinalProcessingGenVchValidator_4",
								"fi-gl-opplugin"),
						db.getDynamicObject(this.org).getString("name")));
				return false;
			} else {
				// Subclass hook. For example, returning {"A","B"} adds two messages and fails the
				// row.
				String[] checkArray = this.check(db, info);
				if (checkArray == null || checkArray.length == 0) {
					return true;
				} else {
					for (String checkStr : checkArray) {
						this.addMessage(ext, checkStr);
					}
					return false;
				}
			}
		}
	}

	/**
	 * 
	 * @param db
	 * @param info
	 * @return {@code null}或空数组均视为检验通过，非空数组为检验结果，每一个元素即视为一个错误信息
	 */
	public String[] check(DynamicObject db, AccountBookInfo info) {
		// By default every scheme passes here.
		return null;
	}

}
