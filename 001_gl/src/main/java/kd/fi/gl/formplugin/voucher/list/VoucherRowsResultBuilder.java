/*
 * Collects query result rows one at a time into a RowsResult for a voucher list. Along the way it
 * adds a sequence column when the query names one, counts distinct bills and totals the query's
 * sum fields. Callers construct it from a QueryBuilder, call addRow for each row in query order,
 * then call build once. Counters, previous keys and the extended row meta live in fields across
 * addRow calls, so one instance serves one pass over one query.
 */
package kd.fi.gl.formplugin.voucher.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;

public class VoucherRowsResultBuilder {
	/**
	 * Prefix marking entry-level field names; used both to decide whether distinct summing applies
	 * and to exempt entry fields from it.
	 */
	private static final String ENTRIES = "entries.";
	// 查询参数
	private final QueryBuilder queryBuilder;
	private final boolean querySumFields;
	// 其他字段
	private final int pkSize;
	/**
	 * Running totals, index-aligned with fields; both follow the order of the query's sum fields.
	 */
	private final BigDecimal[] amounts;
	private final String[] fields;
	private final boolean isDistinctSum; //是否合计去重
	// 循环变量
	private int rowCount;
	private int billDataCount;
	private RowsResult rowsResult;
	private Object prePK = null;
	/**
	 * Value written into the sequence column; how it advances depends on the branch taken in
	 * addRow.
	 */
	private int seqIndex = 0;
	private Object billPrePk = null;
	/**
	 * Row meta of the incoming rows plus the sequence field, built from the first added row and
	 * reused for every later row, so all rows must share one layout.
	 */
	private RowMeta newRowMeta = null;
	/**
	 * Previous row passed to addRow; addRowSummaryResult reads it before addRow replaces it.
	 */
	private Row lastRow = null;//上一个创建的row，判断当前id与上一行id是否相同

	public VoucherRowsResultBuilder(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;

		querySumFields = true;

		pkSize = queryBuilder.getPkFields().size();
		
		List<ListField> sumFields = queryBuilder.getSumFields();
		int sumFieldsSize = sumFields.size();
		amounts = new BigDecimal[sumFieldsSize];
		fields = new String[sumFieldsSize];
		for (int i = 0; i < sumFieldsSize; i++) {
			amounts[i] = BigDecimal.ZERO;
			String fieldName = sumFields.get(i).getFieldName();
			fields[i] = fieldName;
		}
		isDistinctSum = isDistinctSum(queryBuilder);//是否合计去重
		rowCount = 0;
		billDataCount = 0;
		// Initial row capacity follows the query limit, or 10 when the limit is not positive; the
		// bill count given here is overwritten in build.
		rowsResult = new RowsResult(
				new ArrayList<Row>(queryBuilder.getLimit() <= 0 ? 10 : queryBuilder.getLimit()), billDataCount,
				new ArrayList<SummaryResult>(sumFieldsSize == 0 ? 1 : sumFieldsSize));
	}

	/**
	 * 是否合计去重
	 *  <br>1.查询的字段中包含‘entries.’分录字段
	 *  <br>2.合计字段包含‘entries.’分录字段
	 *
	 * @param queryBuilder
	 */
	private boolean isDistinctSum(QueryBuilder queryBuilder) {
		// True when any sum field is an entry field.
		boolean existHeadAmt = queryBuilder.getSumFields().stream().anyMatch(x -> x.getFieldName().startsWith(ENTRIES));
		// Select fields are split on commas only, so a name with a leading space does not count as
		// an entry field.
		boolean existEntry = Arrays.stream(queryBuilder.getSelectFields().split(",")).anyMatch(x -> x.startsWith(ENTRIES));
		return existHeadAmt && existEntry;
	}

	/**
	 * 每条记录之间的序列号是连续递增的
	 * 
	 * @param persistRow
	 *            分录行
	 * @return
	 */
	public VoucherRowsResultBuilder addRow(Row persistRow) {
		String sqFieldStr = queryBuilder.getSeqField();
		if (newRowMeta == null && StringUtils.isNotBlank(sqFieldStr)) {
			newRowMeta = rowMetaAddField(((AbstractRow) persistRow).getRowMeta(), sqFieldStr, DataType.IntegerType);
		}
		// Totals are taken before lastRow is updated below, so the duplicate check compares
		// against the previous row, not this one.
		if (!queryBuilder.getSumFields().isEmpty()) {
			addRowSummaryResult(persistRow);
		}
		lastRow = persistRow;

		// With more than one key field, a bill is counted when its primary key differs from the
		// previous row's, so keys A, A, B give 2; rows of one bill must arrive together. With one
		// key field every row counts as a bill.
		if (pkSize > 1) {
			String billPkStr = queryBuilder.getEntityType().getPrimaryKey().getName();
			Object billCurPK = persistRow.get(billPkStr);
			if (!billCurPK.equals(billPrePk)) {
				billDataCount++;
			}
			billPrePk = billCurPK;
		} else {
			billDataCount++;
		}
		

		Row seqRow = null;
		if (StringUtils.isEmpty(sqFieldStr)) {
			seqRow = persistRow;
		} else {
			// Merged rows restart numbering at 1 for each new primary key, so keys A, A, B get 1,
			// 2, 1; seqIndex starts at 0 and prePK at null, so the first row gets 1.
			if (pkSize > 1 && queryBuilder.isMergeRow()) {
				String pkStr = queryBuilder.getEntityType().getPrimaryKey().getName();
				Object curPK = persistRow.get(pkStr);
				if (prePK == null || curPK.equals(prePK)) {
					seqIndex++;
				} else {
					seqIndex = 1;
				}
				prePK = curPK;
				seqRow = rowAddField(persistRow, seqIndex, newRowMeta);
			} else {
				seqRow = rowAddField(persistRow, seqIndex, newRowMeta);
				seqIndex++;
			}
		}
		rowCount++;
		rowsResult.getDealRows().add(seqRow);
		return this;
	}

	/**
	 * Copies names and types in order and appends the new field last, which matches rowAddField
	 * appending its value last.
	 */
	private RowMeta rowMetaAddField(RowMeta rowMeta, String fieldName, DataType fieldType) {
		int count = rowMeta.getFieldCount();
		String[] fieldNames = new String[count + 1];
		DataType[] dataTypes = new DataType[count + 1];
		List<DataType> dsDataType = rowMeta.getTypes();
		for (int i = 0; i < count; i++) {
			fieldNames[i] = rowMeta.getFieldName(i);
			dataTypes[i] = dsDataType.get(i);
		}
		fieldNames[count] = fieldName;
		dataTypes[count] = fieldType;
		RowMeta modifyRowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
		return modifyRowMeta;
	}

	private void addRowSummaryResult(Row row) {
		if (!querySumFields) {
			return;
		}

		for (int i = 0; i < fields.length; i++) {
			//合计去重：非分录字段且上一行的id=当前id时，跳过不合计
			if(!isDistinctSum || fields[i].startsWith(ENTRIES) || lastRow == null || !row.getLong("id").equals(lastRow.getLong("id"))) {
				amounts[i] = amounts[i]
						.add(row.getBigDecimal(fields[i]) == null ? BigDecimal.ZERO : row.getBigDecimal(fields[i]));
			}

		}
	}

	private Row rowAddField(Row row, Object fieldValue, RowMeta newRowMeta) {

		Object[] rowValues = RowUtil.toArray(row);
		int len = rowValues.length;
		Object[] newValues = new Object[len + 1];
		System.arraycopy(rowValues, 0, newValues, 0, len);
		newValues[len] = fieldValue;
		row = RowFactory.createRow(newRowMeta, newValues);
		return row;
	}

	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Summaries are appended to the same list on each call, so call this once, after the last
	 * addRow.
	 */
	public RowsResult build() {
		rowsResult.setBillDataCount(billDataCount);
		rowsResult.getSummaryResults().addAll(getSummaryResult(queryBuilder, fields, amounts).values());
		return rowsResult;
	}

	/**
	 * Pairs each sum field with its total by case-insensitive name; the key is the list field key
	 * with dots replaced by underscores, and a later field with the same key replaces an earlier
	 * one. The HashMap gives no fixed order to the returned summaries.
	 */
	private Map<String, SummaryResult> getSummaryResult(QueryBuilder qb, String[] fields, BigDecimal[] amounts) {
		Map<String, SummaryResult> sumResultsMap = new HashMap<String, SummaryResult>();
		for (ListField sumField : qb.getSumFields()) {
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].equalsIgnoreCase(sumField.getFieldName())) {
					SummaryResult summaryResult = new SummaryResult(
							sumField.getListFieldKey().replace('.', '_'), amounts[i], sumField.getSummary());
					sumResultsMap.put(sumField.getListFieldKey().replace('.', '_'), summaryResult);
					break;
				}
			}
		}
		return sumResultsMap;
	}
}
