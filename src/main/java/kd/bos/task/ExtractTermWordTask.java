/*
 * Scheduled task that takes the enabled terms of the current request language, excluding those in
 * replacing status, and passes them to the helper's extraction routine together with the language
 * id and fixed arguments (90, true, null). Failures of the extraction are logged, not thrown.
 */
package kd.bos.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.enums.TermStatusEnum;
import kd.bos.exception.KDException;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.BaseDataUtil;

public class ExtractTermWordTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ExtractTermWordTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Lang lang = RequestContext.get().getLang();
        // Falls back to "zh_CN" when the request carries no language, so the language lookup
        // always gets a number.
        String lanNum = lang != null ? lang.name() : "zh_CN";
        String lanId = BaseDataUtil.getLangIdByLanNum(lanNum);
        // 排除替换中的术语，只取启用的术语
        QFilter qFilter = new QFilter("lanid", "=", Long.parseLong(lanId))
                .and("wordstatus", "!=", String.valueOf(TermStatusEnum.REPLACING.getCode()))
                .and("enable", "=", '1');
        // Only the listed fields are loaded, keyed by term id. These are the fields the extraction
        // receives.
        Map<Object, DynamicObject> words = BusinessDataServiceHelper.loadFromCache("cts_termword",
                "id, termword, termwordcust,cloudid, appid, lanid", qFilter.toArray());
        // Returns before any logging when no term qualifies, so empty runs leave no log entries.
        if (CollectionUtils.isEmpty(words)) {
            return;
        }
        try {
            logger.info("ExtractTermWordTask task execute start");
            // The whole map is handed over in one call. The helper receives the language id
            // string, not the language number.
            TermReplaceHelper.extractCompAndPrompt(words, lanId, 90, true, null);
            logger.info("ExtractTermWordTask task execute end");
        } catch (Exception e) {
            logger.error("ExtractTermWordTask task failed ", e);
        }
    }
}
