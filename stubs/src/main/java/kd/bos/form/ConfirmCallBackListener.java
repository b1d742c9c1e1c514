/*
 * Stand-in for the Kingdee Cosmic platform: names the callback id (and plug-in) a confirm answers to.
 */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /**
     * The plug-in to answer, or null for every plug-in of the view.
     */
    public Object getPlugin() {
        return plugin;
    }
}
