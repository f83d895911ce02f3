// Stand-in for the host platform: UniqueBillno, written from its callers.
package kd.bos.business.plugin;

public class UniqueBillno {
}
