/*
 * Stand-in for the Kingdee Cosmic platform: the base of background tasks; its feedback goes to the TaskInfo of the
 * run.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo = new TaskInfo();
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(SerializationUtils.toJsonString(customData));
    }

    /**
     * Asks the task to stop at its next check.
     */
    public void stop() {
        stop = true;
    }

    public void checkIsStop() {
        if (stop) {
            throw new KDException(new ErrorCode("TASK_STOPED_BY_USER", "Task stopped by user."));
        }
    }
}
