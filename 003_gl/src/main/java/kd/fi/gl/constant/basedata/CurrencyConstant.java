/*
 * Gives PropertyKey constants for the amount and price precision fields of the bd_currency entity,
 * which getEntityKey returns as its entity name.
 */
package kd.fi.gl.constant.basedata;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 基础常量，币别
 **/
public class CurrencyConstant extends Constant {

    public static final String Entity = "bd_currency";

    public static final PropertyKey Entity_AMT_Scale = new PropertyKey(Entity, "amtprecision");

    public static final PropertyKey Entity_Price_Scale = new PropertyKey(Entity, "priceprecision");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
