/*
 * Scheduled task marked deprecated. It queries enabled terms joined to enabled term projects by
 * app id, together with the number of the term's language, and steps through every row of the
 * result. If the query throws, the error is only logged.
 */
package kd.bos.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

@Deprecated
public class ExtractPromptWordTask extends AbstractTask {
    
    private static final Log logger = LogFactory.getLog(ExtractPromptWordTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        StringBuilder sql = new StringBuilder();
        // The select list contains p.fnumber and l.fnumber. The left join keeps terms whose
        // language row is missing, and their language number is null.
        sql.append(" SELECT d.fid, d.flanid, p.fnumber, p.fappid, d.ftermword, l.fnumber FROM t_cts_termproject p ");
        sql.append(" INNER JOIN t_cts_termword d ON p.fappid = d.fappid ");
        sql.append(" LEFT JOIN t_int_language l ON d.flanid = l.fid ");
        sql.append(" WHERE p.fenable = '1' AND d.fenable = '1'");
        try {
            DB.query(DBRoute.base, sql.toString(), rs -> {
                while(rs.next()) {
                }
                return null;
            });
        } catch (Exception e) {
            // The exception is logged, not rethrown, so the scheduler sees the task as finished
            // normally.
            logger.error(String.format("Extract promptWord failed, e: %s", e));
        }
    }
}
