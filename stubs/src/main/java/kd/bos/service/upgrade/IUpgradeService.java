// Stand-in for the host platform: IUpgradeService, written from its callers.
package kd.bos.service.upgrade;

/** An upgrade step the host runs before and after the SQL scripts of a version; each hook defaults to success. */
public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String version, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String version, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
