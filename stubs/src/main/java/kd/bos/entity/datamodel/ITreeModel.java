// Stand-in for the host platform: ITreeModel, written from its callers.
package kd.bos.entity.datamodel;

public class ITreeModel {
}
