/*
 * Stand-in for the Kingdee Cosmic platform: answers 1 only for a grant stored in T_PERM_GRANT (user, entity,
 * permission item); nothing is granted by default.
 */
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {

    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        String sql = "SELECT 1 FROM T_PERM_GRANT WHERE FUSERID = ? AND FENTITY = ? AND FPERMITEM = ?";
        return DB.query(DBRoute.base, sql, new Object[]{userId, entityNum, permItemId}, rs -> rs.next() ? 1 : 0);
    }
}
