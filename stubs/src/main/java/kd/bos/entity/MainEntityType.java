// Stand-in for the host platform: MainEntityType, written from its callers.
package kd.bos.entity;

public class MainEntityType {
}
