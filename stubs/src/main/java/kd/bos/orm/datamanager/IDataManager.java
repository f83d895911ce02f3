// Stand-in for the host platform: IDataManager, written from its callers.
package kd.bos.orm.datamanager;

public class IDataManager {
}
