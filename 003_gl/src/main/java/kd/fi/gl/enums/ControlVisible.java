/*
 * Pairs show and hide with the numeric values 11 and 0.
 */
package kd.fi.gl.enums;

public enum ControlVisible {
	show(11),
	hide(0);
	public final int value;

	ControlVisible(int value) {
		this.value = value;
	}
}
