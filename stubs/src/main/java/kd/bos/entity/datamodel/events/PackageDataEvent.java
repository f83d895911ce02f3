// Stand-in for the host platform: PackageDataEvent, written from its callers.
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
}
