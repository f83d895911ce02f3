// Stand-in for the host platform: FmtField, written from its callers.
package kd.bos.entity.datamodel;

public class FmtField {
}
