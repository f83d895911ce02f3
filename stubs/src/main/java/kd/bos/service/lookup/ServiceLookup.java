// Stand-in for the host platform: ServiceLookup, written from its callers.
package kd.bos.service.lookup;

public class ServiceLookup {
}
