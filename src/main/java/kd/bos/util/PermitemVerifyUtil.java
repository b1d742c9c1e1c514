/*
 * Checks one permission item for the current request's user on an app's business object; with no
 * user id it answers false.
 */
package kd.bos.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermitemVerifyUtil {

    /**
     * 判断是否有某项权限
     *
     * @param appId     应用ID
     * @param entityNum 业务对象编码
     * @param permItem  权限项ID
     * @return
     */
    public static boolean hasRight(String appId, String entityNum, String permItem) {
        boolean hasRight = false;
        String userId = RequestContext.get().getUserId();
        if (userId != null) {
            // Only a check result of exactly 1 counts as granted.
            hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", 0L, appId, entityNum, permItem) == 1;
        }
        return hasRight;
    }
}
