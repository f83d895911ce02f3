// Stand-in for the host platform: CustomDataSource, written from its callers.
package kd.bos.print.core.data.datasource;

public class CustomDataSource {
}
