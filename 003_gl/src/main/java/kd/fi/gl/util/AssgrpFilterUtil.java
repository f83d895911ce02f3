package kd.fi.gl.util;

import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.orm.query.QFilter;

/**
 * 核算维度过滤条件桥接工具类
 *
 */
public class AssgrpFilterUtil {

	
	/**
	 * 核算维度过滤方法
	 * @param orgId						组织
	 * @param accountTableId	会计科目表
	 * @param accountId				会计科目
	 * @param assistTypeId		核算维度
	 * @param mainEntityType	核算维度取值源
	 */
	public static QFilter getAssgrpFilter(long orgId, long accountTableId, long accountId, long assistTypeId, MainEntityType mainEntityType) {
		// Pure pass-through to FlexFilterUtil, so all filtering rules and argument handling are
		// defined there.
		return FlexFilterUtil.getAssgrpFilter(orgId, accountTableId, accountId, assistTypeId, mainEntityType);
	}

	/**
	 * 校验核算维度是否满足过滤条件
	 * @param orgId					组织
	 * @param accountTableId会计科目表
	 * @param accountId		会计科目
	 * @param flexfield		公共字段
	 * @param val					核算维度值
	 * @param valField		存储核算维度的字段 用于匹配核算维度过滤策略
	 */
	public static boolean checkAssgrpFilter(long orgId, long accountTableId, long accountId, String flexfield, Object val, String valField) {
		// Arguments are forwarded unchanged and in the same order, so the result is exactly what
		// FlexFilterUtil returns.
		return FlexFilterUtil.checkAssgrpFilter(orgId, accountTableId, accountId, flexfield, val, valField);
	}

}
