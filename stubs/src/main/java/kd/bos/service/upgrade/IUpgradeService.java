/*
 * Stand-in for the Kingdee Cosmic platform: an upgrade service the upgrader calls before and after it runs an
 * upgrade SQL file; a step that does nothing reports success.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
