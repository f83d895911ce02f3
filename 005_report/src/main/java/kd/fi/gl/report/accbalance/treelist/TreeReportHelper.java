/*
 * Reads each org's parent from the sum-up view, copies every input row into a wider array with its
 * parent org and account number, and groups the arrays by account and, with all currencies, by
 * currency, in first-seen order. Each RowWrapGroup then rebuilds its rows, which are emitted group
 * by group under a row meta with five tree columns added. getRowidExpr and printDataSet are
 * separate helpers for row ids and logging.
 */
package kd.fi.gl.report.accbalance.treelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.BiTreeNode;
import kd.fi.gl.vo.OrgVO;

/**
 * Shows the account balance rows as an org tree following the report's sum-up view: the rows of
 * each account (and currency, with all currencies) form a RowWrapGroup that is rebuilt into org
 * sum and detail rows with rowid, pid and isgroupnode.
 */
public class TreeReportHelper {

    /**
     * Candidate id fields in the order they appear in a row id; only those present in the data set
     * are used.
     */
    private static final String[] KEY_FIELDS = {"account", "currency", "currencyid", "org", "orgid", "assgrp", "measureunit", "period"};

    public static DataSet rebuildDataBySumUpView(DataSet ds, MulOrgQPRpt qpRpt) {
        Map<Long, Long> orgParent = new HashMap<>();
        BiTreeNode<Long, OrgVO> sumUpView = qpRpt.getSumUpView();
        // Root orgs map to null, so their rows get no parent org.
        sumUpView.preTravel(x -> orgParent.put(x.getId(), x.getParent() == null ? null : x.getParent().getId()));
        RowMeta rowMeta = ds.getRowMeta();
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        fields.add(new Field("porgid", DataType.LongType));
        fields.add(new Field("accountnumber", DataType.StringType));
        // The row meta ColIndex resolves against: the input fields plus porgid and accountnumber,
        // but not the five tree columns added later.
        RowMeta keyMeta = new RowMeta(fields.toArray(new Field[0]));
        ColIndex colIndex = ColIndex.instance(keyMeta);
        int cols = rowMeta.getFieldCount();
        int accIndex = rowMeta.getFieldIndex("account", false);
        int numberIndex = rowMeta.getFieldIndex("number", false);
        Map<String, RowWrapGroup> groups = new LinkedHashMap<>();
        for (Row row : ds) {
            // Five spare slots hold orgname, forgname, rowid, pid and isgroupnode, so each array
            // already fits the final row meta.
            Object[] data = new Object[keyMeta.getFieldCount() + 5];
            for (int i = 0; i < cols; i++) {
                data[i] = row.get(i);
            }
            Object org = colIndex.getOrgId() < 0 ? null : data[colIndex.getOrgId()];
            // porgid is null when the data set has no org column, the row's org is empty or the
            // org is not in the sum-up view.
            data[cols] = org == null ? null : orgParent.get(Long.valueOf(org.toString()));
            data[cols + 1] = numberIndex < 0 ? null : data[numberIndex];
            // A row with a number column but no number counts as having no account, so all such
            // rows share one group with id Long.MAX_VALUE.
            Object acc = accIndex < 0 || numberIndex >= 0 && data[numberIndex] == null ? null : data[accIndex];
            Object cur = colIndex.getCurrencyId() < 0 ? null : data[colIndex.getCurrencyId()];
            long accId = acc == null ? Long.MAX_VALUE : Long.parseLong(acc.toString());
            // Without all currencies curId is 0, so every currency of an account falls into one
            // group: account 1001 gives the key 1001_0, while with all currencies and currency 1
            // it gives 1001_1.
            long curId = qpRpt.isAllCurrency() && cur != null ? Long.parseLong(cur.toString()) : 0L;
            // groups.size() is read before the new group is added, so groups are numbered 0, 1, 2
            // in first-seen order.
            groups.computeIfAbsent(accId + "_" + curId, k -> new RowWrapGroup(groups.size(), accId, curId, qpRpt.isAllCurrency())).addRow(data, colIndex);
        }
        List<Object[]> rows = new ArrayList<>();
        for (RowWrapGroup group : groups.values()) {
            // Each group rebuilds before its rows are read, and the groups are emitted in
            // first-seen order.
            group.rebuildRow(qpRpt, colIndex);
            group.getRows().forEach(r -> rows.add(r.getData()));
        }
        fields.add(new Field("orgname", DataType.StringType));
        fields.add(new Field("forgname", DataType.StringType));
        fields.add(new Field("rowid", DataType.StringType));
        fields.add(new Field("pid", DataType.StringType));
        fields.add(new Field("isgroupnode", DataType.BooleanType));
        // The five tree fields are appended after the rows are built, matching the spare slots in
        // each array.
        return Algo.create(TreeReportHelper.class.getName()).createDataSet(rows.iterator(), new RowMeta(fields.toArray(new Field[0])));
    }

    /** An expression giving each row an id from its key fields, e.g. concat('', account, '_', org). */
    public static String getRowidExpr(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        // With fields account, org and comassist1, the expression is
        // concat('','_',account,'_',org,'_',comassist1); with no key fields it is concat('').
        List<String> keys = Arrays.stream(KEY_FIELDS).filter(f -> rowMeta.getFieldIndex(f, false) != -1).collect(Collectors.toList());
        Arrays.stream(rowMeta.getFieldNames()).filter(f -> f.startsWith("comassist")).forEach(keys::add);
        return "concat(''" + keys.stream().map(k -> ",'_'," + k).collect(Collectors.joining()) + ")";
    }

    /** The rows as text lines, the field names first, for logging. */
    public static List<String> printDataSet(DataSet ds) {
        List<String> lines = new ArrayList<>();
        RowMeta rowMeta = ds.getRowMeta();
        lines.add(String.join(",", rowMeta.getFieldNames()));
        for (Row row : ds) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                // Values are appended as text, so null prints as null and commas inside values are
                // not escaped.
                line.append(i == 0 ? "" : ",").append(row.get(i));
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
