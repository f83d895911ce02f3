package kd.fi.gl.formplugin.importexport.builder;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 引入时重建一列基础资料的id
 */
public interface IImportBuilder {

    /**
     * @param buildOn 列（字段）标识
     * @return 该列在本行对应的基础资料id，找不到时为 null
     */
    Object build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e, String buildOn);
}
