// Stand-in for the host platform: QueryServiceHelper, written from its callers.
package kd.bos.servicehelper;

public class QueryServiceHelper {
}
