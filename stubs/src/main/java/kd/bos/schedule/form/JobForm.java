/*
 * Stand-in for the Kingdee Cosmic platform: runs a job dispatched from a form. It creates the task class named
 * in the job, passes the params through a JSON round trip as the platform does (a Set arrives as a List),
 * runs execute to its end, then calls the view's close callback with {"taskend": "true", "taskinfo": <TaskInfo
 * JSON>}. clickTask is the user's click on the task in the task panel.
 */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public class JobForm {

    private static final Log logger = LogFactory.getLog(JobForm.class);
    private static final Map<String, AbstractTaskClick.Run> RUNS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        AbstractTaskClick.Run run = new AbstractTaskClick.Run();
        run.jobFormInfo = jobFormInfo;
        run.view = (FormView) view;
        run.taskInfo = new TaskInfo();
        run.taskInfo.setId(UUID.randomUUID().toString().replace("-", ""));
        RUNS.put(run.taskInfo.getId(), run);
        Map<String, Object> params = SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(jobFormInfo.getJobInfo().getParams()), Map.class);
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobFormInfo.getJobInfo().getTaskClassname())
                    .getDeclaredConstructor().newInstance();
            task.setTaskInfo(run.taskInfo);
            run.task = task;
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
        } catch (Exception e) {
            logger.error("task " + jobFormInfo.getJobInfo().getTaskClassname() + " failed", e);
        }
        run.taskInfo.setTaskEnd(true);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskend", "true");
        returnData.put("taskinfo", SerializationUtils.toJsonString(run.taskInfo));
        if (jobFormInfo.getCloseCallBack() != null) {
            run.view.callBack(jobFormInfo.getCloseCallBack(), returnData);
        }
        return run.taskInfo.getId();
    }

    /**
     * The tasks the task panel lists (ids).
     */
    public static Set<String> listTasks() {
        return new HashSet<>(RUNS.keySet());
    }

    /**
     * The user clicks the task in the task panel: its click class handles it.
     */
    public static ClickEventArgs clickTask(String taskId) {
        AbstractTaskClick.Run run = RUNS.get(taskId);
        ClickEventArgs args = new ClickEventArgs();
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(run.jobFormInfo.getClickClassName())
                    .getDeclaredConstructor().newInstance();
            click.setRun(taskId, run);
            click.click(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (args.isClearTask()) {
            RUNS.remove(taskId);
        }
        return args;
    }
}
