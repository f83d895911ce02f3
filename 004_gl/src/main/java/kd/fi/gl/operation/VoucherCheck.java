/*
 * Adds no members of its own; all its behaviour comes from Persistence.
 */
package kd.fi.gl.operation;

public class VoucherCheck extends Persistence {
}
