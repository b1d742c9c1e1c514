/*
 * Deprecated scheduled task that reads the ids of comparison records with category PROMPT whose
 * status equals the REPLACED code into a local list. Query errors are logged, not thrown.
 */
package kd.bos.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.enums.TermStatusEnum;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * <p>
 * 系统推荐prompt词替换定时器
 * </p>
 */
@Deprecated
public class PromptWordReplaceTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PromptWordReplaceTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The list is filled inside the result-set lambda. It can be captured there because it is
        // never reassigned.
        List<Long> ids = new ArrayList<>(64);
        String sql =  "SELECT fid FROM t_cts_termwordcomp WHERE fcategory = 'PROMPT' AND fwordstatus = ?";
        try {
            // The status code is bound as a query parameter instead of being written into the SQL
            // text.
            DB.query(DBRoute.base, sql, new Object[]{TermStatusEnum.REPLACED.getCode()}, rs -> {

                while(rs.next()) {
                    ids.add(rs.getLong(1));
                }
                return ids;
            });
        } catch (Exception e) {
            // A failed query is logged with the exception text only. Nothing is rethrown.
            logger.error(String.format("PromptWord replace failed, e: %s", e));
        }
    }
}
