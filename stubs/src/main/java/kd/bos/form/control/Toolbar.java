// Stand-in for the host platform: Toolbar, written from its callers.
package kd.bos.form.control;

public class Toolbar extends Control {
}
