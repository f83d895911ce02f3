// Stand-in for the host platform: InitImportDataEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs {
}
