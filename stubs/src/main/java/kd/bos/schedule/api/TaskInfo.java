/*
 * Stand-in for the Kingdee Cosmic platform: the state of a run task: progress, description, whether it ended, and its
 * custom data (JSON).
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private int progress;
    private String desc;
    private boolean taskEnd;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
