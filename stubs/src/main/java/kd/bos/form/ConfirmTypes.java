// Stand-in for the host platform: ConfirmTypes, written from its callers.
package kd.bos.form;

public enum ConfirmTypes { Default, Wait, Save, Delete }
