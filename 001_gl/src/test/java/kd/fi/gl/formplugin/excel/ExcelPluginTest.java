/*
 * Calls ExcelPlugin.doCustomService with a method name and a parameter map, then unwraps the
 * ApiResponseModel it returns. getImportEntity receives the column names and titles of a voucher
 * sheet and yields an ImportExcelModel. getFlexProperties, called with an empty map, fails and
 * reports its error as a string.
 */
package kd.fi.gl.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Job 10: the Excel client's web API maps an import sheet's columns onto the voucher and its entries. */
class ExcelPluginTest {
    @Test
    void importEntityMapsColumns() {
        DataStore.reset();
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        v.set("billno", "1");
        v.getDynamicObjectCollection("entries").addNew().set("debitlocal", BigDecimal.ONE);
        Map<String, String> names = new HashMap<>();
        // Column keys are positions written as strings. A dotted name such as entries.debitlocal
        // places the column under that entry's model, while a bare name places it on the header.
        names.put("0", "billno");
        names.put("1", "entries.debitlocal");
        Map<String, String> titles = new HashMap<>();
        titles.put("0", "凭证号");
        titles.put("1", "借方");
        Map<String, Object> param = new HashMap<>();
        param.put("billKey", "gl_voucher");
        param.put("nameRow", names);
        param.put("titleRow", titles);
        Map<String, Object> call = new HashMap<>();
        call.put(ExcelConstant.METHOD_NAME, "getImportEntity");
        call.put(ExcelConstant.PARAM, param);
        ApiResponseModel r = (ApiResponseModel) new ExcelPlugin().doCustomService(call).getData();
        assertTrue(r.isSuccess(), String.valueOf(r.getBackData()));
        ImportExcelModel m = (ImportExcelModel) r.getBackData();
        assertEquals("[billno]", m.getCols().keySet().toString());
        // The entry column's key is stored without the entries prefix.
        assertEquals("[debitlocal]", m.getEntries().get("entries").getCols().keySet().toString());

        call.put(ExcelConstant.METHOD_NAME, "getFlexProperties");
        // An empty parameter map makes getFlexProperties fail, and the failure comes back in
        // backData rather than as a thrown exception.
        call.put(ExcelConstant.PARAM, new HashMap<>());
        r = (ApiResponseModel) new ExcelPlugin().doCustomService(call).getData();
        assertFalse(r.isSuccess());
        assertTrue(((String) r.getBackData()).startsWith("errorMessage:java.lang.NullPointerException"));  // the root cause, not the reflection wrapper
    }
}
