/*
 * Stand-in for the Kingdee Cosmic platform: a background job: its task class, params and who runs it.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private String name;
    private String appId;
    private JobType jobType;
    private Lang runByLang;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
