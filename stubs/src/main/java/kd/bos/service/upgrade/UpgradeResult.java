// Stand-in for the host platform: UpgradeResult, written from its callers.
package kd.bos.service.upgrade;

public class UpgradeResult {
}
