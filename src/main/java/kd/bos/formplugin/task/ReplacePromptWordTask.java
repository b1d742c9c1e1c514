/*
 * Scheduled task that replaces or reverts prompt words app by app, depending on the isRevert flag.
 * It collects the ids of entries that carry a wordcompcust value, groups their data by app through
 * PromptWordReplaceHelper, then calls each app's ApplyPromptWordService inside its own transaction
 * and updates the component status. Progress is sent after each app, and one result map is sent at
 * the end unless there was nothing to process.
 */
package kd.bos.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.enums.TermStatusEnum;
import kd.bos.exception.KDException;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.PromptWordReplaceHelper;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

@Deprecated
public class ReplacePromptWordTask extends AbstractTask {

    private static final String PROMPT_WORD_TASK = "promptWordTask";
    private static final String PROMPT_REVERT = "prompt_revert";
    private static final String PROMPT_REPLACE = "prompt_replace";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The map must contain isRevert; a missing value fails when unboxed.
        boolean isRevert = (boolean) map.get("isRevert");
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) map.get("entityList");

        // 开始执行
        this.feedbackProgress(0, ResManager.loadKDString("任务开始执行。",
                "ReplacePromptWordTask_2", "bos-intlterm-formplugin", new Object[0]), null);
        // 找到引用对象
        List<Long> ids = new ArrayList<>();
        // Only entries with a wordcompcust value are processed.
        for (Map<String, Object> objectMap : entityList) {
            if (objectMap.get("wordcompcust") != null){
                ids.add((Long) objectMap.get("id"));
            }
        }

        Map<String, List<Long>> appId2CompIds = new HashMap<>();
        // appId2CompIds starts empty and is read by app key in the loop, so the helper fills it
        // alongside the returned map.
        Map<String, Map<String, List<Object[]>>> resTermMaps = PromptWordReplaceHelper.getResTermMaps(ids, appId2CompIds);
        // Returning here sends no result map to the scheduler.
        if (resTermMaps.size() == 0) {
            return;
        }
        String task = isRevert ? PROMPT_REVERT : PROMPT_REPLACE;
        int i = 1;
        boolean stopped = false;
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Map<String, List<Object[]>>> next : resTermMaps.entrySet()) {
            // The running mark is set before each app and removed in the finally below, so it is
            // only present while one app is being processed.
            CacheHelper.getIntlTermCache().put(PROMPT_WORD_TASK, task, 1000);
            List<Long> appCompIds = appId2CompIds.get(next.getKey());
            String progressDesc = String.format(ResManager.loadKDString("已替换(%1$s/%2$s)个应用。",
                    "ReplacePromptWordTask_3", "bos-intlterm-formplugin", new Object[0]), i, resTermMaps.size());
            String appNum = BizAppServiceHelp.getAppNumByAppId(next.getKey());
            // Each app gets its own transaction, so a failure rolls back only that app's status
            // changes and the loop carries on.
            try (TXHandle h = TX.required()) {
                try {
                    TermReplaceHelper.updateTermWordCompStatus(appCompIds, TermStatusEnum.REPLACING.getCode());
                    execute(appNum, isRevert, next.getValue());
                    // For example, with 3 apps the second one reports 100 * 2 / 3 = 66.
                    int progress = (100 * i) / resTermMaps.size();
                    feedbackProgress(progress,progressDesc,null);
                    i++;
                    // The stop check comes after the service call but before the final status
                    // update, so a stop rolls back the current app's status changes.
                    this.checkIsStop();
                    if (isRevert) {
                        TermReplaceHelper.updateTermWordComp(appCompIds, TermStatusEnum.DEFAULT.getCode(),"");
                    } else {
                        TermReplaceHelper.updateTermWordCompStatus(appCompIds, TermStatusEnum.REPLACED.getCode());
                    }
                    // putIfAbsent keeps an earlier "false", and a later failure overwrites "true",
                    // so success stays "true" only if every app succeeded; errMsg holds the latest
                    // failure.
                    result.putIfAbsent("success", "true");
                } catch (Exception e) {
                    h.markRollback();
                    if (e instanceof KDException &&
                            ("TASK_STOPED_BY_USER".equals(((KDException) e).getErrorCode().getCode()))) {
                        result.put("errMsg", ResManager.loadKDString("任务已终止。",
                                "ReplacePromptWordTask_0", "bos-intlterm-formplugin", new Object[0]));
                        stopped = true;
                    }else{
                        result.put("errMsg", ResManager.loadKDString("任务异常:%s，请重试。",
                                "ReplacePromptWordTask_1", "bos-intlterm-formplugin", new Object[]{e.getMessage()}));
                    }
                    result.put("success", "false");
                } finally {
                    CacheHelper.getIntlTermCache().remove(PROMPT_WORD_TASK);
                }
            }
            // Only a user stop ends the loop; other failures move on to the next app.
            if (stopped) {
                break;
            }

        }
        this.feedbackCustomdata(result);
    }

    /**
     * Invokes the prompt-word service in the target app, picking the revert or replace method by
     * the flag.
     */
    private void execute(String appNum, boolean isRevert, Map<String, List<Object[]>> value) {
        DispatchServiceHelper.invokeBOSService(appNum, "ApplyPromptWordService",
                isRevert ? "revertPromptWord" : "replacePromptWord", new Object[]{value});
    }
}
