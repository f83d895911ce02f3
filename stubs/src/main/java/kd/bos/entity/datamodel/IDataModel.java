// Stand-in for the host platform: IDataModel, written from its callers.
package kd.bos.entity.datamodel;

public class IDataModel {
}
