// Stand-in for the host platform: LocaleString, written from its callers.
package kd.bos.dataentity.entity;

public class LocaleString {
}
