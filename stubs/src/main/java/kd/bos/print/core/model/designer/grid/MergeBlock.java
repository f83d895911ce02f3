// Stand-in for the host platform: MergeBlock, written from its callers.
package kd.bos.print.core.model.designer.grid;

public class MergeBlock {
}
