// Stand-in for the host platform (its other module, fi.bd): CDCRecOperationTypeEnum, written from its callers.
package kd.fi.bd.indexing.constant;

/** The kind of change recorded for the change index. */
public enum CDCRecOperationTypeEnum {
    New, Update
}
