// Stand-in for the host platform: SplitDirection, written from its callers.
package kd.bos.form.control;

public enum SplitDirection { up, down, left, right }
