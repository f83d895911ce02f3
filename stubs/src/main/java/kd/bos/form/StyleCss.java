// Stand-in for the host platform: StyleCss, written from its callers.
package kd.bos.form;

public class StyleCss {
}
