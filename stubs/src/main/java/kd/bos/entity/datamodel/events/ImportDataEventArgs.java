// Stand-in for the host platform: ImportDataEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
