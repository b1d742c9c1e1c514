/*
 * Upgrade hook that runs before the upgrade SQL: it refreshes the status of term comparison
 * records and then of term words through the helper, and reports success or the exception message
 * in the upgrade result.
 */
package kd.bos.helper.preinsdata;

import kd.bos.helper.TermReplaceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class RepairTermWordCompStatusServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(RepairTermWordCompStatusServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try {
            repairHistoryData();
            result.setLog("repair TermWordComp Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            // The exception is logged and turned into a failed result rather than rethrown, so the
            // upgrade framework decides how to proceed.
            log.error("repair TermWordComp fail", e);
            result.setErrorInfo("repair TermWordComp fail: " + e.getMessage());
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * 刷新术语对照及术语的状态
     */
    private void repairHistoryData() {
        // Comparison statuses are refreshed first, then term statuses, with a null argument passed
        // to the second call.
        TermReplaceHelper.refreshTermWordCompStatus();
        TermReplaceHelper.refreshTermWordStatus(null);
    }
}
