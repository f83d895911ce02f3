/*
 * Writes an entry collection to an .xls workbook with Apache POI and returns a temporary download
 * URL. export writes one merged header row per headInfos entry via createTitleCell. It then writes
 * a caption row, where createSingleCell also records each column's field and value type in
 * typeList, followed by one data row per entity. Each data cell is written according to the
 * recorded type. writeFile stores the bytes in the temp file cache for 7200 seconds, and export
 * registers the file id with the form, app and permission item in the distributed cache for the
 * same time. Every cell shares one centered style.
 */
package kd.fi.gl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.fi.gl.exception.BOSException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 表单分录引出 Excel：表头信息行（跨全部列）、列标题行（字段显示名）和数据行；
 * 金额列写数值（按本位币精度），基础资料列写名称，其它写文本。
 */
public class FormExportUtil {
    private static final String NUMBER = "number";
    private static final String TYPE = "type";

    /**
     * 引出一个分录
     *
     * @return 文件下载地址
     */
    public String export(List<String> headInfos, DynamicObjectCollection rows, List<String> fieldList, IFormView view,
            DynamicObject currency, String permissionItemId) {
        // Amounts are rounded to the currency's amtprecision, or to 2 places without a currency.
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("sheet1");
        HSSFCellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        // Header rows span fieldList.size() columns; the returned index is where the caption row
        // starts.
        int rowIndex = createTitleCell(sheet, headInfos, fieldList.size(), style, 0);
        List<Map<String, String>> typeList = new ArrayList<>();
        // Captions and column types come from the first row's properties. With no rows, typeList
        // stays empty and only header rows are written.
        if (!rows.isEmpty()) {
            HSSFRow head = sheet.createRow(rowIndex++);
            DataEntityPropertyCollection props = rows.get(0).getDynamicObjectType().getProperties();
            for (int i = 0; i < fieldList.size(); i++) {
                createSingleCell(typeList, style, head, props, i, fieldList.get(i));
            }
        }
        for (DynamicObject data : rows) {
            HSSFRow row = sheet.createRow(rowIndex++);
            // Columns follow typeList, so data cells line up with the caption row.
            for (int i = 0; i < typeList.size(); i++) {
                String number = typeList.get(i).get(NUMBER);
                HSSFCell cell = row.createCell(i);
                cell.setCellStyle(style);
                switch (typeList.get(i).get(TYPE)) {
                    case "AmountProp":
                        BigDecimal amount = data.getBigDecimal(number);
                        // Example: scale 2 turns 12.345 into 12.35 with HALF_UP, and a null amount
                        // becomes 0.00. The cell stores the result as a double.
                        cell.setCellValue((amount == null ? BigDecimal.ZERO : amount).setScale(scale, RoundingMode.HALF_UP).doubleValue());
                        break;
                    case "BasedataProp":
                        DynamicObject base = data.getDynamicObject(number);
                        cell.setCellValue(base == null ? "" : base.getString("name"));
                        break;
                    default:
                        // Any other type writes the string form, or "" when the value is null.
                        cell.setCellValue(data.get(number) == null ? "" : data.getString(number));
                }
            }
        }
        FormShowParameter showParameter = view.getFormShowParameter();
        try {
            String url = writeFile(wb, showParameter.getCaption());
            Map<String, Object> refEntity = new HashMap<>(4);
            refEntity.put("entityNum", showParameter.getFormId());
            refEntity.put("appId", showParameter.getServiceAppId());
            refEntity.put("permissionItemId", permissionItemId);
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
                    .put("ReportTempFileCheckId:" + url.split("id=")[1], SerializationUtils.toJsonString(refEntity), 7200);
            return url;
        } catch (IOException e) {
            // The IOException is wrapped as an unchecked BOSException.
            throw new BOSException(e);
        }
    }

    /**
     * 表头信息：每条一行，合并全部列
     *
     * @return 下一行的行号
     */
    public static int createTitleCell(HSSFSheet sheet, List<String> headInfos, int colCount, HSSFCellStyle style, int rowIndex) {
        for (String info : headInfos) {
            HSSFCell cell = sheet.createRow(rowIndex).createCell(0);
            cell.setCellValue(info);
            cell.setCellStyle(style);
            // With one column or fewer, no merged region is added.
            if (colCount > 1) {
                sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, colCount - 1));
            }
            rowIndex++;
        }
        return rowIndex;
    }

    /**
     * 列标题：字段显示名；并登记该列的字段和取值类型（AmountProp、BasedataProp、FieldProp）
     */
    public static void createSingleCell(List<Map<String, String>> typeList, HSSFCellStyle style, HSSFRow row,
            DataEntityPropertyCollection properties, int colIndex, String number) {
        IDataEntityProperty property = properties.get(number);
        HSSFCell cell = row.createCell(colIndex);
        // The caption falls back to the field key when the property is unknown or has no display
        // name.
        cell.setCellValue(property == null || property.getDisplayName() == null ? number : property.getDisplayName().getLocaleValue());
        cell.setCellStyle(style);
        // Decimal fields are also written as rounded numbers. Unknown properties fall back to
        // FieldProp, written as text.
        String type = property instanceof AmountProp || property instanceof DecimalProp ? "AmountProp"
                : property instanceof BasedataProp ? "BasedataProp" : "FieldProp";
        Map<String, String> map = new HashMap<>(2);
        map.put(NUMBER, number);
        map.put(TYPE, type);
        typeList.add(map);
    }

    /**
     * @return 临时文件的下载地址
     */
    public String writeFile(HSSFWorkbook wb, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            // ".xls" is appended to the name, and the file expires after 7200 seconds.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xls", out.toByteArray(), 7200);
        }
    }

    public void openUrl(String url, IFormView view) {
        view.download(url);
    }
}
