// Stand-in for the host platform: BasedataEntityType, written from its callers.
package kd.bos.entity;

public class BasedataEntityType {
}
