/*
 * Serves an auxiliary subsidiary ledger with dynamic balances as a report that is fetched in
 * batches. queryBatchBy first runs init, which puts the query settings, lookup maps and a voucher
 * row limit into the report's custom parameters. It then reads grouped balance counts and emits
 * one batch row per accounting organisation, or one per auxiliary combination once the in-range
 * count exceeds the limit. query reads the current batch's row, taking the batch type and a
 * serialized BalanceGroupRow, and turns opening balances plus voucher rows into a result DataSet.
 * Each voucher query lowers the shared limit, so later group batches return empty once it is used
 * up, while getColumns shapes the column layout on its own.
 */
package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportBalanceUtil;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.export.convert.AuxPeriodBeginConverter;
import kd.fi.gl.report.export.convert.AuxVoucherConverter;
import kd.fi.gl.report.export.convert.BalanceGroupConverter;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.report.subsidiary.SubsidiaryColIndex;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;

/**
 * 
 * 辅助明细账动态余额，查询报表模式下的分批实现
 *
 */
public class AuxSubLedgerQueryRpt extends AbstractReportListDataPlugin {

	/**
	 * Receives per-phase timings from the batch-planning and batch-query paths.
	 */
	private static final Log logger = LogFactory.getLog(AuxSubLedgerQueryRpt.class);
	/**
	 * 发生额的查询笔数限制
	 * @return
	 */
	private int getVoucherLimit() {
		// Read from a system property on every call, defaulting to 100000; a non-numeric value
		// makes Integer.parseInt throw. The same value caps the counted rows in queryBatchBy and
		// seeds the running limit that queryVoucher lowers.
		return Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.newauxsubledger.voucherlimit", "100000"));
	}
	/**
	 * 定义分批的第二个层次的批，默认是voucherLimit的10%
	 * @return
	 */
	private int getBatchLimit() {
		// Caps how many auxiliary combinations become batches in group mode; read from a system
		// property with 10000 as the default.
		return Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.newauxsubledger.batchlimit", "10000"));
	}
	/**
	 * Plans the batches. Grouping by every column except count and summing count merges duplicate
	 * rows, and orderByAssistId sorts them so each organisation's rows are adjacent. Only rows
	 * whose period lies within the start and end periods, both inclusive, add to sumCount; a group
	 * key is kept once, at its first row; the scan stops as soon as sumCount passes the limit.
	 * Example: with limit 100000 and in-range counts of 60000 then 50000, the scan stops after the
	 * second row at 110000, so group batching is chosen.
	 */
	@Override
	public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
		long tick = System.currentTimeMillis();
		//初始化查询参数
		this.init(reportQueryParam);
		//查询辅助明细账查询余额+发生额，判断余额+发生额是否大于限制笔数，以决定分批策略
		int limit = this.getVoucherLimit();
		// Stored so query and queryVoucher can read it; queryVoucher writes back the remaining
		// amount after each batch.
		reportQueryParam.getCustomParam().put("limit", limit);
		MulOrgQPRpt qpRpt=(MulOrgQPRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
		DataSet balanceGroupDataSet = SubsidiaryReportDatasetBuilder.queryBalanceGroupDataSet(reportQueryParam);
		
		List<String> groupFields = Arrays.stream(balanceGroupDataSet.getRowMeta().getFields()).map(Field::getName).filter(x -> !Objects.equals(x, "count")).collect(Collectors.toList());
		
		balanceGroupDataSet = balanceGroupDataSet.groupBy(groupFields.toArray(new String[0])).sum("count").finish();
		balanceGroupDataSet=orderByAssistId(reportQueryParam, balanceGroupDataSet, qpRpt);
		List<BalanceGroupRow> bgRows = new ArrayList<>(1024);
		//辅助核算组合的key
		Set<String> groupKeySet = new HashSet<>(1024);
		int sumCount = 0;
		BalanceGroupConverter converter = new BalanceGroupConverter();
		while(balanceGroupDataSet.hasNext()) {
			Row row =  balanceGroupDataSet.next() ;
			int count = row.getInteger("count");
			BalanceGroupRow bgRow = converter.convertTo(reportQueryParam, row);
			//计算左闭右闭区间内的笔数 
			if (qpRpt.getStartPeriod() <= bgRow.getPeriodId() && bgRow.getPeriodId() <= qpRpt.getEndPeriod()) {
				sumCount += count;
			}
			// Rows sharing a group key differ only in other columns, so only the first of them in
			// sort order becomes a candidate batch.
			if (!groupKeySet.contains(bgRow.getGroupKey())) {
				bgRows.add(bgRow);
			}
			groupKeySet.add(bgRow.getGroupKey());
			if(sumCount > limit) {
				break;
			}
		}
		// Closed explicitly because the loop may break early and leave rows unread.
		balanceGroupDataSet.close();
		//设定每一批
		DataSet dataSet = this.createBatchByDataSet(reportQueryParam, bgRows, sumCount);
		logger.info("queryBatchBy_cost:{}ms", System.currentTimeMillis() - tick);
		return dataSet;
	}
	/**
	 * Builds the batch-key DataSet with two string columns: the batch type name and the JSON of a
	 * BalanceGroupRow, which the batch query methods deserialize. Above the voucher limit, each
	 * kept combination up to getBatchLimit becomes one GROUP batch. Otherwise an ORG batch is
	 * written whenever the organisation differs from the previous row, which gives one per
	 * organisation because the rows arrive ordered by org.
	 */
	private DataSet createBatchByDataSet(ReportQueryParam reportQueryParam, List<BalanceGroupRow> bgRows, int sumCount){
		RowMeta rowMeta = new RowMeta(new String[] {"batchtype", "filterrow"}, new DataType[] {DataType.StringType, DataType.StringType});
		DataSetBuilder batchByDSBuilder= Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
		//按组合
		if(sumCount > this.getVoucherLimit()) {
			// Before group batching, each flexible filter item's value is copied into the custom
			// parameters under its property name.
			reportQueryParam.getFilter().getFlexFilterItems().stream().forEach(x -> {
				reportQueryParam.getCustomParam().put(x.getPropName(), x.getValue());
			});
			//截取定义的一批的笔数
			bgRows = bgRows.stream().limit(this.getBatchLimit()).collect(Collectors.toList());
			int size = bgRows.size();
			for(int i = 0; i < size; i++) {
				batchByDSBuilder.append(new Object[]{AssistBalBatchQueryType.GROUP.name(), SerializationUtils.toJsonString(bgRows.get(i))});
					
				if(DebugTrace.enable()) {
					logger.info("queryBatchByGroup:"+bgRows.get(i).getGroupKey());
				}
			}
		}else {
			//按核算组织分批
			Long preOrgId = 0L;
			int size = bgRows.size();
			for(int i = 0; i < size; i++) {
				BalanceGroupRow bgRow = bgRows.get(i);
				if(!Objects.equals(preOrgId, bgRow.getOrgId())) {
					batchByDSBuilder.append(new Object[]{AssistBalBatchQueryType.ORG.name(), SerializationUtils.toJsonString(bgRow)});
					preOrgId = bgRow.getOrgId();
					if(DebugTrace.enable()) {
					logger.info("queryBatchByOrg:"+bgRow.getOrgId());
					}
				}
			}
		}
		//因为已经按组合分批
		reportQueryParam.byBatchInfo().setCountPerBatch(1);
		DataSet dataSet = batchByDSBuilder.build();
		return dataSet;
	}
	
	 
	/**
	 * Sorts ascending by org, then by each auxiliary value column, one per flexible filter item,
	 * then by account, currency and period. Org leads the key so createBatchByDataSet can detect a
	 * new organisation by comparing only with the previous row.
	 */
	private static DataSet orderByAssistId(ReportQueryParam reportQueryParam, DataSet balanceGroupDataSet, MulOrgQPRpt qpRpt) {
		List<String> orderFields = new ArrayList<String>(16);
		//核算组织
		orderFields.add("org");
		List<FilterItemInfo> flexFilterItems = reportQueryParam.getFilter().getFlexFilterItems();
		//辅助核算项组合
		for(int i = 0; i < flexFilterItems.size(); i++) {
			//辅助维度字段
			String assFieldName = i == 0 ? "assval" : "assval" + i;
			orderFields.add(assFieldName);
		}
		//科目
		orderFields.add("account");
		//币别
		orderFields.add("currency");
		//期末余额年期
		orderFields.add("period");
		//DataSet的orderBy方法对每个字段，都按正序处理
		balanceGroupDataSet = balanceGroupDataSet .orderBy(orderFields.toArray(new String[0]));
		return balanceGroupDataSet;
	}

	/**
	 * Handles one batch: column 0 holds the batch type and column 1 the serialized
	 * BalanceGroupRow. A GROUP batch returns an empty DataSet once earlier batches have drawn the
	 * shared limit down to zero or below, and any other type goes to the org path. Failures are
	 * logged and rethrown as KDBizException with systemError. ReportBalanceUtil.clearCustomParam
	 * runs after every outcome inside the try, including the exhausted-limit return, but not after
	 * the empty-batch return above it.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
		List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
		if(batchRows.isEmpty()) {
			return GLUtil.getEmptyDS(getClass());
		}
		try {
			String batchType = batchRows.get(0).getString(0);
			DataSet dataSet;
			//分核算组合的批次查询
			if(Objects.equals(AssistBalBatchQueryType.GROUP.name(), batchType)) {
				int limit = (int) reportQueryParam.getCustomParam().get("limit");
				if(limit<=0) {
					return GLUtil.getEmptyDS(getClass());
				}
				dataSet = this.queryByGroupBatch(reportQueryParam);
			}else {
				//分核算组织查询
				dataSet = this.queryByOrgBatch(reportQueryParam);
			}
			return dataSet;
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw new KDBizException(e,BosErrorCode.systemError);
		}
		finally {
			ReportBalanceUtil.clearCustomParam(reportQueryParam);
		}
	}

	/**
	 * 按核算组织查询
	 * @param reportQueryParam
	 * @return
	 */
	private DataSet queryByOrgBatch(ReportQueryParam reportQueryParam) {
		// Loads opening balances for the batch organisation and merges them with groupBalance.
		// With the no-zero-amount option only rows with a positive count stay, and if none remain
		// the organisation yields an empty DataSet without any voucher query. Vouchers are then
		// fetched, folded into running balances by calculateWithPeriodBegin, built into rows and
		// ordered by auxiliary numbers.
		long tick = System.currentTimeMillis();
		BalanceGroupRow balanceGroupRow = SerializationUtils.fromJsonString(reportQueryParam.byBatchInfo().getCurrentBatchRows().get(0).getString(1), BalanceGroupRow.class);
		DataSet beginDataSet = SubsidiaryReportDatasetBuilder.queryPeriodBeginByBatch(reportQueryParam, balanceGroupRow, AssistBalBatchQueryType.ORG);
		List<SubsidiaryRow> beginList = ReportBalanceUtil.convertDataSetToList(reportQueryParam, beginDataSet,new AuxPeriodBeginConverter());		
		ReportBalanceUtil.groupBalance(beginList);	
		MulOrgQPRpt qpRpt=(MulOrgQPRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
		if (qpRpt.isNoZeroAmount()) {
			beginList = beginList.stream().filter(x -> x.getCount() > 0).collect(Collectors.toList());
		}
		if(CollectionUtils.isEmpty(beginList)) {
			return GLUtil.getEmptyDS(getClass());
		}
		logger.info("queryVoucherByOnce_cost queryPeriodBeginByBatch:{}ms", System.currentTimeMillis() - tick);
		tick = System.currentTimeMillis();
		// A null empty-value map makes filterEmpty return the voucher DataSet unchanged, because
		// this path sets no per-combination filter values.
		Tuple<List<SubsidiaryRow>, RowMeta> voucher = this.queryVoucher(reportQueryParam, balanceGroupRow, null, AssistBalBatchQueryType.ORG);
		logger.info("queryVoucherByOnce_cost queryVoucher:{}ms", System.currentTimeMillis() - tick);
		tick = System.currentTimeMillis();
		List<SubsidiaryRow> resultDataList = ReportBalanceUtil.calculateWithPeriodBegin(reportQueryParam, beginList, voucher.item1);
		logger.info("queryVoucherByOnce_cost calculateWithPeriodBeginByOnce:{}ms", System.currentTimeMillis() - tick);
		tick = System.currentTimeMillis();
		DataSet dataSet = this.createDataSet(reportQueryParam, resultDataList, voucher.item2);
		// beginList supplies the auxiliary ids whose numbers are looked up for sorting.
		dataSet = this.orderByAssistNumber(reportQueryParam, dataSet, beginList);
		logger.info("queryVoucherByOnce_cost orderByAssistNumber:{}ms", System.currentTimeMillis() - tick);
		return dataSet;
	}
	
	/**
	 * 按辅助核算项的编码排序，并保留分录位置排序
	 * @param reportQueryParam
	 * @param dataSet
	 * @param beginList
	 * @return
	 */
	private DataSet orderByAssistNumber(ReportQueryParam reportQueryParam, DataSet dataSet, List<SubsidiaryRow> beginList) {
		// Collects the distinct ids found in the opening-balance rows for each auxiliary position.
		// assistValues is indexed by position, so a row's flex tuple must not be longer than
		// assTypenameList.
		@SuppressWarnings("unchecked")
		List<Tuple<String, String>> assTypenameList = (List<Tuple<String,String>>) reportQueryParam.getCustomParam().get("assTypenameList");
		MulOrgQPRpt qpRpt =(MulOrgQPRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
		//按辅助核算项Id记录数量
		List<Set<Object>> assistValues = new LinkedList<>();
		for (int i = 0; i < assTypenameList.size(); i++) {
			// 辅助核算位置号 item1 对应的值
			Set<Object> values = new HashSet<>(32);
			assistValues.add(values);
		}
		// 记录每个辅助核算对应的id
		beginList.stream().forEach(x -> {
			Tuple<String, Object>[] flexTuples = x.getFlexTuple();
			for (int j = 0; j < flexTuples.length; j++) {
				assistValues.get(j).add(flexTuples[j].item2);
			}
		});
		List<String> dsFields =GLUtil.getDataSetCols(dataSet);
		List<String> orderField = new ArrayList<>(16);
		// For each position whose type string has a non-empty first entry, that entity is queried
		// for the id and number of the collected ids. The result is left-joined on the assval
		// column and adds an assvalNnum sort column; the left join keeps every report row, with a
		// null number where no id matches. Positions without an entity type sort by the raw value.
		for (int i = 0; i < assTypenameList.size(); i++) { // 循环位置号
			String entityId = assTypenameList.get(i).item2;
			String assprefix = i == 0 ? "assval" : "assval" + i;
			
			// 获取辅助项值对应的number名
			String[] splitArray = entityId.split(",");
			// 只有带实体类型的辅助核算按编码排序，其余按值排序
			if(StringUtils.isNotEmpty(splitArray[0])) {
			// 核算项可能存在多个类型,用逗号分隔，比如客户、供应商，此时直接取第一个类型
			DataSet assistNumberDataSet = QueryServiceHelper.queryDataSet(AuxSubLedgerQueryRptOld.class.getName() + "#orderByAssistNumber", splitArray[0],
						"id,number", new QFilter("id", "in", assistValues.get(i)).toArray(), null);
			dataSet = dataSet.join(assistNumberDataSet, JoinType.LEFT).on(assprefix, "id")
					.select(dsFields.toArray(new String[0]),
					new String[] { "number " + assprefix + "num" })
					.finish();
			// Added to the select list so the next position's join carries this column forward;
			// without it the later select would drop it.
			dsFields.add(assprefix + "num");
			orderField.add(assprefix + "num");
			}else {
				orderField.add(assprefix);
			}			
		}
		// After the auxiliary keys, rows sort by account number, then currency (only when currency
		// is queried), period, booked date text, row type, voucher type number and bill number.
		// accountseq comes last.
		orderField.add("accountnumber");
		if (qpRpt.isQueryCurrency()) {
			orderField.add("currency");
		}
		orderField.add("period");
		orderField.add("bookeddatestr");
		orderField.add("rowtype");
		orderField.add("vtnumber");
		orderField.add("billno");
		// 保持分录排序
		orderField.add("accountseq");
		return dataSet.orderBy(orderField.toArray(new String[0]));
	}
	
	/**
	 * 组装返回的结果集
	 * @param reportQueryParam
	 * @param subsidiaryRowList
	 * @param rowMeta
	 * @return
	 */
	private DataSet createDataSet(ReportQueryParam reportQueryParam, List<SubsidiaryRow> subsidiaryRowList, RowMeta rowMeta) {
		if(CollectionUtils.isEmpty(subsidiaryRowList)) {
			return GLUtil.getEmptyDS(getClass());
		}
		// Rebuilds the voucher row meta with a trailing namectrldate date column.
		// SubsidiaryColIndex.ofAux maps each logical field to its position in that schema, and
		// every SubsidiaryRow becomes one Object array filled by those indexes.
		List<Field> fieldList = new ArrayList<Field>(rowMeta.getFieldCount() + 1);
		Arrays.stream(rowMeta.getFields()).forEach(x -> fieldList.add(x));
		fieldList.add(new Field("namectrldate", DataType.DateType));	
		RowMeta newRowMeta = new RowMeta(fieldList.toArray(new Field[0]));		
		
		@SuppressWarnings("unchecked")
		List<String> flexFieldNames = (List<String>) reportQueryParam.getCustomParam().get("flexFieldNames");
		@SuppressWarnings("unchecked")
		Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) reportQueryParam.getCustomParam().get("periodMap");
		QueryParamRpt qpRpt =(QueryParamRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
		SubsidiaryColIndex subsidiaryColIndex=SubsidiaryColIndex.ofAux(newRowMeta, flexFieldNames);		
		List<Object[]> detailDataList = new ArrayList<Object[]>(8);
		subsidiaryRowList.forEach(x -> {
			Object[] data = new Object[newRowMeta.getFieldCount()];			
			//科目id 
			data[subsidiaryColIndex.getAccountId()] = x.getAccountId();
			//科目名称
			data[subsidiaryColIndex.getAccountName()] = x.getAccountName();
			//科目借贷方向
			data[subsidiaryColIndex.getAccountDc()] = x.getAccountDc();
			//科目编码
			data[subsidiaryColIndex.getAccountNumber()] = x.getAccountNumber();
			//核算组织id
			data[subsidiaryColIndex.getOrgId()] = x.getOrgId();
			//业务日期
			data[subsidiaryColIndex.getBizDate()] = x.getBizDate();
			//记账日期
			data[subsidiaryColIndex.getDateField()] = x.getBookedDate();
			//记账日期转成字符显示
			data[subsidiaryColIndex.getBookedDateStr()] = x.getBookedDateStr();
			// ---------------凭证信息------------------
			//摘要
			data[subsidiaryColIndex.getVoucherDesc()] = x.getVoucherDesc();
			// ---------------凭证信息-end------------------
			//凭证ID
			data[subsidiaryColIndex.getVoucherId()] = x.getVoucherId();
			//凭证分录ID
			data[subsidiaryColIndex.getFentryId()] = x.getVoucherEntryId();
			//凭证号
			data[subsidiaryColIndex.getVoucherNumber()] = x.getVoucherNum();
			// ---------------外系统信息------------------
			data[subsidiaryColIndex.getVtNumber()] = x.getVtNum();
			data[subsidiaryColIndex.getBillNo()] = x.getVoucherNo();
			// ---------------外系统信息-end------------------
			//期间
			data[subsidiaryColIndex.getPeriod()] = x.getPeriodId();
			//计量单位
			if (subsidiaryColIndex.getMeasureUnit() != -1) {
				data[subsidiaryColIndex.getMeasureUnit()] = x.getMeasureUnitId();
			}
			//币别
			if (subsidiaryColIndex.getCurrencyColumn() != -1) {
				data[subsidiaryColIndex.getCurrencyColumn()] = x.getCurrencyId();
			}
			// 本位币币别
			data[subsidiaryColIndex.getBaseCurrency()] = x.getBaseCurrency();
			//余额方向
			data[subsidiaryColIndex.getDc()] = x.getEndDC();
			//期末原币
			data[subsidiaryColIndex.getEndFor()] = x.getEndFor();
			//期末本位币
			data[subsidiaryColIndex.getEndLocal()] = x.getEndLocal();
			//期末数量
			data[subsidiaryColIndex.getEndQty()] = x.getEndQty();
			//贷方原币
			if (subsidiaryColIndex.getCreditFor() != -1) {
				data[subsidiaryColIndex.getCreditFor()] = x.getCreditFor();
			}
			//贷方数量
			if (subsidiaryColIndex.getCreditQty() != -1) {
				data[subsidiaryColIndex.getCreditQty()] = x.getCreditQty();
			}
			//借方原币
			if (subsidiaryColIndex.getDebitFor() != -1) {
				data[subsidiaryColIndex.getDebitFor()] = x.getDebitFor();
			}
			//借方数量
			if (subsidiaryColIndex.getDebitQty() != -1) {
				data[subsidiaryColIndex.getDebitQty()] = x.getDebitQty();
			}
			//本期贷方本位币
			data[subsidiaryColIndex.getCreditLocal()] = x.getCreditLocal();
			//本期借方本位币
			data[subsidiaryColIndex.getDebitLocal()] = x.getDebitLocal();
			String rowType = x.getRowtype();
			data[subsidiaryColIndex.getRowType()] = rowType;
			// 命名控制日期
			if ("1".equals(rowType)) {
				data[subsidiaryColIndex.getNameCtrlDate()] = periodMap.get(qpRpt.getStartPeriod()).getEnddate();
			} else if ("2".equals(rowType)) {
				data[subsidiaryColIndex.getNameCtrlDate()] = x.getBookedDate();
			} else if ("4".equals(rowType) || "5".equals(rowType)) {
				data[subsidiaryColIndex.getNameCtrlDate()] = periodMap.get(x.getPeriodId()).getEnddate();
			}
			//辅助维度值
			List<Integer> flexIndexes = subsidiaryColIndex.getFlexIndexes();
			// The i-th flex column receives the value of the i-th flex tuple, so tuple order must
			// follow flexFieldNames.
			for (int i = 0; i < flexIndexes.size(); i++) {
				data[flexIndexes.get(i)] = x.getFlexTuple()[i].item2;
			}
			detailDataList.add(data);
		});
		DataSet detailDataSet = Algo.create(AuxSubLedgerQueryRpt.class.getName() + "#createDataSet").createDataSet(detailDataList.iterator(), newRowMeta);

		return detailDataSet;
	}
	/**
	 * Prepares what the batch calls share and stores it in the custom parameters by fixed keys.
	 * That covers the query settings, the map of local currency per org, the voucher type maps,
	 * account maps in both directions, the period map, the assval aliases and the auxiliary type
	 * list. Later methods read these keys by name, so this must run before createBatchByDataSet
	 * and before any batch is queried.
	 */
	private void init(ReportQueryParam reportQueryParam) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		MulOrgQPRpt qpRpt = new MulOrgQPRpt(filterInfo, "t_rpt_aux_subledger");
		qpRpt.setShowAssist(true);
		qpRpt.setShowOrg(true);
		//币别类型放入分布式缓存，供后续查询使用
		CacheHelper.getDistributeCache(CacheModule.report).put("AuxSubLedgerQueryRpt-qpRpt", SerializationUtils.toJsonString(qpRpt.getCurType()));
		List<Tuple<String, String>> assTypenameList = ReportHelper.buildAssTypenameList(reportQueryParam);
		Map<String, Map> orgAccountbookMap = SubsidiaryReportDatasetBuilder.initOrgAccountbookMap(new HashSet<>(qpRpt.getAllEntityOrgs()), filterInfo.getLong("booktype"));
		@SuppressWarnings("unchecked")
		Map<Long, Long> orgCurLocalMap = orgAccountbookMap.get("orgCurLocal");
		Tuple<Map<Long, String>, Map<Long, String>> vouchertypeMap = SubsidiaryReportDatasetBuilder.initVoucherTypeMap();
		Map<Long, SubsidiaryAccount> acctMID2IDMap = SubsidiaryReportDatasetBuilder.initAcctMID2IDMap(qpRpt);
		Map<Long, SubsidiaryAccount> acctID2MIDMap = SubsidiaryReportDatasetBuilder.initAcctID2MIDMap(qpRpt);
		Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(filterInfo);
		//辅助字段别名
		List<FilterItemInfo> flexFilterItems = filterInfo.getFlexFilterItems();
		List<String> flexFieldNames = new ArrayList<String>(flexFilterItems.size());
		for (int i = 0; i < flexFilterItems.size(); i++) {
			// Example: two flexible items give the aliases assval and assval1.
			String aliasVal = "assval" + (i == 0 ? "" : i);
			flexFieldNames.add(aliasVal);
		}		
		reportQueryParam.getCustomParam().put("queryParamRpt", qpRpt);			
		reportQueryParam.getCustomParam().put("orgCurLocalMap", orgCurLocalMap);
		reportQueryParam.getCustomParam().put("vouchertypeMap", vouchertypeMap);
		reportQueryParam.getCustomParam().put("acctMID2IDMap", acctMID2IDMap);
		reportQueryParam.getCustomParam().put("acctID2MIDMap", acctID2MIDMap);
		reportQueryParam.getCustomParam().put("periodMap", periodMap);
		reportQueryParam.getCustomParam().put("flexFieldNames", flexFieldNames);
		reportQueryParam.getCustomParam().put("assTypenameList", assTypenameList);

	}
	/**
	 * 按核算项组合查询
	 * @param reportQueryParam
	 * @return
	 */
	private DataSet queryByGroupBatch(ReportQueryParam reportQueryParam) {
		// Narrows each flexible filter item to this batch's value. If a position has an entity
		// type and its value compares equal to 0, or its value is null, the filter is emptied and
		// the position is recorded in assEmptyMap. True means rows must hold 0L there and false
		// means they must hold null; any other value becomes a one-element filter. The same map
		// then filters both opening balances and vouchers, and unlike the org path the result is
		// not reordered.
		long tick = System.currentTimeMillis();
		BalanceGroupRow balanceGroupRow = SerializationUtils.fromJsonString(reportQueryParam.byBatchInfo().getCurrentBatchRows().get(0).getString(1), BalanceGroupRow.class);
		FilterInfo filterInfo = reportQueryParam.getFilter();
		List<FilterItemInfo> flexFilterItems = filterInfo.getFlexFilterItems();
		Map<Integer, Boolean> assEmptyMap = new HashMap<>(8);
		@SuppressWarnings("unchecked")
		List<Tuple<String, String>> assTypenameList = (List<Tuple<String,String>>) reportQueryParam.getCustomParam().get("assTypenameList");
		for (int i = 0; i < flexFilterItems.size(); i++) {
			FilterItemInfo flexFilter = flexFilterItems.get(i);
			String entityId = assTypenameList.get(i).item2;
			if (entityId != null && Objects.equals(balanceGroupRow.getFlexTuple()[i].item2, 0)) {
				flexFilter.setValue(Collections.emptySet());
				// Always true in this branch, because entityId was already checked to be non-null.
				assEmptyMap.put(i, entityId != null);
			} else if (Objects.isNull(balanceGroupRow.getFlexTuple()[i].item2)) {
				flexFilter.setValue(Collections.emptySet());
				assEmptyMap.put(i, entityId != null);
			} else {
				flexFilter.setValue(Collections.singleton(balanceGroupRow.getFlexTuple()[i].item2));
			}
		}
		DataSet beginDataSet = SubsidiaryReportDatasetBuilder.queryPeriodBeginByBatch(reportQueryParam, balanceGroupRow, AssistBalBatchQueryType.GROUP);
		beginDataSet = this.filterEmpty(assEmptyMap, beginDataSet);
		List<SubsidiaryRow> beginList = ReportBalanceUtil.convertDataSetToList(reportQueryParam, beginDataSet, new AuxPeriodBeginConverter());		
		ReportBalanceUtil.groupBalance(beginList);	
		logger.info("queryVoucherByBatch_cost queryPeriodBeginByBatch:{}ms", System.currentTimeMillis() - tick);
		tick = System.currentTimeMillis();
		Tuple<List<SubsidiaryRow>, RowMeta> voucher = this.queryVoucher(reportQueryParam, balanceGroupRow, assEmptyMap, AssistBalBatchQueryType.GROUP);
		logger.info("queryVoucherByBatch_cost queryVoucher:{}ms", System.currentTimeMillis() - tick);
		tick = System.currentTimeMillis();
		List<SubsidiaryRow> resultDataList = ReportBalanceUtil.calculateWithPeriodBegin(reportQueryParam, beginList, voucher.item1);
		logger.info("queryVoucherByBatch_cost calculateWithPeriodBegin:{}ms", System.currentTimeMillis() - tick);
		DataSet dataSet = this.createDataSet(reportQueryParam, resultDataList, voucher.item2);
		return dataSet;
		
	}
	/**
	 * Keeps only rows that match every recorded position; a null or empty map returns the DataSet
	 * unchanged. Example: for {1=true, 2=false}, a row survives only if assval1 equals 0L and
	 * assval2 is null.
	 */
	private DataSet filterEmpty(Map<Integer, Boolean> assEmptyMap, DataSet dataSet) {
		if (null != assEmptyMap && !assEmptyMap.isEmpty()) {
			dataSet =  dataSet.filter(new FilterFunction() {
				public boolean test(Row row) {
					for (Map.Entry<Integer, Boolean> assEmptyObj : assEmptyMap.entrySet()) {
						Integer index = assEmptyObj.getKey();
						String assFieldName = index == 0 ? "assval" : "assval" + index;
						if (assEmptyObj.getValue() && !Objects.equals(row.get(assFieldName), 0L)) {
							return false;
						}
						if (!assEmptyObj.getValue() && !Objects.isNull(row.get(assFieldName))) {
							return false;
						}
					}
					return true;
				}
			});
			return dataSet;
		}
		return dataSet;
	}
	/**
	 * Queries vouchers for the batch under the current shared limit, applies the empty-value
	 * filter and converts them with AuxVoucherConverter. It returns the rows together with the
	 * filtered DataSet's row meta, which createDataSet extends. The remaining limit is written
	 * back: with 100000 left and 30000 rows returned, the next batch receives 70000.
	 */
	private Tuple<List<SubsidiaryRow>, RowMeta> queryVoucher(ReportQueryParam reportQueryParam, BalanceGroupRow balanceGroupRow,Map<Integer, Boolean> assEmptyMap, AssistBalBatchQueryType batchType ){
		int limit = (int) reportQueryParam.getCustomParam().get("limit");
		DataSet voucherDataSet = SubsidiaryReportDatasetBuilder.queryVoucherByBatch(reportQueryParam, balanceGroupRow, limit, batchType);
		voucherDataSet = this.filterEmpty(assEmptyMap, voucherDataSet);
		List<SubsidiaryRow> voucherList = ReportBalanceUtil.convertDataSetToList(reportQueryParam, voucherDataSet, new AuxVoucherConverter());
		// 扣减本批次的凭证笔数，作为下个批次的limit
		reportQueryParam.getCustomParam().put("limit", limit - voucherList.size());
		return Tuple.create(voucherList, voucherDataSet.getRowMeta());
	}
	/**
	 * 针对默认样式配置字段
	 * @param columns
	 * @return
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		// Builds its own MulOrgQPRpt from the current filter, with the same table name and show
		// flags as init, instead of reading the custom parameters. The report-currency debit,
		// credit and end columns show only when isShowRpt is set, and the measure unit only when
		// isShowQty is set. The flattened list also reaches columns nested in groups.
		FilterInfo filterInfo = getQueryParam().getFilter();
		MulOrgQPRpt qpRpt = new MulOrgQPRpt(filterInfo, "t_rpt_aux_subledger");
		qpRpt.setShowAssist(true);
		qpRpt.setShowOrg(true);
		List<Tuple<String, String>> assTypenameList = ReportHelper.buildAssTypenameList(getQueryParam());
		List<AbstractReportColumn> reportColumn = new AuxSubLedgerHelper(qpRpt, assTypenameList).getReportColumn(columns);
		List<ReportColumn> list = getAllReportColumns(reportColumn);
		for (ReportColumn column : list) {
			String fieldKey = column.getFieldKey();
			switch (fieldKey) {
			case "debitrpt":
			case "creditrpt":
			case "endrpt":
				column.setHide(!qpRpt.isShowRpt());
				break;
			case "measureunit":
				column.setHide(!qpRpt.isShowQty());
				break;
			default:
				break;
			}
		}
		//凭证内码始终后台使用，必须存在。
		ReportColumn ventryColumn=new ReportColumn();
		ventryColumn.setHide(true);
		ventryColumn.setFieldKey("fentryid");
		ventryColumn.setFieldType("text");
		reportColumn.add(ventryColumn);

		//加入自定义的列
		reportColumn.addAll(ReportFieldSettingUtil.createCustomColumns("t_rpt_aux_subledger"));
		return reportColumn;
	}
	
	/**
	 * Flattens depth-first: a group's children are expanded recursively in place, and columns of
	 * any other type are dropped.
	 */
	private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns ){
		List<ReportColumn> list=new ArrayList<ReportColumn>();
		for(AbstractReportColumn column:columns) {
			if(column instanceof ReportColumn) {				
				list.add((ReportColumn)column);				
			}else if(column instanceof ReportColumnGroup) {
				ReportColumnGroup group=(ReportColumnGroup)column;
				list.addAll(getAllReportColumns(group.getChildren()));
			}
		}
		return list;
	}
}
