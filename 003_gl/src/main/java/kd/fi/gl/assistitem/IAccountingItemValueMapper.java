package kd.fi.gl.assistitem;

import java.util.Map;
import java.util.Set;

/**
 * 核算项目值映射接口
 * 
 *
 */
public interface IAccountingItemValueMapper {

	/**
	 * 核算项目名称和取值映射
	 * 
	 * @param originalFlexToValue 原始数据核算项目名称和取值
	 * @param targetFlexs         目标映射核算项目名称
	 * @return 目标映射核算项目名称-取值
	 */
	Map<String, Object> mapping(Map<String, Object> originalFlexToValue, Set<String> targetFlexs);
}
