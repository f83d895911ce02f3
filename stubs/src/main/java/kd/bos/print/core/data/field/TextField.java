// Stand-in for the host platform: TextField, written from its callers.
package kd.bos.print.core.data.field;

public class TextField {
}
