/*
 * Stand-in for the Kingdee Cosmic platform: reads apps (bos_devportal_bizapp).
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {

    public static String getAppNumByAppId(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getString("number");
    }
}
