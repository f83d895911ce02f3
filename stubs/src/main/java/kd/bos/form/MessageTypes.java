// Stand-in for the host platform: MessageTypes, written from its callers.
package kd.bos.form;

public enum MessageTypes { Default, Commit, Save, Delete }
