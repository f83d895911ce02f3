/*
 * Exposes the quantity precision field of the bd_measureunits entity as a PropertyKey and returns
 * that entity name from getEntityKey.
 */
package kd.fi.gl.constant.basedata;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 基础常量，计量单位
 **/
public class MeasureUnitConstant extends Constant {

    public static final String Entity = "bd_measureunits";

    /**
     * Quantity scale is stored in the field named precision.
     */
    public static final PropertyKey Entity_QTY_Scale = new PropertyKey(Entity, "precision");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
