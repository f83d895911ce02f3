/*
 * Defines the currency field of the entry under gl_assgrpdefval as a PropertyKey; the entity name
 * is private and reachable only through getEntityKey.
 */
package kd.fi.gl.constant.voucher;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class AssgrpDefaultValConstant extends Constant {

	private static final String Entity = "gl_assgrpdefval";

	public static final PropertyKey Entry_Currency= new PropertyKey(Entity,Entity_Entry,"currency");

	@Override
	public String getEntityKey() {
		return Entity;
	}
}
