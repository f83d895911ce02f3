// Stand-in for the host platform: DispatchService, written from its callers.
package kd.bos.service;

public class DispatchService {
}
