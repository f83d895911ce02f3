// Stand-in for the host platform: IDataManager, written from its callers.
package kd.bos.orm.datamanager;

/** Saves objects of one type. */
public interface IDataManager {
    Object save(Object dataEntities);

    /** Marks the objects' current state as saved (clears their change flags). */
    void commitSnapData(Object[] dataEntities);
}
