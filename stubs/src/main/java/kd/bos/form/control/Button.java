// Stand-in for the host platform: Button, written from its callers.
package kd.bos.form.control;

public class Button extends Control {
}
