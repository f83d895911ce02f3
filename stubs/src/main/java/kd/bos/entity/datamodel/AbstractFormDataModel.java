// Stand-in for the host platform: AbstractFormDataModel, written from its callers.
package kd.bos.entity.datamodel;

public class AbstractFormDataModel {
}
