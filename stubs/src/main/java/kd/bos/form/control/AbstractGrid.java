// Stand-in for the host platform: AbstractGrid, written from its callers.
package kd.bos.form.control;

public class AbstractGrid {
}
