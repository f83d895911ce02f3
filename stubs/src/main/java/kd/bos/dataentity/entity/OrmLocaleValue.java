// Stand-in for the host platform: OrmLocaleValue, written from its callers.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
}
