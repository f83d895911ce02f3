// Stand-in for the host platform: TreeModel, written from its callers.
package kd.bos.entity.report;

public class TreeModel {
}
