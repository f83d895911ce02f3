/*
 * Shared number and enable property keys, built from the field name alone, which
 * AssistantDataDetailConstant and AsstactTypeConstant inherit.
 */
package kd.fi.gl.constant.basedata;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public abstract class BaseDataConstant extends Constant {

    public static final PropertyKey Entity_Number = new PropertyKey("number");

    public static final PropertyKey Entity_Enable = new PropertyKey("enable");
}
