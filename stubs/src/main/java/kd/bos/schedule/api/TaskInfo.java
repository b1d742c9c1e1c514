/*
 * Stand-in for the Kingdee Cosmic platform: the state of a run task: progress, whether it ended, and its
 * custom data (JSON).
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private int progress;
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
