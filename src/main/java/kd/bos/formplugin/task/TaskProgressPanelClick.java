/*
 * Handles a click on a scheduled task entry in the task panel. It reports that the task has
 * finished, reports that the page which started it is closed, or reopens the modal progress form
 * on that page with the job information it needs.
 */
package kd.bos.formplugin.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class TaskProgressPanelClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        // A finished task is also cleared from the panel.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("任务已完成。",
                    "TaskProgressPanelClick_0", "bos-intlterm-formplugin", new Object[0]));
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
                    "TaskProgressPanelClick_1", "bos-intlterm-formplugin", new Object[0]));
        } else {
            showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view) {
        // Skips opening when a progress form is already shown, so repeated clicks do not stack
        // forms.
        if (!isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
                showParameter.setCaption(getJobFormInfo().getCaption());
            }
            showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
            // The job info is passed as JSON along with the task id so the progress form can
            // follow the same task.
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());

            view.showForm(showParameter);
            // The form is opened on the parent view, so that view's action is pushed through the
            // main view; the page id is kept to track the open form.
            getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }
    }

}
