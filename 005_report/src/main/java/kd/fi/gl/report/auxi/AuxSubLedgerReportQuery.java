/*
 * Extends the subledger report query with one column per assist dimension. After the parent
 * constructor, this constructor prepends typed assval fields to the row meta and installs an
 * assist-aware output index. It then sets one shared schema for period, year and begin-period
 * data, in that order.
 */
package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.subledger.SubLedgerReportQuery;

public class AuxSubLedgerReportQuery extends SubLedgerReportQuery {

    private List<String> assistValCols;

    private LinkedHashMap<String, Tuple2<String, Set<Object>>> assistMap;

    public AuxSubLedgerReportQuery(QueryParamRpt qpRpt, List<String> assistValCols, LinkedHashMap<String, Tuple2<String, Set<Object>>> assistMap) {
        super(qpRpt, null);
        this.assistValCols = assistValCols;
        this.assistMap = assistMap;
        initRowMeta();
        initOpIndex();
        initSchema();
    }

    private void initSchema() {
        super.setPeriodSchema(getSchema());
        super.setYearSchema(getSchema());
        super.setBeginPeriodSchema(getSchema());
    }

    private static final String[] grp = {"account", "currency", "period", "bookeddatestr", "rowtype"};

    private DataSchema getSchema() {
        // Groups by org, then the assval columns, then the fixed fields, and sums with the
        // parent's sumBy. For example, two assist columns give org, assval, assval1, account,
        // currency, period, bookeddatestr, rowtype.
        List<String> grpList = new ArrayList<>(10);
        grpList.add("org");
        grpList.addAll(assistValCols);
        grpList.addAll(Arrays.asList(grp));
        String[] groupBy = grpList.toArray(new String[0]);
        String[] sumBy = super.getSumBy();
        return super.getDataSchema(groupBy, sumBy);
    }

    private void initOpIndex() {
        AuxSubLedgerOutPutIndex opIndex = new AuxSubLedgerOutPutIndex(this, assistValCols);
        super.setOpIndex(opIndex);
    }

    private void initRowMeta() {
        // The LinkedHashSet keeps the assval fields ahead of the parent's row meta fields.
        Set<Field> list = new LinkedHashSet<>();
        this.addDefaultField(list);
        RowMeta rowMeta = super.getRowMeta();
        Field[] fields = rowMeta.getFields();
        list.addAll(Arrays.asList(fields));
        RowMeta newRowMeta = new RowMeta(list.toArray(new Field[0]));
        this.setRowMeta(newRowMeta);
    }


    private void addDefaultField(Set<Field> fieldList) {
        // Type i is paired with assistValCols entry i by position, so assistMap order must match
        // the assval column order. Only TYPE_BASE_LONG gives LongType; text and string-keyed types
        // give StringType.
        List<String> typeList = assistMap.values().stream()
                .map(x -> x.t1).collect(Collectors.toList());

        for (int i = 0; i < assistValCols.size(); i++) {
            String type = typeList.get(i);
            if (AuxSubLedgerQueryRptOld.TYPE_BASE_LONG.equals(type)) {
                fieldList.add(new Field(assistValCols.get(i), DataType.LongType));
            } else {
                fieldList.add(new Field(assistValCols.get(i), DataType.StringType));
            }
        }
    }
}
