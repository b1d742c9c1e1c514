/*
 * Stand-in for the Kingdee Cosmic platform: the base of task panel click handlers: the task's state, the job,
 * the page that started it (null once closed), the main page and the progress page.
 */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    static final class Run {
        JobFormInfo jobFormInfo;
        TaskInfo taskInfo;
        FormView view;
        AbstractTask task;
        String progressPageId;
    }

    private String taskId;
    private Run run;

    void setRun(String taskId, Run run) {
        this.taskId = taskId;
        this.run = run;
    }

    public abstract void click(ClickEventArgs e);

    public TaskInfo queryTask() {
        return run.taskInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return run.jobFormInfo;
    }

    public IFormView getParentView() {
        return run.view.isClosed() ? null : run.view;
    }

    public IFormView getMainView() {
        IFormView main = run.view;
        while (main.getParentView() != null) {
            main = main.getParentView();
        }
        return main;
    }

    public boolean isExistProgressForm() {
        if (run.progressPageId == null) {
            return false;
        }
        return run.view.getShownForms().stream().anyMatch(f -> f.getPageId().equals(run.progressPageId) && !f.isClosed());
    }

    public void setProgressPageId(String progressPageId) {
        run.progressPageId = progressPageId;
    }
}
