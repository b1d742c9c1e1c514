/*
 * Builds a realtime background job that runs as the current user and language, then dispatches it
 * through a progress form on the given view. The task class and parameters are passed through
 * unchanged. When the form closes, the optional callback receives an event, and
 * getFeedBackCustomData extracts the finished task's data from it as a map. Anything else yields
 * an empty map.
 */
package kd.bos.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * @Description: 创建并派发后台任务的辅助类
 */
public class JobFormInfoHelper {

    /**
     * 创建函数
     *
     * @param name          任务名
     * @param taskClassName 任务类
     * @param callBack      回调
     * @param view          实际视图
     * @param params        参数
     */
    public static void buildJobFormInfo(String name, String taskClassName, CloseCallBack callBack,
                                        IFormView view, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        // The job inherits the request's language and user, so the task sees the same context as
        // the caller.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        jobInfo.setName(name);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The callback is optional. Without it, nothing is notified when the form closes.
        if (callBack != null) {
            jobFormInfo.setCloseCallBack(callBack);
        }
        // The user may send the job to the background but cannot stop it. Clicks on the progress
        // panel go to the named handler class.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.bos.formplugin.task.TaskProgressPanelClick");
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 解析回调数据
     *
     * @param event 回调event
     * @return 自定义回调数据(map类型)
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getFeedBackCustomData(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> maps = (Map<String, Object>) returnData;
            // The "taskend" value must be the string "true". Otherwise, the data is treated as
            // unfinished and ignored.
            if ("true".equals(maps.get("taskend"))) {
                TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString((String) maps.get("taskinfo"), TaskInfo.class);
                // Two JSON layers are decoded: the task info, then its data string as a map.
                return (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            }
        }
        // The empty map is immutable, so callers must not add to it.
        return Collections.emptyMap();
    }
}
