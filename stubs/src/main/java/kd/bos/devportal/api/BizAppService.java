/*
 * Stand-in for the Kingdee Cosmic platform: the app service; ServiceFactory hands out its stand-in.
 */
package kd.bos.devportal.api;

import java.util.List;

public interface BizAppService {

    /**
     * The numbers of the forms designed in the app.
     */
    List<String> getDesigntimeAllFormIdsByAppId(String appId);
}
