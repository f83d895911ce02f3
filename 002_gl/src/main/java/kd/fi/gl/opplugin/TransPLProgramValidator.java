/*
 * Validator for the gl_transplprogram entity that checks each entity in turn. It adds an error
 * when the isdesacct flag is set but the transacct collection is null or empty. It adds another
 * when FinalProcessUtil.isComAssistExistsNoLeaf returns true. getFormatErrorString builds the
 * first message, prefixed with the bill number when there is one.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.fi.gl.util.FinalProcessUtil;

/**
 * 结转损益方案保存属性校验器
 * 
 */
public class TransPLProgramValidator extends AbstractValidator {

	private static final String ENTITY_NAME = "gl_transplprogram";
	private static final String IS_DES_ACCT = "isdesacct";

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// Binds this validator to the gl_transplprogram entity.
		this.setEntityKey(ENTITY_NAME);
	}

	@Override
	protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
		// Every message passed through this override is recorded with the fixed code "Error001"
		// and an empty first argument.
		ValidationErrorInfo operateInfo = new ValidationErrorInfo("", dataEntity, "Error001", title, content, errorLevel);
		this.getValidateResult().addErrorInfo(operateInfo);
	}

	@Override
	public void validate() {
		// 遍历数据包
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			String billno = (String) dataEntity.getValue("billno");// 编号
			
			DynamicObjectCollection transacct = (DynamicObjectCollection) dataEntity.getValue("transacct");// 结转科目
			boolean isdesacct = (Boolean) dataEntity.getValue(IS_DES_ACCT);// 指定科目
			
			// 如果指定科目则 结转科目不能为空
			if(isdesacct && (transacct == null || transacct.size()==0)) {
				StringBuffer buf = this.getFormatErrorString(billno);
				this.addMessage(dataEntity, buf.toString(), ErrorLevel.Error);
			}
			
			// This check runs whether or not the previous one failed, so one entity can collect
			// both errors.
			boolean exists = FinalProcessUtil.isComAssistExistsNoLeaf(dataEntity);
			if(exists) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("公共维度值不能为非明细值。", "TransPLProgramValidator_2", "fi-gl-opplugin", new Object[]{}));
			}
		}

	}

	private StringBuffer getFormatErrorString(String billno) {
		StringBuffer buf = new StringBuffer();
		// A blank or whitespace-only bill number counts as missing: "  " gives the message without
		// a prefix, while "P1" gives "P1" followed by the suffixed text.
		if (billno != null && !billno.trim().equals("")) {
			buf.append(billno);
			buf.append(ResManager.loadKDString("：请填写结转科目","TransPLProgramValidator_1", "fi-gl-opplugin", new Object[]{}));
		} else {
			buf.append(ResManager.loadKDString("请填写结转科目","TransPLProgramValidator_0", "fi-gl-opplugin", new Object[]{}));
		}
		return buf;
	}

}
