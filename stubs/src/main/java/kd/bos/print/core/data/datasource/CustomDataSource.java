// Stand-in for the host platform: CustomDataSource, written from its callers.
package kd.bos.print.core.data.datasource;

/** A data source the print plug-in fills itself. */
public class CustomDataSource extends PrtDataSource {
}
