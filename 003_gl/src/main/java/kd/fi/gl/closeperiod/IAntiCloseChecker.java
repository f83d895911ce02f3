package kd.fi.gl.closeperiod;

/**
 * 总账账簿反结账检查接口
 * 
 */
public interface IAntiCloseChecker {
	/**
	 * 总账账簿反结账检查结果
	 * 
	 * @param bizFormId 业务单据标识
	 * @param bizAppId 业务应用id
	 * @param bookTypeField 账簿类型对应字段key
	 * @param orgId 组织
	 * @param bizBookType 业务账簿类型
	 * @param periodId 期间ID
	 * @return 检查结果
	 */
	AnitCloseCheckResult check(String bizFormId, String bizAppId, String bookTypeField,
							   long orgId, String bizBookType, long periodId);

	/**
	 * 总账账簿反结账检查项是否启用
	 * 
	 * @param bizAppCode 总账反结账检查前端入参业务系统标识
	 * @param subBizAppCode 总账反结账检查前端入参业务单据标识
	 * @param orgId 组织Id
	 * @return true：启用 false：不启用
	 */
	boolean enable(String bizAppCode, String subBizAppCode, Long orgId);
}
