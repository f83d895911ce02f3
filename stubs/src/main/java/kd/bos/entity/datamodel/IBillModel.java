// Stand-in for the host platform: IBillModel, written from its callers.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();
    /** Loads the stored bill of this id into the model. */
    void load(Object pkValue);
}
