// Stand-in for the host platform: ValueTextItem, written from its callers.
package kd.bos.entity;

public class ValueTextItem {
}
