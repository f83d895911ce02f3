// Stand-in for the host platform: IBillModel, written from its callers.
package kd.bos.entity.datamodel;

public class IBillModel {
}
