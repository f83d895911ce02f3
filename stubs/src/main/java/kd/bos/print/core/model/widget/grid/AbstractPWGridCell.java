// Stand-in for the host platform: AbstractPWGridCell, written from its callers.
package kd.bos.print.core.model.widget.grid;

public class AbstractPWGridCell {
}
