/*
 * Builds the period-close status report as a two-level tree: one parent row per account book that
 * matches the filter, plus child rows for the close check items of books that have cached results.
 * query loads the books from gl_accountbook and marks each one with a status code. The codes come
 * from the close results or check results held in the period-close cache. query then appends the
 * children built by getResultDs and removes both cache entries after reading them. Parent and
 * child rows share a running rowid counter, and each child's pid holds its parent's rowid.
 * getColumns renames the status column when the last query read check results, which it learns
 * through the queryType field.
 */
package kd.fi.gl.report.closeperiod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.utils.LogOperactionListutils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.constant.closeperiod.ClosePeriodResultInfo;

public class ClosePeriodQueryRpt extends AbstractReportListDataPlugin {

	/**
	 * Status codes stored in the status column: b and c for a successful or failed close, d and e
	 * for a passed or failed check.
	 */
	private static final String CLOSE_SUCC = "b";
	private static final String CLOSE_FAIL = "c";
	private static final String CHECK_SUCC = "d";
	private static final String CHECK_FAIL = "e";
	/**
	 * Set only by query when it reads check results; getColumns reads it afterwards.
	 */
	private String queryType;
	/**
	 * Distributed cache of the period-close module, read for the closeresult and checkperiod keys
	 * and the per-request check item keys.
	 */
	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		QFilter orgQfilter = null;
		QFilter booksTypesQfilter = null;
		QFilter periodQfilter = null;
		FilterInfo filterInfo = param.getFilter();
		// Each filter stays null when its field is unset; only the period type filter is built
		// every time.
		if (filterInfo.getDynamicObjectCollection("periodcloseorg") != null) {
			DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("periodcloseorg");
			List<Long> orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
			orgQfilter = new QFilter("org", "in", orgs);
		}
		if (filterInfo.getLong("bookscombo") != 0) {
			Long booksTypes = filterInfo.getLong("bookscombo");
			booksTypesQfilter = new QFilter("bookstype", "in", booksTypes);
		}
		// The period filter applies only when the period field holds a nonzero id, and matches
		// that primary key against the book's curperiod.
		if (filterInfo.getLong("period") != 0) {
			periodQfilter = new QFilter("curperiod", "=", filterInfo.getDynamicObject("period").getPkValue());
		}
		QFilter periodTypeQfilter = new QFilter("periodtype", "=", filterInfo.getDynamicObject("periodtype").getPkValue());

		// The id column is aliased booktype; these four columns open each parent row, ahead of the
		// nine fields added below.
		DataSet booksTypesDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "id booktype,bookstype,org,curperiod",
				new QFilter[] { orgQfilter, booksTypesQfilter, periodTypeQfilter, periodQfilter }, null);
//		进行结账处理队列处理
		Map<String, String> dealInfo = new HashMap<>();
		List<String> closeRsult = null;
		Map<String, Tuple<Boolean, String>> checkPeriod = null;
		// Close results take precedence: check results are read only when no close result string
		// is cached.
		String closeResultCache = cache.get("closeresult");
		String checkPeriodCache = cache.get("checkperiod");
		//是否有结账结果返回
		if (StringUtils.isNotEmpty(closeResultCache)) {
			// Each element is a Base64-serialized ClosePeriodResultInfo; its key org_bookstype,
			// e.g. 100_2, is the same key the book rows are looked up by below.
			closeRsult = (List<String>) JSONUtils.cast(closeResultCache, List.class);
			if (!CollectionUtils.isEmpty(closeRsult)) {
				for (String cr : closeRsult) {
					ClosePeriodResultInfo info = (ClosePeriodResultInfo) SerializationUtils.deSerializeFromBase64(cr);
					String key = info.getOrg() + "_" + info.getBooksType();
					// 结账处理情况
					dealInfo.put(key, info.isSuccess() ? CLOSE_SUCC : CLOSE_FAIL);
				}
			}
			
		} else if (StringUtils.isNotEmpty(checkPeriodCache)) {
			// The check cache maps org_bookstype to a pair whose item1 says pass or fail, and
			// whose item2, when not empty, is a Base64-serialized collection of check item
			// entries.
			checkPeriod = (Map<String, Tuple<Boolean, String>>) SerializationUtils
					.deSerializeFromBase64(checkPeriodCache);
			for (Map.Entry<String, Tuple<Boolean, String>> entry : checkPeriod.entrySet()) {
				Tuple<Boolean, String> value = entry.getValue();
				dealInfo.put(entry.getKey(), value.item1 ? CHECK_SUCC : CHECK_FAIL);
			}
			// Remembered on the instance so getColumns can retitle the status column.
			queryType = "checkperiod";
		}

		// Shared with getResultDs so child ids continue after the parents: with two books, the
		// parents get 1111 and 1112 and the first child gets 1113.
		AtomicLong rowId = new AtomicLong(1111L);
		// The nine added fields must keep this order, because the row loop fills them by offset
		// from the original width.
		RowMeta newRowMeta = LogOperactionListutils.rowMetaAddField(booksTypesDataSet.getRowMeta(), "pid",
				DataType.LongType);
		newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "rowid", DataType.LongType);
		newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "isgroupnode", DataType.LongType);
		newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "status", DataType.StringType);
		newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "checkitem", DataType.StringType);
		newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "dealfail", DataType.StringType);
		newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "formquery", DataType.StringType);
		newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "formnumber", DataType.StringType);
		newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "message", DataType.StringType);

		List<Object[]> rows = new ArrayList<>();
		for (Row row : booksTypesDataSet.copy()) {
			Row perRow = RowUtil.persist(row);
			Long org = row.getLong("org");
			Long bookstype = row.getLong("bookstype");
			String status = dealInfo.get(org + "_" + bookstype);
			// A book with no cached status counts as successful, so it keeps isgroupnode 0 and no
			// details label.
			boolean isSucc = StringUtils.isEmpty(status) || CLOSE_SUCC.equals(status) || CHECK_SUCC.equals(status);
			Object[] rowValues = RowUtil.toArray(perRow);
			int len = rowValues.length;
			Object[] newValues = new Object[len + 9];
			System.arraycopy(rowValues, 0, newValues, 0, len);
			// pid 0 marks a top-level row; isgroupnode is 1 only for books whose close or check
			// failed.
			newValues[len] = 0L;
			newValues[len + 1] = rowId.getAndAdd(1L);
			newValues[len + 2] = isSucc ? 0L : 1L;
			newValues[len + 3] = status;
			// Failed books show the ClosePeriodQueryRpt_3 label in the checkitem column.
			if (!isSucc) {
				newValues[len + 4] = ResManager.loadKDString("查看详情","ClosePeriodQueryRpt_3", "fi-gl-report");
			}
			rows.add(newValues);
		}
		
		booksTypesDataSet = Algo.create(this.getClass().getName()).createDataSet(rows.iterator(), newRowMeta);
		// Empty set with the parent metadata, so child sets can be unioned into it one by one.
		DataSet result = Algo.create(this.getClass().getName()).createDataSet(Collections.emptyIterator(),booksTypesDataSet.getRowMeta());

		if (!CollectionUtils.isEmpty(closeRsult)) {
			for (String cr : closeRsult) {
				ClosePeriodResultInfo info = (ClosePeriodResultInfo) SerializationUtils.deSerializeFromBase64(cr);
				Long org = info.getOrg();
				Long bookstype = info.getBooksType();
				String orgAndBook = org + "_" + bookstype;
				String requestId = info.getRequestId();
				//结账失败的会计期间
				Long period = info.getPeriod();
				ClosePeriodInfo closePeriodInfo = info.getClosePeriodInfo();
				String formId = closePeriodInfo.getFormId();
				// Only failed closes are expanded; the close-state record is searched by company,
				// by the account book from the accounting system when the form is gl_accountbook,
				// by closestate 2, by the subsystem form and by the period.
				if (!info.isSuccess()) {
					QFilter qf = new QFilter("company", "=", org);
					if("gl_accountbook".equals(formId)) {
						AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(org, bookstype);
						if(accountBookInfo != null) {
							qf.and(new QFilter("accountbooks", "=", accountBookInfo.getId() + ""));
						}
					}
					QFilter stateQf = new QFilter("closestate", "=", "2");
					QFilter formIdQf = new QFilter("subsysformnum", "=", formId);
					// 财务主体/核算主体到达的会计期间为空时，获取当前的会计期间
					if (info.getReachPeriodId() == null || info.getReachPeriodId() == 0) {
						QFilter qfilter = new QFilter("org", "=", org);
						if (bookstype != null) {
							qfilter.and(new QFilter(closePeriodInfo.getTypeFieldName(), "=", bookstype));
						}
						// 当前会计期间id
						DynamicObject collection = QueryServiceHelper.queryOne(formId, "curperiod",qfilter.toArray());
						// havePeriod is true when no row or a zero curperiod is found, and then
						// the result's own period is kept; otherwise the form's current period
						// replaces it.
						boolean havePeriod = collection == null || (collection != null && collection.getLong("curperiod") == 0L);
						period = havePeriod ? period : collection.getLong("curperiod");
					}
					QFilter periodQf = new QFilter("period", "=", period);
					// Ordered by closedate ascending, so the earliest matching record is the one
					// taken.
					DynamicObjectCollection doc = QueryServiceHelper.query("gl_closestate", "id", new QFilter[] { qf, stateQf, periodQf, formIdQf }, "closedate asc");
					if (doc.size() != 0) {
						// Check items for this request and book are cached under
						// CLOSE_PERIOD.<requestId>_<org>_<bookstype>.
						String closeKey = "CLOSE_PERIOD." + requestId + "_" + orgAndBook;
						QFilter filter = new QFilter("id", "=", doc.get(0).getLong("id"));
						QFilter[] filters = new QFilter[] { filter };
						DynamicObjectCollection closestateColl = QueryServiceHelper.query("gl_closestate",
								"id, company, subsysformnum, accountbooks, period, thisclosetime,closedetails",filters);
						if (closestateColl.size() == 0) {
							// If the record found by id cannot be read again, the whole query
							// returns null rather than a partial report.
							return null;
						}
						// Selects the parent row of this org and books type, so the children get
						// its rowid as pid.
						DataSet filterDs = booksTypesDataSet.copy().filter("org=" + org).filter("bookstype = " + bookstype);
						String s = cache.get(closeKey);
						if (StringUtils.isNotBlank(s)) {
							DynamicObject sd = (DynamicObject) DataEntitySerializer.deSerializerFromString(s,
									EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
							DynamicObjectCollection checkItemColl = sd.getDynamicObjectCollection("entryentity");
							if (checkItemColl.size() == 0) {
								// A cached item set with no entries adds no children for this
								// book.
								continue;
							}
							result = result.union(getResultDs(filterDs, checkItemColl, rowId));
						}
					}
				}
			}
		} else if (!CollectionUtils.isEmpty(checkPeriod)) {
			for (Map.Entry<String, Tuple<Boolean, String>> entry : checkPeriod.entrySet()) {
				String org2bookstype = entry.getKey();
				// The key is split back into org and books type, so both parts must be numeric ids
				// joined by one underscore.
				Long org = Long.parseLong(org2bookstype.split("_")[0]);
				Long bookstype = Long.parseLong(org2bookstype.split("_")[1]);
				// Books without serialized entries keep only their parent row.
				if (StringUtils.isNotEmpty(entry.getValue().item2)) {
					DynamicObjectCollection entryEntity = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(entry.getValue().item2);
					DataSet filterDs = booksTypesDataSet.copy().filter("org=" + org).filter("bookstype = " + bookstype);
					result = result.union(getResultDs(filterDs, entryEntity, rowId));
				}
			}
		}
		// Children are appended after all the parent rows; pid links each child to its parent.
		booksTypesDataSet = booksTypesDataSet.union(result);

		// Because the custom parameters and both cache keys are cleared, a later query shows plain
		// book rows unless new results are cached.
		param.getCustomParam().clear();
		cache.remove("closeresult");
		cache.remove("checkperiod");
		return booksTypesDataSet;
	}

	/**
	 * Joins the domain context URL and menuid with exactly one slash: root R/ with menuid /m or m
	 * both give R/m.
	 */
	private String getFailUrl(String menuid) {
		String rootUrl = UrlService.getDomainContextUrl();
		if (rootUrl.endsWith("/")) {
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		}
		if (menuid.startsWith("/")) {
			menuid = rootUrl + menuid;
		} else {
			menuid = rootUrl + "/" + menuid;
		}
		return menuid;
	}

	/**
	 * Only the status caption changes, and only when queryType was set by query on this same
	 * instance; otherwise the columns are returned as given.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		if ("checkperiod".equals(queryType)) {
			Iterator<AbstractReportColumn> it = columns.iterator();
			while (it.hasNext()) {
				ReportColumn column = (ReportColumn) it.next();
				if ("status".equals(column.getFieldKey())) {
					column.setCaption(new LocaleString(ResManager.loadKDString("检查结果","ClosePeriodQueryRpt_0", "fi-gl-report")));
				}
			}
		}
		return columns;
	}

	/**
	 * Maps each field alias to its position, so getResultDs can set values by name.
	 */
	private Map<String, Integer> getAllColumnIndex(RowMeta rowMeta) {
		Field[] fields = rowMeta.getFields();
		Map<String, Integer> indexs = new HashMap<>(fields.length);
		for (int i = 0; i < fields.length; i++) {
			indexs.put(fields[i].getAlias(), i);
		}
		return indexs;
	}

	/**
	 * Builds one child row for each pair of check item entry and filterDs row by copying the
	 * parent row and then overwriting the added columns. The result uses the filterDs metadata so
	 * it can be unioned with the parents.
	 */
	private DataSet getResultDs(DataSet filterDs, DynamicObjectCollection entryentity, AtomicLong rowid) {
		List<Object[]> seqRows = new ArrayList<>();
		int length = filterDs.getRowMeta().getFields().length;
		// Sort key is 0 for entries whose checkstate is not 1 and 1 for passed ones, so failed
		// items come first; the sort is stable, so order within each group is kept.
		List<DynamicObject> entityList = (List<DynamicObject>) entryentity.stream()
				.sorted(Comparator.comparing(entity -> "1".equals(entity.getString("checkstate")) ? 1 : 0))
				.collect(Collectors.toList());
		Map<String, Integer> allIndex = getAllColumnIndex(filterDs.getRowMeta());
		for (DynamicObject dyn : entityList) {
			Object[] newValues = new Object[length];
			for (Row row : filterDs.copy()) {
				Object[] rowValues = RowUtil.toArray(row);
				int len = rowValues.length;
				System.arraycopy(rowValues, 0, newValues, 0, len);
				// 数据集与调用接口定义的字段信息不同，手动设置字段信息
				newValues[allIndex.get("checkitem")] = dyn.getString("checkitem");
				newValues[allIndex.get("dealfail")] = getFailUrl(dyn.getString("menuid"));
				// pid takes the parent's rowid, and rowid takes the next value of the shared
				// counter.
				newValues[allIndex.get("pid")] = row.getLong("rowid");
				newValues[allIndex.get("isgroupnode")] = 0;
				newValues[allIndex.get("rowid")] = rowid.getAndAdd(1L);
				newValues[allIndex.get("formquery")] = dyn.getString("formquery");
				newValues[allIndex.get("formnumber")] = dyn.getString("formnumber");
				newValues[allIndex.get("message")] = dyn.getString("message");
				
				// The dealfail label is chosen last: ClosePeriodQueryRpt_1 for a passed item, _2
				// when there is no message, otherwise _3.
				if ("1".equals(dyn.getString("checkstate"))) {
					newValues[allIndex.get("dealfail")] = ResManager.loadKDString("检查通过","ClosePeriodQueryRpt_1", "fi-gl-report");
				} else if (StringUtils.isEmpty(dyn.getString("message"))) {
					newValues[allIndex.get("dealfail")] = ResManager.loadKDString("处理","ClosePeriodQueryRpt_2", "fi-gl-report");
				} else {
					newValues[allIndex.get("dealfail")] = ResManager.loadKDString("查看详情","ClosePeriodQueryRpt_3", "fi-gl-report");
				}
				// The child's key columns are blanked, so only pid ties it to its book.
				newValues[allIndex.get("status")] = "";
				newValues[allIndex.get("org")] = 0L;
				newValues[allIndex.get("bookstype")] = 0L;
				newValues[allIndex.get("curperiod")] = 0L;
				seqRows.add(newValues);
			}
		}
		DataSet ds = Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), filterDs.getRowMeta());
		return ds;
	}
}
