// Stand-in for the host platform: MessageBoxResult, written from its callers.
package kd.bos.form;

public enum MessageBoxResult { None, OK, Cancel, Yes, No }
