// Stand-in for the host platform: InteTimeZone, written from its callers.
package kd.bos.service;

public class InteTimeZone {
}
