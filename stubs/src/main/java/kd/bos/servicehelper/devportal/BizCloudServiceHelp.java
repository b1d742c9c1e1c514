/*
 * Stand-in for the Kingdee Cosmic platform: reads clouds (bos_devportal_bizcloud).
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads a cloud by id, or from an app's bizcloud field.
 */
public class BizCloudServiceHelp {

    public static DynamicObject getBizCloudByID(String cloudId) {
        return BusinessDataServiceHelper.loadSingle(cloudId, "bos_devportal_bizcloud");
    }

    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
