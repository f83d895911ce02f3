/*
 * Declares a Persistence subclass that adds no members of its own.
 */
package kd.fi.gl.operation;

public class VoucherUnCheck extends Persistence {
}
