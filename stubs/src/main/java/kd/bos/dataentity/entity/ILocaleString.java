// Stand-in for the host platform: ILocaleString, written from its callers.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
