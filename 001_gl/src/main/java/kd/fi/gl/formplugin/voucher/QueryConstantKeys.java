/*
 * String keys and state flags for a paged bill-list cache: the page-size setting name, a one-page
 * flag prefix, the cache keys that share one prefix, the cache states run, end and nocache, and
 * the cache pool name.
 */
package kd.fi.gl.formplugin.voucher;

/**
 * 查询常量
 * 
 */
public class QueryConstantKeys {

	// 分页大小
	protected static final String DATA_SET_PAGESIZE_STR = "bos.billlist.pagesize";

	// 是否只显示一页
	protected static final String onlyOnpareStr = "onlyonepage_";

	/**
	 * Each cache key below is built on this prefix, for example cacheIdStr is "BILLLIST_cacheId",
	 * so changing the prefix renames all of those keys together.
	 */
	protected static final String keyPreFix = "BILLLIST";

	// 缓存id字符串
	protected static final String cacheIdStr = keyPreFix + "_cacheId";

	// 合计结果字符串
	protected static final String sumResultsStr = keyPreFix + "_sumResults";

	// 缓存状态字符串
	protected static final String cacheStateStr = keyPreFix + "_cacheState";

	// 缓存数据量字符串
	protected static final String billDataCountStr = keyPreFix + "_billDataCount";

	// 当前展示页的开始索引
	protected static final String CACHE_START_INDEX = keyPreFix + "_startIndex";

	// 当前展示页的结束索引
	protected static final String CACHE_END_INDEX = keyPreFix + "_endIndex";

	// 当前缓存范围是否包含查询的页面
	protected static final String CACHE_COTAIN_ALLPAGE = keyPreFix + "_cacheCotainAllPage";

	// 缓存正在运行中的状态标志
	protected static final String RUN_CACHE_STATE = "run";

	// 缓存结束的状态标志
	protected static final String END_CACHE_STATE = "end";

	// 不使用缓存的状态标志
	protected static final String NO_CACHE_STATE = "nocache";

	// 缓存池名，在redis需要配置
	protected static final String redisReginKey = "form-pagecache";

}
