/*
 * Stand-in for the Kingdee Cosmic platform: names the plug-in (by class name, so it stays JSON-serialisable) and action
 * that a closing form reports to.
 */
package kd.bos.form;

public class CloseCallBack {

    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
