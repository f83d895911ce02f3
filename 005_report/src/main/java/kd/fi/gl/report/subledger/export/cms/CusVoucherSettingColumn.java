package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.export.ReportExporter;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * The voucher fields the user added to the sub-ledger in the report field settings
 * (gl_rpt_subledger). They are read from the voucher by their field mark and filled on voucher rows
 * only; they are not dimensions.
 */
public class CusVoucherSettingColumn extends SubLedgerColumnManager {

	/**
	 * Set by enable(): field key to its column, for the configured fields that exist on the voucher
	 * and do not clash with a standard column.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<>(8);
	private final Map<String, String> fieldMarks = new LinkedHashMap<>(8);

	@Override
	public List<Field> getFields() {
		return new LinkedList<>(fields.values());
	}

	@Override
	public void addDimensionFields(List<String> theirs) {
	}

	@Override
	public Set<String> getVoucherSelectors() {
		Set<String> res = super.getVoucherSelectors();
		fieldMarks.forEach((field, mark) -> res.add(mark + " " + field));
		return res;
	}

	@Override
	protected void fillVoucherRow(Row sourceRow, SubLedgerRow row) {
		super.fillVoucherRow(sourceRow, row);
		RowMeta meta = row.getRowMeta();
		fields.forEach((key, field) -> {
			Object value = sourceRow.get(key);
			if (value == null) {
				return;
			}
			DataType type = field.getDataType();
			if (type == DataType.StringType) {
				value = value.toString();
			} else if (type == DataType.BigDecimalType && !(value instanceof BigDecimal)) {
				value = new BigDecimal(value.toString());
			} else if (type == DataType.DateType && !(value instanceof Date)) {
				return;
			}
			row.setValue(meta.getFieldIndex(key), value);
		});
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		fields.clear();
		fieldMarks.clear();
		List<ReportFieldSettingVo> vos = context.getCusFieldSettingVos();
		Set<String> standard = Stream.of(new BaseColumnManager().getFields(), new ForeignCurrencyColumn().getFields(),
						new MeasureUnitColumnManager().getFields(), new ReportCurrencyColumn().getFields(),
						new OpColumnManager().getFields())
				.flatMap(List::stream).map(Field::getName).collect(Collectors.toSet());
		standard.add("rowtype");
		Map<String, String> marks = vos.stream().filter(vo -> vo.getField() != null && vo.getFieldMark() != null)
				.collect(Collectors.toMap(ReportFieldSettingVo::getField, ReportFieldSettingVo::getFieldMark, (a, b) -> a));
		for (Field field : ReportExporter.getCusVoucherFields(vos)) {
			if (!standard.contains(field.getName()) && !fields.containsKey(field.getName())) {
				fields.put(field.getName(), field);
				fieldMarks.put(field.getName(), marks.get(field.getName()));
			}
		}
		return !fields.isEmpty();
	}
}
