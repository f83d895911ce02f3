// Stand-in for the host platform: ITimeService, written from its callers.
package kd.bos.service;

public class ITimeService {
}
