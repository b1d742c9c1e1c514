/*
 * Stand-in for the Kingdee Cosmic platform: a click on a task in the task panel.
 */
package kd.bos.schedule.form.event;

public class ClickEventArgs {

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
