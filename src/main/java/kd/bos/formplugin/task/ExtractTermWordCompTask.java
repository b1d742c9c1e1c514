/*
 * Background task that searches the given term entries in one language and reports progress and a
 * result map to the scheduler. execute loads the matching terms, then hands them with this task to
 * TermReplaceHelper, which calls back feedbackTermResProgress as it goes. A cache entry marks a
 * match as running while it runs and is always cleared at the end.
 */
package kd.bos.formplugin.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.enums.TermStatusEnum;
import kd.bos.exception.KDException;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExtractTermWordCompTask extends AbstractTermWordTask {

    private static final Log logger = LogFactory.getLog(ExtractTermWordCompTask.class);
    private static final String ID = "id";
    private static final String ENABLE = "enable";
    private static final String LANID = "lanid";
    private static final String WORDSTATUS = "wordstatus";
    private static final String TERM_WORD_COMP_TASK = "termWordCompTask";
    private static final String TERM_MATCH = "term_match";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private final DistributeSessionlessCache cache = CacheHelper.getIntlTermCache();
    /**
     * Last index reported, so repeated callbacks with the same index send no new progress.
     */
    private long currentCount = 0L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> result = new HashMap<>();
        try {
            // Marks that a term match is running; the finally block removes the mark whatever the
            // outcome.
            cache.put(TERM_WORD_COMP_TASK, TERM_MATCH, 2000);
            List<Object> termIds = (List<Object>) map.get("termIds");
            String lanId = (String) map.get("lanId");
            // 检索词条
            this.feedbackProgress(0, ResManager.loadKDString("开始检索词条。",
                    "ExtractTermWordCompTask_0", "bos-intlterm-formplugin", new Object[0]), null);
            // Only enabled terms in the requested language that are not in the REPLACING state are
            // searched; lanId must parse as a long or execution falls to the generic failure
            // branch.
            QFilter qFilter = new QFilter(ID, "in", termIds).and(WORDSTATUS, "!=", String.valueOf(TermStatusEnum.REPLACING.getCode())).
                    and(ENABLE, "=", '1').and(LANID, "=", Long.parseLong(lanId));
            Map<Object, DynamicObject> words = BusinessDataServiceHelper.loadFromCache("cts_termword",
                    "id, termword, termwordcust,cloudid, appid, lanid", qFilter.toArray());
            // The early return still runs the finally block, so the caller gets the failure result
            // and the cache mark is cleared.
            if (CollectionUtils.isEmpty(words)) {
                result.put("success", FALSE);
                result.put("error", ResManager.loadKDString("当前语言环境没有术语。",
                        "ExtractTermWordCompTask_1", "bos-intlterm-formplugin", new Object[0]));
                return;
            }
            // The weight of 90 leaves the top of the scale unused by callbacks; this task is
            // passed so the helper can report progress and check for a stop request.
            TermReplaceHelper.extractCompAndPrompt(words, lanId, 90, false, this);
            result.put("success", TRUE);
            result.put("error", "");
        } catch (Exception e) {
            logger.error("MatchTermWordComp failed", e);
            // A user stop is reported with its own message instead of the general failure text.
            if (e instanceof KDException &&
                    ("TASK_STOPED_BY_USER".equals(((KDException) e).getErrorCode().getCode()))) {
                result.put("success", FALSE);
                result.put("error", ResManager.loadKDString("任务已终止。",
                        "ExtractTermWordCompTask_3", "bos-intlterm-formplugin", new Object[0]));
                return;
            }
            result.put("success", FALSE);
            result.put("error", ResManager.loadKDString("检索词条失败。",
                    "ExtractTermWordCompTask_2", "bos-intlterm-formplugin", new Object[0]));
        } finally {
            // Runs on every exit path, so exactly one result map is sent back per execution.
            this.feedbackCustomdata(result);
            cache.remove(TERM_WORD_COMP_TASK);
        }
    }

    @Override
    public void feedbackTermResProgress(int index, int allCount, int weight) {
        // For example, index 3 of allCount 10 with weight 90 gives 3 * 90 / 10 = 27.
        int progress = index * weight / allCount;
        if (currentCount != index) {
            currentCount = index;
            String desc = String.format(ResManager.loadKDString("已检索（%1$s/%2$s）应用。",
                    "TermReplaceHelper_0", "bos-intlterm-formplugin", new Object[0]), index, allCount);
            try {
                feedbackTaskProgress(progress, desc, null);
            } catch (Exception e) {
                logger.error("feedbackTaskProgressException",e);
            }
            // Called outside the try, so whatever the stop check throws propagates to the caller
            // rather than being logged.
            checkIsStop();
        }
    }

}
