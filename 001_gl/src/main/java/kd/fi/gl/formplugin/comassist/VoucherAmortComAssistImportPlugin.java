/*
 * Sets the voucher amortization common-dimension import to default to the "new" import type and
 * locks two radio fields and the key fields.
 */
package kd.fi.gl.formplugin.comassist;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证摊销公共维度引入插件
 *
 */
public class VoucherAmortComAssistImportPlugin extends ComAssistImportPlugin {
    @Override
    public List<String> getDefaultLockUIs() {
        List<String> records = new ArrayList<>(2);
        records.add("radiofield1");
        records.add("radiofield2");
        records.add("keyfields");
        return records;
    }

    @Override
    public String getDefaultImportType() {
        return "new";
    }
}
