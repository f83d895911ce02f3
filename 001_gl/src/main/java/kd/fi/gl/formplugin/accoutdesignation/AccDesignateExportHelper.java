/*
 * Exports the debit and credit entry grids of a form view into one Excel sheet and then starts a
 * download of it. exportEntry reads both entry collections from the view's model and builds column
 * captions for two chosen fields per side with prepareCaptions. It then walks row indexes up to
 * the longer grid, turns each side's row into cell values with createRowData, and hands the
 * combined row to MainDesignateListExporter. Captions and values are both taken by iterating the
 * entry type's fields in the same order with the same filter, which keeps each value under its
 * caption.
 */
package kd.fi.gl.formplugin.accoutdesignation;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.IFormView;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.url.UrlService;

public class AccDesignateExportHelper {

    private IFormView view;

    public AccDesignateExportHelper(IFormView view) {
        this.view = view;
    }

    private IFormView getView() {
        return this.view;
    }

    private IDataModel getModel() {
        return this.view.getModel();
    }

    /**
     * 导出
     */
    public OperationResult exportEntry() {

        IDataModel model = this.getModel();

        int dEntryRowCount = getModel().getEntryRowCount(AccDesignateConstant.ENTRY_D);
        int cEentryRowCount = getModel().getEntryRowCount(AccDesignateConstant.ENTRY_C);

        // When both grids are empty, a two-second tip is shown and nothing is written. The method
        // returns null on this path and also after a download.
        if (dEntryRowCount == 0 && cEentryRowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要引出的数据。",
                    "AccDesignateExportHelper_0", "fi-gl-formplugin", new Object[0]), 2000);
            return null;
        }

        DynamicObjectCollection dynDColl = model.getEntryEntity(AccDesignateConstant.ENTRY_D);
        DynamicObjectCollection dynCColl = model.getEntryEntity(AccDesignateConstant.ENTRY_C);

        EntityType entryDType = (EntityType) dynDColl.getDynamicObjectType();
        EntityType entryCType = (EntityType) dynCColl.getDynamicObjectType();

        // Only these two fields per side are exported, in the order the entry type lists them. The
        // exporter's header merges exactly two columns per side, so adding a field here also needs
        // the header layout changed.
        List<String> columnNamesD = new ArrayList<String>(2);
        columnNamesD.add("debitaccount");
        columnNamesD.add("debitamount");

        List<String> columnNamesC = new ArrayList<String>(2);
        columnNamesC.add("creditaccount");
        columnNamesC.add("creditamount");

        List<KeyValue> captionsD = this.prepareCaptions(entryDType, columnNamesD);
        List<KeyValue> captionsC = this.prepareCaptions(entryCType, columnNamesC);

        MainDesignateListExporter exporter = new MainDesignateListExporter(
                AccDesignateConstant.ENTRY_D, AccDesignateConstant.ENTRY_C, captionsD, captionsC);

        // Rows 0 and 1 of the sheet hold the side titles and the column captions, so data starts
        // at row 2.
        int rowNum = 2;
        List<Object> rowdata = new ArrayList<>();
        // The loop runs to the longer grid. For example, 5 debit rows and 3 credit rows give 5
        // lines, and the last two of them have empty credit cells.
        int rowCount = dEntryRowCount > cEentryRowCount ? dEntryRowCount : cEentryRowCount;

        for (int j = 0; j < rowCount; j++) {
            if (dEntryRowCount > j) { // 如果借方实体行数还有,对借方实体数据组装
                DynamicObject rowD = (DynamicObject) dynDColl.get(j);
                createRowData(columnNamesD, model, entryDType, rowdata, rowD);
            } else {
                rowdata.add(null);
                rowdata.add(null);
            }
            if (cEentryRowCount > j) { // 如果贷方实体行数还有,对贷方实体数据组装
                DynamicObject rowC = (DynamicObject) dynCColl.get(j);
                createRowData(columnNamesC, model, entryCType, rowdata, rowC);
            } else {
                rowdata.add(null);
                rowdata.add(null);
            }
            exporter.writeLine(rowdata, rowNum++, 0);
            // The same list is reused for every line, so it must be cleared after each write.
            rowdata.clear();
        }

        // The file name is the localized title followed by the zero-padded month and day. For
        // example, 5 March gives the suffix 0305.
        LocalDate now = LocalDate.now();
        String url = exporter.flush(model.getDataEntityType(),
                String.format("%1$s%2$s",
                        ResManager.loadKDString("T型账户指定分录数据_",
                                "AccDesignateExportHelper_1", "fi-gl-formplugin", new Object[0]),
                        String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())));
        // The path returned by flush is turned into a full attachment URL and handed to the view
        // for download.
        this.getView().download(UrlService.getAttachmentFullUrl(url));

        return null;
    }

    /**
     * 创建行的data
     */
    private void createRowData(List<String> columnNames, IDataModel model, EntityType entryType,
            List<Object> rowdata, DynamicObject row) {
        // Appends one value per kept field to rowdata, in field order. Child entry properties and
        // fields not in columnNames are skipped, mirroring prepareCaptions, and blank values are
        // appended unchanged.
        for (IDataEntityProperty prop : entryType.getFields().values()) {
            if (prop instanceof EntryProp || (!columnNames.contains(prop.getName()))) {
                // 过滤不要的字段
                continue;
            }
            Object val = row.get(prop);
            if (!StringUtils.isBlank(val)) {
                // Flex values become the non-blank aliases of their display items joined by "; ".
                // For example, two items aliased A and B give "A; B".
                if (prop instanceof FlexProp) { // 核算项目,特殊处理~
                    List<Map<String, Object>> flexValues = (List<Map<String, Object>>) FlexValueFormatUtils
                            .getListDisplayValue(row, (FlexProp) prop,
                                    ((FlexProp) prop).getBasePropertyKey());
                    List<String> displayValues = new ArrayList<>();
                    for (Map<String, Object> item : flexValues) {
                        String alias = (String) item.get("alias");
                        if (StringUtils.isNotBlank(alias)) {
                            displayValues.add(alias);
                        }
                    }
                    val = String.join("; ", displayValues);
                } else if (prop instanceof DecimalProp) {
                    // 金额为零，可能需要隐藏
                    if (!((DecimalProp) prop).isZeroShow()
                            && BigDecimal.ZERO.compareTo(
                                    new BigDecimal(val.toString().replace(",", ""))) == 0) {
                        val = null;
                    } else if (prop instanceof AmountProp) { // 金额字段
                        // An amount may arrive as an array of at least two elements, and only its
                        // first element is used.
                        if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
                            val = ((Object[]) val)[0];
                        }
                        // 创建货币精度实例
                        DynamicObject currency =
                                (DynamicObject) model.getValue("currency");
                        NumberPrecision number =
                                new NumberPrecision(currency.getInt("amtprecision"),
                                        currency.getString("sign"), false, new BigDecimal(val.toString()));
                        val = number;
                    } else { // 其他decimal字段
                        NumberPrecision number =
                                new NumberPrecision(((DecimalProp) prop).getScale(), null, false,
                                        new BigDecimal(val.toString()));
                        val = number.toString();
                    }
                }
            }
            rowdata.add(val);
        }
    }

    /**
     * Builds one caption per kept field, in the same order as createRowData. Amount fields carry
     * extend data {2, 100, "right"}, which the writer reads as numeric kind, width and alignment.
     * Other fields nest their title inside a second KeyValue and have no extend, which is how the
     * writer tells the two shapes apart.
     */
    private List<KeyValue> prepareCaptions(EntityType entryType, List<String> columnNames) {
        List<KeyValue> captions = new ArrayList<>(columnNames.size());
        for (IDataEntityProperty prop : entryType.getFields().values()) {
            if (prop instanceof EntryProp || (!columnNames.contains(prop.getName()))) {
                continue;
            }
            if (prop instanceof AmountProp) {
                captions.add(new KeyValue(prop.getName(), prop.getDisplayName().toString(),
                        new Object[] {2, 100, "right"}));
            } else {
                captions.add(new KeyValue(prop.getName(),
                        new KeyValue(prop.getDisplayName().toString(), new ArrayList<>())));
            }
        }
        return captions;
    }

}
