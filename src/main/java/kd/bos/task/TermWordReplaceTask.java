/*
 * Scheduled task that loads the enabled terms in REPLACED status, then the enabled comparison
 * records in PENDING_REPLACE status. It keeps only the records with non-blank custom text and
 * applies them through the helper, passing the ids of the loaded terms and a language number.
 */
package kd.bos.task;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.enums.TermStatusEnum;
import kd.bos.exception.KDException;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.BaseDataUtil;

/**
 * <p>
 * 术语词条替换任务
 * </p>
 */
public class TermWordReplaceTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TermWordReplaceTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QFilter qFilter = new QFilter("enable", "=", "1")
                .and("wordstatus", "=", String.valueOf(TermStatusEnum.REPLACED.getCode()));
        Map<Object, DynamicObject> terms = BusinessDataServiceHelper.loadFromCache("cts_termword", "id, termword, termwordcust, appid, lanid", qFilter.toArray());
        // When no term is in REPLACED status the task does nothing, and the comparison records are
        // not even loaded.
        if (!terms.isEmpty()) {
            // The language of the first loaded term is used for the whole batch. Terms in other
            // languages are applied with that same language number.
            String lanId = terms.values().stream().findFirst().get().getString("lanid");
            String lanNumber = BaseDataUtil.getLangNumByLanId(lanId);
            try {
                QFilter compQFilter = new QFilter("enable", "=", "1")
                        .and("wordstatus", "=", String.valueOf(TermStatusEnum.PENDING_REPLACE.getCode()));
                // The comparison filter does not restrict records by the loaded terms. Those term
                // ids reach the helper only as a separate argument.
                List<TermWordCompEntity> compEntities = TermReplaceHelper.getWordCompsByTermId(compQFilter.toArray());
                if (!compEntities.isEmpty()) {
                    // Records whose custom comparison text is null, empty or whitespace are
                    // dropped, so they are never applied.
                    compEntities = compEntities.stream().filter(v -> StringUtils.isNotBlank(v.getWordcompcust())).collect(Collectors.toList());
                    // Passes the term ids as an Object array, with null and false as the last two
                    // arguments.
                    TermReplaceHelper.applyCompAndPrompt(compEntities, lanNumber, terms.keySet().toArray(), null, false);
                }
            } catch (Exception e) {
                // Errors from loading or applying are logged and swallowed, so one failed run does
                // not stop later scheduled runs.
                logger.error("TermWordReplaceTask task failed ", e);
            }
        }
    }
}
