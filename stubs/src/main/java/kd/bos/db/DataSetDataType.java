// Stand-in for the host platform: DataSetDataType, written from its callers.
package kd.bos.db;

public class DataSetDataType {
}
