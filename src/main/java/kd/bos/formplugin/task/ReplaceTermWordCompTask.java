/*
 * Scheduled task that replaces terms in the selected word components for one language. execute
 * loads the enabled components, counts the distinct component-and-app pairs for the progress text,
 * then passes everything with this task to TermReplaceHelper.applyCompAndPrompt, which calls
 * feedbackApplyTermResProgress as it works. A cache mark is set while it runs and a result map is
 * always sent back.
 */
package kd.bos.formplugin.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.exception.KDException;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReplaceTermWordCompTask extends AbstractTermWordTask {

    private static final Log logger = LogFactory.getLog(ReplaceTermWordCompTask.class);
    private final DistributeSessionlessCache cache = CacheHelper.getIntlTermCache();
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String TERM_REPLACE = "term_replace";
    private static final String TERM_WORD_COMP_TASK = "termWordCompTask";
    /**
     * Set to the real count in execute before any progress callback; starts at 1.
     */
    private long compCount = 1L;
    /**
     * Last reported step, so progress is only sent when the step count moves.
     */
    private long currentCount = 0L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String lanNumber = (String) map.get("lanNumber");
        List<Object> termIds = (List<Object>) map.get("termIds");
        List<Long> compIds = (List<Long>) map.get("compIds");
        Map<String, Object> result = new HashMap<>();
        try {
            // Marks a term replace as running; removed in finally on every path.
            cache.put(TERM_WORD_COMP_TASK, TERM_REPLACE, 1000);
            // 开始执行
            this.feedbackProgress(0, ResManager.loadKDString("开始替换词条。",
                    "ReplaceTermWordCompTask_0", "bos-intlterm-formplugin", new Object[0]), null);
            QFilter compQFilter = new QFilter("id", "in", compIds).and("enable", "=", '1');
            List<TermWordCompEntity> compEntities = TermReplaceHelper.getWordCompsByTermId(compQFilter.toArray());
            // Returning here still sends the empty result map and clears the mark.
            if (compEntities.isEmpty()) {
                return;
            }
            Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.
                    loadFromCache(compEntities.stream().map(TermWordCompEntity::getAppid).filter(Objects::nonNull)
                                    .distinct().toArray(),
                            "bos_devportal_bizapp");
            // Counts distinct wordcomp-plus-app-name strings; for example two components with the
            // same word in apps named A and B count as 2, and a component with no app or an
            // unknown app adds just its word.
            compCount = compEntities.stream().map(e1 -> e1.getWordcomp() + (e1.getAppid() == null ? "" :
                    (appMap.get(e1.getAppid()) == null ? "" : appMap.get(e1.getAppid()).getString("name")))
            ).distinct().count();
            // false selects replacing; RevertTermWordCompTask passes true to the same helper.
            TermReplaceHelper.applyCompAndPrompt(compEntities, lanNumber, termIds.toArray(), this, false);
            result.put("success", TRUE);
            result.put("error", "");
        } catch (Exception e) {
            logger.error("Term replace failed, e:", e);
            // A user stop gets its own message; any other exception gets the general failure text.
            if (e instanceof KDException &&
                    ("TASK_STOPED_BY_USER".equals(((KDException) e).getErrorCode().getCode()))) {
                result.put("success", FALSE);
                result.put("error", ResManager.loadKDString("任务已终止。",
                        "ReplaceTermWordCompTask_5", "bos-intlterm-formplugin", new Object[0]));
                return;
            }
            result.put("success", FALSE);
            result.put("error", ResManager.loadKDString("替换词条失败。",
                    "ReplaceTermWordCompTask_3", "bos-intlterm-formplugin", new Object[0]));
        } finally {
            this.feedbackCustomdata(result);
            cache.remove(TERM_WORD_COMP_TASK);
        }
    }

    @Override
    public void feedbackApplyTermResProgress(int index, int allCount) {
        // Progress tops out at 90 when index reaches allCount.
        int progress = index * 90 / allCount;
        // Maps the helper's position onto the component count; for example index 50 of 200 with
        // compCount 20 gives step 5 and progress 22.
        long i = (index * compCount) / allCount;
        if (currentCount != i) {
            currentCount = i;
            String desc = String.format(ResManager.loadKDString("已替换（%1$s/%2$s）包含术语的词条。",
                    "ReplaceTermWordCompTask_4", "bos-intlterm-formplugin", new Object[0]), currentCount, compCount);
            try {
                feedbackTaskProgress(progress, desc, null);
            } catch (Exception e) {
                logger.error("feedbackTaskProgressException", e);
            }
            // Outside the try, so a stop raised here reaches the caller instead of being logged.
            checkIsStop();
        }
    }
}
