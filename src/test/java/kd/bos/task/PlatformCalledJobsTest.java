/*
 * Tests the scheduled tasks and upgrade services that rewrite form texts when terms change, and
 * OPTProgressHelper's cache-backed step counter. Setup seeds cloud c1, app a1 and design f1 with
 * three field texts. Each test saves terms through TestSupport.term and runs a task by reflection
 * with an empty parameter map. It then reads rows back through value() as space-joined strings.
 * The replacement flow needs two runs in order. ExtractTermWordTask first records the matching
 * texts as cts_termwordcomp rows. TermWordReplaceTask writes them out only once their term has
 * reached status 3.
 */
package kd.bos.task;

import static kd.bos.test.TestSupport.ZH_CN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.TermExample;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.OPTProgressHelper;
import kd.bos.helper.preinsdata.RepairTermWordCompStatusServiceImpl;
import kd.bos.helper.preinsdata.UpdateTermWordPreDataServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.test.TestSupport;

/**
 * Jobs 28-31 and 33: what the platform's scheduler and upgrader call, and the progress helper.
 */
class PlatformCalledJobsTest {

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TermExample.cloud("c1", "hr", "人力云");
        TermExample.app("a1", "hrbase", "人力基础", "c1");
        TermExample.design("T_META_FORMDESIGN", "f1", "hr_emp", "a1", null, new String[][]{
                {"k1", "FieldAp", "客户名称", "Customer"}, {"k2", "FieldAp", "供应商", "Supplier"}, {"k3", "FieldAp", "部门", "Dept"}});
    }

    private static void schedule(Class<? extends AbstractTask> task) throws Exception {
        // The task needs an accessible no-argument constructor. Any exception from construction or
        // from execute propagates and fails the test.
        task.getDeclaredConstructor().newInstance().execute(RequestContext.get(), new HashMap<>());
    }

    /** Those fields of those rows, joined by spaces. */
    private static String value(String entity, String fields, Object... ids) {
        List<String> values = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
            for (String field : fields.split(",")) {
                values.add(row.getString(field));
            }
        }
        return String.join(" ", values);
    }

    /**
     * Saves a FORM text row in zh_CN for app a1 and returns its generated pk. The cast assumes a
     * numeric pk.
     */
    private static long comp(long wordId, String wordcomp, String wordcompcust, String wordstatus) {
        DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("cts_termwordcomp");
        comp.set("wordid", wordId);
        comp.set("lanid", ZH_CN);
        comp.set("appid", "a1");
        comp.set("wordcomp", wordcomp);
        comp.set("wordcompcust", wordcompcust);
        comp.set("wordstatus", wordstatus);
        comp.set("category", "FORM");
        SaveServiceHelper.save(new DynamicObject[]{comp});
        return (Long) comp.getPkValue();
    }

    @Test
    void extractTermWordTaskFindsTextsOfEnabledTermsNotBeingReplaced() throws Exception {
        long customer = TestSupport.term("客户", "顾客", ZH_CN, "c1", "a1");
        // This is a cloud-wide term (no app) with an empty new text.
        TestSupport.term("供应商", "", ZH_CN, "c1", null);
        long replacing = TestSupport.term("部门", "科室", ZH_CN, "c1", "a1");
        // Status 2 marks the 部门 term as being replaced, so the k3 text that contains it must not
        // be extracted.
        DB.update(DBRoute.base, "UPDATE t_cts_termword SET fwordstatus = '2' WHERE fid = ?", new Object[]{replacing});

        schedule(ExtractTermWordTask.class);

        List<String> texts = new ArrayList<>();
        QueryServiceHelper.query("cts_termwordcomp", "category,subjectid,key,wordcompcust,wordstatus", null, "key", -1).forEach(c -> texts.add(
                String.join(" ", c.getString("category"), c.getString("subjectid"), c.getString("key"), c.getString("wordcompcust"), c.getString("wordstatus"))));
        // Rows are ordered by key. k1 gets the new text with 客户 replaced by 顾客 and status 1; k2 is
        // recorded with an empty new text and status 0.
        assertEquals(List.of("FORM f1 k1 顾客名称 1", "FORM f1 k2  0"), texts);
        // Extraction moves the term itself to status 1.
        assertEquals("1", value("cts_termword", "wordstatus", customer));
    }

    @Test
    void termWordReplaceTaskReplacesPendingTextsOnceTermsAreReplaced() throws Exception {
        long customer = TestSupport.term("客户", "顾客", ZH_CN, "c1", "a1");
        schedule(ExtractTermWordTask.class);
        Object pending = QueryServiceHelper.queryOne("cts_termwordcomp", "id", null).get("id");
        schedule(TermWordReplaceTask.class);
        // While its term is still at status 1, the replace task leaves the text pending.
        assertEquals("1", value("cts_termwordcomp", "wordstatus", pending));

        DB.update(DBRoute.base, "UPDATE t_cts_termword SET fwordstatus = '3' WHERE fid = ?", new Object[]{customer});
        schedule(TermWordReplaceTask.class);

        assertEquals("3", value("cts_termwordcomp", "wordstatus", pending));
        assertEquals("3", value("cts_termword", "wordstatus", customer));
        assertEquals("顾客名称", DB.query(DBRoute.meta, "SELECT FTEXT FROM T_META_APPLIEDRES WHERE FID = 'f1' AND FKEY = 'k1'",
                rs -> rs.next() ? rs.getString(1) : null));
        Object log = QueryServiceHelper.queryOne("cts_termwordlog", "id", null).get("id");
        // The log row holds the term id, the original text, type 3 and version 1.
        assertEquals(customer + " 客户名称 3 1", value("cts_termwordlog", "wordid,termwordcomp,type,version", log));
    }

    @Test
    void promptTasksRunTheirQueriesWithoutError() throws Exception {
        long customer = TestSupport.term("客户", "顾客", ZH_CN, "c1", "a1");
        // This adds a prompt project for a1 and turns a replaced text into a PROMPT one, so both
        // prompt tasks find rows to query.
        DB.update(DBRoute.base, "INSERT INTO t_cts_termproject (fid, fnumber, fappid, fenable) VALUES (1, 'hr-prompt', 'a1', '1')", null);
        DB.update(DBRoute.base, "UPDATE t_cts_termwordcomp SET fcategory = 'PROMPT' WHERE fid = ?",
                new Object[]{comp(customer, "客户不存在", "顾客不存在", "3")});
        List<LogRecord> errors = new ArrayList<>();
        List<Logger> loggers = List.of(Logger.getLogger(ExtractPromptWordTask.class.getName()),
                Logger.getLogger(PromptWordReplaceTask.class.getName()));
        // The filter doubles as a sink. List.add returns true, so every record is still logged and
        // is also captured, whatever its level.
        loggers.forEach(logger -> logger.setFilter(errors::add));
        try {
            schedule(ExtractPromptWordTask.class);
            schedule(PromptWordReplaceTask.class);
        } finally {
            // The loggers are JVM-wide, so the filters are removed even when a task throws;
            // otherwise they would keep collecting in later tests.
            loggers.forEach(logger -> logger.setFilter(null));
        }
        // The message supplier runs only on failure, so get(0) is never called on an empty list.
        assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());
    }

    @Test
    void updatePreDataSetsEachTermsCloudFromItsApp() {
        TermExample.cloud("c2", "fi", "财务云");
        long bound = TestSupport.term("客户", "顾客", ZH_CN, "c2", "a1");
        long unbound = TestSupport.term("供应商", "供货商", ZH_CN, "c2", null);

        new UpdateTermWordPreDataServiceImpl().afterExecuteSqlWithResult("1.0", "1", "basedata", "cts_termword.sql");

        // The app-bound term takes its app's cloud c1 instead of the c2 it was saved with. The
        // unbound term keeps c2.
        assertEquals("c1 c2", value("cts_termword", "cloudid", bound, unbound));
    }

    @Test
    void repairRecomputesTextAndTermStatuses() {
        long partly = TestSupport.term("客户", "顾客", ZH_CN, "c1", "a1");
        long replaced = comp(partly, "客户名称", "顾客名称", "3");
        long other = comp(partly, "客户编码", "顾客编码", "1");
        long name = TestSupport.term("名称", "称谓", ZH_CN, "c1", "a1");
        long sameNode = comp(name, "客户名称", "", "1");
        long pending = TestSupport.term("供应商", "供货商", ZH_CN, "c1", "a1");
        comp(pending, "供应商", "供货商", "1");
        long done = TestSupport.term("部门", "科室", ZH_CN, "c1", "a1");
        comp(done, "部门", "科室", "3");
        // Every term is forced to status 3, so the statuses asserted afterwards can only come from
        // the repair's recomputation.
        DB.update(DBRoute.base, "UPDATE t_cts_termword SET fwordstatus = '3'", null);

        UpgradeResult result = new RepairTermWordCompStatusServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "base", "cts.sql");

        assertTrue(result.isSuccess());
        assertEquals("repair TermWordComp Success.", result.getLog());
        // replaced + other -> 4, pending -> 1, replaced only -> 3, a text without new name -> 0 and its term 0
        assertEquals("4 1 3 0", value("cts_termword", "wordstatus", partly, pending, done, name));
        assertEquals("3 1", value("cts_termwordcomp", "wordstatus", replaced, other));
        // a text of a node partly replaced takes the replaced one's new name and becomes pending
        assertEquals("顾客名称 1", value("cts_termwordcomp", "wordcompcust,wordstatus", sameNode));

        // A status that is not a known code makes the repair report failure instead of throwing.
        DB.update(DBRoute.base, "UPDATE t_cts_termwordcomp SET fwordstatus = 'x' WHERE fid = ?", new Object[]{other});
        UpgradeResult failed = new RepairTermWordCompStatusServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "base", "cts.sql");
        assertFalse(failed.isSuccess());
        assertTrue(failed.getErrorInfo().startsWith("repair TermWordComp fail: "), failed.getErrorInfo());
    }

    @Test
    void progressHelperCountsStepsUntilFinished() {
        OPTProgressHelper.circleProgressHeader("opt", 0, 2, Map.of("app", "a1"));
        // The cache value is done_total_params-as-JSON, starting here at 0 of 2.
        assertEquals("0_2_{\"app\":\"a1\"}", CacheHelper.getIntlTermCache().get("opt"));
        OPTProgressHelper.circleProgressTail("opt");
        // One of two steps done gives 50.
        assertEquals(50, OPTProgressHelper.presentProgress("opt"));
        assertFalse(OPTProgressHelper.isFinished("opt"));
        OPTProgressHelper.circleProgressTail("opt");
        assertEquals("2_2_{\"app\":\"a1\"}", CacheHelper.getIntlTermCache().get("opt"));
        // isFinished reports true once done equals total and removes the entry, as the next line
        // shows.
        assertTrue(OPTProgressHelper.isFinished("opt"));
        assertNull(CacheHelper.getIntlTermCache().get("opt"));
        // With no entry left, progress reads 100.
        assertEquals(100, OPTProgressHelper.presentProgress("opt"));

        // A negative start or total is rejected.
        assertThrows(IllegalArgumentException.class, () -> OPTProgressHelper.circleProgressHeader("opt", -1, 2, null));
        assertThrows(IllegalArgumentException.class, () -> OPTProgressHelper.circleProgressHeader("opt", 0, -2, null));
    }
}
