/*
 * Runs after the upgrade SQL and resets the cloud of term rows from their app. It reads the id,
 * cloud and app id of every term with raw SQL, loads the referenced apps to map each app id to its
 * business cloud id, and then issues one update per app. Errors are logged and returned as a
 * failed result.
 */
package kd.bos.helper.preinsdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UpdateTermWordPreDataServiceImpl implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(UpdateTermWordPreDataServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        LOGGER.info("术语替换脚本执行完成，开始执行插件内逻辑。");
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            String sql = "select fid, fcloudid, fappid from t_cts_termword";
            // Each row becomes a map of the three columns as strings. Only fappid is used further
            // on.
            List<Map<String, String>> termWords = DB.query(DBRoute.basedata, sql, resultSet -> {
                List<Map<String, String>> result = new ArrayList<>(10);
                while (resultSet.next()) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("fid", resultSet.getString("fid"));
                    map.put("fcloudid", resultSet.getString("fcloudid"));
                    map.put("fappid", resultSet.getString("fappid"));
                    result.add(map);
                }
                return result;
            });
            // 通过app_id去找到云数据
            Set<String> appIdSet = termWords.stream().map(termWord -> termWord.get("fappid")).collect(Collectors.toSet());
            QFilter appIdFilter = new QFilter("id", "in", appIdSet.toArray());
            DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id,id", appIdFilter.toArray());
            // Maps app id to the id of its business cloud. Apps not found by the load do not
            // appear, so their terms keep their current cloud.
            Map<String, String> appId2CloudId = Arrays.stream(apps).collect(Collectors.toMap(app -> app.getString("id"), app -> app.getString("bizcloud.id")));
            String updateSql = "update t_cts_termword set fcloudid = ? where fappid = ?";
            appId2CloudId.forEach((appid, cloudid) -> {
                // One UPDATE per app. The returned count is the number of term rows changed for
                // that app and is only logged.
                int updateResult = updateCloud(updateSql, cloudid, appid);
                LOGGER.info("{} -> {} 更新结果为： {}", appid, cloudid, updateResult);
            });
            upgradeResult.setSuccess(true);
        } catch (Exception e) {
            LOGGER.error("术语中的云更新失败。" + e.getMessage());
            upgradeResult.setErrorInfo("术语中的云更新失败。" + e.getMessage());
            upgradeResult.setSuccess(false);
        }
        LOGGER.info("术语中的云更新成功！");
        return upgradeResult;
    }

    /**
     * Parameters bind in order to the placeholders, so the caller passes the cloud id first and
     * the app id second.
     */
    private int updateCloud(String updateSql, Object... params) {
        return DB.update(DBRoute.basedata, updateSql, params);
    }
}
