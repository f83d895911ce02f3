// Stand-in for the host platform: MainDataSource, written from its callers.
package kd.bos.print.core.data.datasource;

public class MainDataSource {
}
