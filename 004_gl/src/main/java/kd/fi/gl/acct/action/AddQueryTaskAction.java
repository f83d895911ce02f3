/*
 * Declares an empty class with no fields or methods.
 */
package kd.fi.gl.acct.action;

public class AddQueryTaskAction {
}
