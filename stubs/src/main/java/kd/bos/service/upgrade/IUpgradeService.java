// Stand-in for the host platform: IUpgradeService, written from its callers.
package kd.bos.service.upgrade;

public interface IUpgradeService {
}
