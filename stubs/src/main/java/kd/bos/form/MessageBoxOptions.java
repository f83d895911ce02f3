// Stand-in for the host platform: MessageBoxOptions, written from its callers.
package kd.bos.form;

public enum MessageBoxOptions { None, OK, OKCancel, YesNo, YesNoCancel, Toast }
