/*
 * Batch-import plugin that replaces the default locked-UI list with the two import-option radio
 * fields, so the user cannot change them to allow updates.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 锁定导入选项，不允许更新
 */
public class BanUpdateBatchImportPlugin extends BatchImportPlugin
{
    @Override
    public List<String> getDefaultLockUIs()
    {
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("radiofield1");
        lockUIs.add("radiofield2");
        return lockUIs;
    }
}
