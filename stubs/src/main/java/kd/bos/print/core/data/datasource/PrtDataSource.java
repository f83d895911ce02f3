// Stand-in for the host platform: PrtDataSource, written from its callers.
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
}
