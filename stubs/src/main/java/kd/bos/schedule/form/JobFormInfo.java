/*
 * Stand-in for the Kingdee Cosmic platform: a job dispatched from a form: the job, the close callback and the task panel
 * click class.
 */
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private JobInfo jobInfo;
    private CloseCallBack closeCallBack;
    private boolean canBackground;
    private boolean canStop;
    private String clickClassName;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getCaption() {
        return jobInfo == null ? null : jobInfo.getName();
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }
}
