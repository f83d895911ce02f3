// Stand-in for the host platform: ShowType, written from its callers.
package kd.bos.form;

public enum ShowType { MainNewTabPage, Modal, NonModal, InContainer, InCurrentForm, Floating, NewWindow }
