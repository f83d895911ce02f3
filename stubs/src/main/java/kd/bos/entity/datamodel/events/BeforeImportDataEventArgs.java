// Stand-in for the host platform: BeforeImportDataEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs {
}
