// Stand-in for the host platform (its other module, fi.bd): MappingTypeEnum, written from its callers.
package kd.fi.bd.consts;

public enum MappingTypeEnum {
}
