/*
 * Streams export rows into one Excel workbook per export. The workbook and its column list are
 * created on the first batch from the chain context's "rowMeta" and "colIndexMap". The workbook,
 * current sheet and counters then persist through every batch and data set. Only the final data
 * set's fireFinished writes, uploads and disposes the workbook. process returns an empty list, so
 * nothing flows past this processor.
 */
package kd.fi.gl.report.export.processor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.report.ReportList;
import kd.fi.gl.cache.TempFileCache;
import kd.fi.gl.common.Tuple;

/**
 * Last processor of an export chain: writes the rows into an Excel workbook, one column per
 * visible report list column found in the row meta, a new sheet when the sheet row limit is
 * reached (or, when splitting by org, for each org). When the final data set finishes, the file
 * is saved as a temporary download and its url added to the context ("downloadUrl"), with the
 * rows written ("totalCount").
 */
public class ReportExcelTransformer extends AbstractBatchTransformer<Row, Object> {

    /**
     * Timeout passed to TempFileCache.saveAsUrl for the saved file's download url.
     */
    private static final int URL_TIMEOUT = 7200;

    private final ReportList reportList;
    private SXSSFWorkbook workbook;
    private Sheet sheet;
    /**
     * Org name the current sheet was opened for; compared per row when splitting by org.
     */
    private String sheetOrgName;
    /**
     * Rows used on the current sheet, header included; it is also the index of the next row to
     * create.
     */
    private int sheetRowCount;
    /**
     * Data rows written across all sheets and data sets, headers excluded; published as
     * "totalCount".
     */
    private int totalCount;
    /**
     * Pairs of field key (item1) and header caption (item2), fixed when the workbook is created.
     */
    private List<Tuple<String, String>> columns;

    public ReportExcelTransformer(ReportList reportList, int batchSize) {
        super(batchSize);
        this.reportList = reportList;
    }

    /**
     * The query filter is carried by the chain context; the file holds the rows only.
     */
    public ReportExcelTransformer(ReportList reportList, int batchSize, FilterInfo filterInfo) {
        this(reportList, batchSize);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Object> process(List<Row> dataEntry) {
        Map<String, Integer> colIndexMap = (Map<String, Integer>) getOwnedChain().getContextProp("colIndexMap");
        if (workbook == null) {
            // SXSSFWorkbook keeps only a window of 1000 rows in memory and flushes older rows to
            // temporary files, so large exports do not hold every row.
            workbook = new SXSSFWorkbook(1000);
            columns = buildColumns((RowMeta) getOwnedChain().getContextProp("rowMeta"), colIndexMap);
        }
        for (Row row : dataEntry) {
            String orgName = getExportOption().getOrgName();
            // A new sheet opens when none exists yet, when the row count passes the limit, or when
            // org splitting is on and the export option's org name changed. With a limit of 3, the
            // header sits at index 0, data rows go to 1 to 3, and the fourth data row opens a new
            // sheet, so each sheet holds limit data rows plus its header.
            if (sheet == null || sheetRowCount > getExportOption().getSheetRowLimit()
                    || (getExportOption().isSplitByOrg() && !Objects.equals(orgName, sheetOrgName))) {
                newSheet(orgName);
            }
            org.apache.poi.ss.usermodel.Row excelRow = sheet.createRow(sheetRowCount++);
            for (int i = 0; i < columns.size(); i++) {
                // colIndexMap turns each column's field key into its position in the framework
                // row.
                setCell(excelRow.createCell(i), row.get(colIndexMap.get(columns.get(i).item1)));
            }
            totalCount++;
        }
        return Collections.emptyList();
    }

    /**
     * The visible list columns (field key, caption) that the row meta holds; all row meta fields
     * when the list gives none.
     */
    private List<Tuple<String, String>> buildColumns(RowMeta rowMeta, Map<String, Integer> colIndexMap) {
        List<Tuple<String, String>> result = new ArrayList<>();
        // Column groups are walked recursively; hidden columns and keys absent from colIndexMap
        // are left out.
        if (reportList != null && reportList.getReportModel().getColumns() != null) {
            addColumns(reportList.getReportModel().getColumns(), colIndexMap, result);
        }
        // Without usable list columns, every row meta field is written, with its field name as the
        // caption.
        if (result.isEmpty()) {
            for (String name : rowMeta.getFieldNames()) {
                result.add(Tuple.create(name, name));
            }
        }
        return result;
    }

    private void addColumns(List<AbstractReportColumn> reportColumns, Map<String, Integer> colIndexMap, List<Tuple<String, String>> result) {
        for (AbstractReportColumn column : reportColumns) {
            if (column instanceof ReportColumnGroup) {
                addColumns(((ReportColumnGroup) column).getChildren(), colIndexMap, result);
            } else if (!column.isHide() && colIndexMap.containsKey(column.getFieldKey())) {
                result.add(Tuple.create(column.getFieldKey(), column.getCaption() == null ? column.getFieldKey() : column.getCaption().toString()));
            }
        }
    }

    private void newSheet(String orgName) {
        // Characters Excel forbids in sheet names (\ / ? * [ ] :) become underscores, and the
        // sheet number is appended so names stay unique; org "A/B" as third sheet gives "A_B_3".
        String name = (orgName == null ? "Sheet" : orgName.replaceAll("[\\\\/?*\\[\\]:]", "_")) + "_" + (workbook.getNumberOfSheets() + 1);
        sheet = workbook.createSheet(name);
        sheetOrgName = orgName;
        sheetRowCount = 0;
        // The header takes row 0, so data rows start at 1.
        org.apache.poi.ss.usermodel.Row head = sheet.createRow(sheetRowCount++);
        for (int i = 0; i < columns.size(); i++) {
            head.createCell(i).setCellValue(columns.get(i).item2);
        }
    }

    private static void setCell(Cell cell, Object value) {
        if (value instanceof BigDecimal) {
            // BigDecimal values become doubles so Excel stores them as numbers. Other Numbers,
            // such as Long ids, are written as text and keep all their digits.
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(value.toString());
        } else if (value instanceof Date) {
            // Dates are written as yyyy-MM-dd text; a null value leaves the cell blank.
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fireFinished() throws Exception {
        // Buffered batches are processed first, so their rows are in the workbook before it is
        // written.
        super.fireFinished();
        // For a non-final data set the workbook stays open, and the next data set appends to the
        // same file.
        if (workbook == null || !getOwnedChain().isFinalDataSetFlag()) {
            return;
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            String entity = getExportOption().getEntityID() == null ? "report" : getExportOption().getEntityID();
            String fileName = entity + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
            String url = new TempFileCache().saveAsUrl(fileName, out.toByteArray(), URL_TIMEOUT);
            // The url list is created and registered only when missing, so an existing list is
            // appended to instead of replaced.
            List<String> urls = (List<String>) getOwnedChain().getContextProp("downloadUrl");
            if (urls == null) {
                urls = new ArrayList<>(1);
                getOwnedChain().registerContext("downloadUrl", urls);
            }
            urls.add(url);
            getOwnedChain().registerContext("totalCount", totalCount);
        } catch (IOException e) {
            // An IOException while writing is rethrown as a business exception carrying its
            // message; the finally block still frees the workbook.
            throw new KDBizException(e.getMessage());
        } finally {
            // Dispose removes the streaming temporary files. Setting workbook and sheet to null
            // makes a later process call build a new workbook and column list.
            workbook.dispose();
            workbook.close();
            workbook = null;
            sheet = null;
        }
    }
}
