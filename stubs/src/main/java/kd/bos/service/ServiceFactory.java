/*
 * Stand-in for the Kingdee Cosmic platform: hands out platform services; BizAppService reads the app's form
 * numbers from T_META_FORMDESIGN.
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.api.BizAppService;

public class ServiceFactory {

    private static final BizAppService BIZ_APP_SERVICE = appId ->
            DB.query(DBRoute.meta, "SELECT FNUMBER FROM T_META_FORMDESIGN WHERE FBIZAPPID = ? ORDER BY FNUMBER", new Object[]{appId}, rs -> {
                List<String> numbers = new ArrayList<>();
                while (rs.next()) {
                    numbers.add(rs.getString(1));
                }
                return numbers;
            });

    public static Object getService(Class<?> serviceType) {
        if (serviceType == BizAppService.class) {
            return BIZ_APP_SERVICE;
        }
        // Any type other than BizAppService throws here, unlike the platform factory, which hands
        // out many service types.
        throw new IllegalArgumentException("No service " + serviceType.getName());
    }
}
