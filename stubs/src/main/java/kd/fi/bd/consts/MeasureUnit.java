// Stand-in for the host platform (its other module, fi.bd): MeasureUnit, written from its callers.
package kd.fi.bd.consts;

public class MeasureUnit {
}
