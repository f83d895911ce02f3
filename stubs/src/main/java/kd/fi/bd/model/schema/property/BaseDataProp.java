// Stand-in for the host platform (its other module, fi.bd): BaseDataProp, written from its callers.
package kd.fi.bd.model.schema.property;

public class BaseDataProp<T> {
}
