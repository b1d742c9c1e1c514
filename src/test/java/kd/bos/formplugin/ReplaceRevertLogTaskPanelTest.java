/*
 * Tests replace, revert, change log and task-panel clicks on the term list for the term 客户 -> 顾客.
 * setUp builds a form, an entity and an app menu whose texts contain 客户, plus a prompt project
 * hr_tips. It then runs matching and a confirmed fill, so each test starts with four text rows
 * holding new names and pending status 1. act selects the term and some of its text rows before
 * clicking an item. rows reads any query as "|"-joined strings, and the assertions compare the
 * applied-resource table, the custom prompt table, the text rows, the change logs and the term
 * status.
 */
package kd.bos.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.common.constant.MetaDataConst;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.TermExample;
import kd.bos.form.MessageBoxResult;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.JobFormInfoHelper;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.test.TestSupport;

/**
 * Jobs 10 (replace), 11 (revert), 15 (change log) and 32 (task panel click) from the term list. The term 客户 -> 顾客
 * is found in a form, an entity, the app menu and a prompt text (resources/hr_tips_zh_CN.properties), then filled.
 */
class ReplaceRevertLogTaskPanelTest {

    /**
     * zh_CN texts applied to designs, identified by design id and control key.
     */
    private static final String APPLIED = "SELECT FID, FKEY, FTEXT FROM T_META_APPLIEDRES WHERE FLOCALEID = 'zh_CN' ORDER BY FID";
    private static final String PROMPTS = "SELECT FPROJECTNUMBER, FRESID, FLOCALEID, FTEXT FROM T_INT_PROMPTCUSTOM";
    /**
     * One row per text found for the term: its subject, new name and status.
     */
    private static final String TEXTS = "SELECT fsubjectid, fwordcompcust, fwordstatus FROM t_cts_termwordcomp ORDER BY fsubjectid";
    /**
     * Ordered by text and then version, so one text's successive logs sit together in order.
     */
    private static final String LOGS = "SELECT ftermwordcomp, ftype, fversion FROM t_cts_termwordlog ORDER BY ftermwordcomp, fversion";

    /**
     * Id of the one term created in setUp, which act and every test select.
     */
    private long term;
    private ListView list;
    /**
     * Upper grid of terms. texts is the lower grid showing the selected term's text rows.
     */
    private BillList terms;
    private BillList texts;

    /**
     * The form's "保存" button contains no 客户, so it yields no text row. The four texts are 客户,
     * 客户名称, 客户管理 and the prompt 客户已保存. Matching must come before fill, because fill writes new
     * names into the rows that matching created.
     */
    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TermExample.cloud("hr_cloud", "hr", "人力云");
        TermExample.app("hr_app", "hrbase", "人力基础", "hr_cloud");
        TermExample.design("T_META_FORMDESIGN", "form_employee", "hr_employee", "hr_app", null, new String[][]{
                {"customer", "FieldAp", "客户名称", "Customer name"}, {"save", "ButtonAp", "保存", "Save"}});
        TermExample.design("T_META_ENTITYDESIGN", "ent_employee", "hr_employee", "hr_app", null, new String[][]{
                {"customer", "TextField", "客户", "Customer"}});
        TermExample.design("T_META_APPDESIGN", "hr_app", "hrbase", "hr_app", null, new String[][]{
                {"menu", "MenuItem", "客户管理", "Customers"}});
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("cts_termproject");
        project.set("number", "hr_tips");
        project.set("appid", "hr_app");
        SaveServiceHelper.save(new DynamicObject[]{project});
        term = TestSupport.term("客户", "顾客", TestSupport.ZH_CN, "hr_cloud", "hr_app");
        list = TestSupport.openTermList();
        terms = list.getControl(MetaDataConst.BILLLISTAP);
        texts = list.getControl(MetaDataConst.BILLLISTAP1);
        terms.select(term);
        list.clickItem(MetaDataConst.BTN_MATCHING);
        terms.select(term);
        list.clickItem(MetaDataConst.BTN_FILL);
        list.answerConfirm(MessageBoxResult.Yes);
    }

    /**
     * Selects the term, then its shown text rows with these texts (all when none given), and clicks the item.
     */
    private void act(String item, String... wordcomps) {
        // The term must be selected first, since the text grid shows only that term's rows. A name
        // that matches no row, such as "none", leaves no text selected.
        terms.select(term);
        texts.select(texts.getData().stream()
                .filter(row -> wordcomps.length == 0 || Arrays.asList(wordcomps).contains(row.getString("wordcomp")))
                .map(DynamicObject::getPkValue).toArray());
        list.clickItem(item);
    }

    private static List<String> rows(String sql) {
        // Joins every column of a row with '|'. An empty string shows as nothing between two bars,
        // as in "ent_employee||0".
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append('|').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    private static String termStatus() {
        // First row of the term table, which holds the single term of these tests.
        return rows("SELECT fwordstatus FROM t_cts_termword").get(0);
    }

    @Test
    void replaceAppliesTheNewTextsAndLogsThem() {
        // Replacing all four texts writes three design texts to the applied-resource table and the
        // prompt to the custom prompt table. Each text row and the term go to status 3, and each
        // text gets a type-3 log of version 1 with one apply log per source.
        act(MetaDataConst.BTN_REPLACE);

        assertEquals(List.of("ent_employee|customer|顾客", "form_employee|customer|顾客名称", "hr_app|menu|顾客管理"), rows(APPLIED));
        assertEquals(List.of("hr_tips|hr_tips.save|zh_CN|顾客已保存"), rows(PROMPTS));
        assertEquals(List.of("ent_employee|顾客|3", "form_employee|顾客名称|3", "hr_app|顾客管理|3", "hr_tips|顾客已保存|3"), rows(TEXTS));
        assertEquals("3", termStatus());
        assertEquals(List.of("客户|3|1", "客户名称|3|1", "客户已保存|3|1", "客户管理|3|1"), rows(LOGS));
        assertEquals(List.of("App/Menu|hr_app|hr_cloud|顾客管理|客户管理", "hr_employee|hr_app|hr_cloud|顾客名称|客户名称",
                        "hr_employee|hr_app|hr_cloud|顾客|客户", "hr_tips|hr_app|hr_cloud|顾客已保存|客户已保存"),
                rows("SELECT a.fsourcenumber, a.fappid, a.fcloudid, a.fnewname, l.ftermwordcomp FROM t_cts_termwordapplylog a "
                        + "JOIN t_cts_termwordlog l ON l.fid = a.ftermwordlogid ORDER BY a.fsourcenumber, a.fnewname DESC"));
        assertEquals(List.of(), list.getNotifications());
    }

    /**
     * The checks run in order: a term must be selected, a text must be selected, and revert needs
     * texts in status 3 or 4. A second replace of an already replaced text is refused and adds no
     * second log.
     */
    @Test
    void replaceAndRevertRefuseWrongSelections() {
        terms.select();
        list.clickItem(MetaDataConst.BTN_REPLACE);
        assertEquals("tip: 请选择要执行的数据。", list.lastNotification());
        act(MetaDataConst.BTN_REPLACE, "none");
        assertEquals("tip: 请选择需要替换的词条。", list.lastNotification());
        act(MetaDataConst.BTN_REVERT, "none");
        assertEquals("tip: 请选择需要恢复的词条。", list.lastNotification());
        act(MetaDataConst.BTN_REVERT, "客户名称");
        assertEquals("tip: 请选择“已替换”或“部分替换”状态的词条。", list.lastNotification());
        assertEquals(List.of(), list.getConfirms());

        act(MetaDataConst.BTN_REPLACE, "客户名称");
        act(MetaDataConst.BTN_REPLACE, "客户名称");
        assertEquals("tip: 请选择“待替换或部分替换”状态的词条。", list.lastNotification());
        assertEquals(List.of("客户名称|3|1"), rows(LOGS));
    }

    @Test
    void failedTextsStayPendingAndTheTermIsPartlyReplaced() {
        // Deleting the entity design makes its text fail. That text stays at status 1 with its new
        // name and gets no log, while the others are replaced and the term gets status 4.
        DB.update(DBRoute.meta, "DELETE FROM T_META_ENTITYDESIGN WHERE FID = 'ent_employee'", null);
        act(MetaDataConst.BTN_REPLACE);

        assertEquals(List.of("ent_employee|顾客|1", "form_employee|顾客名称|3", "hr_app|顾客管理|3", "hr_tips|顾客已保存|3"), rows(TEXTS));
        assertEquals("4", termStatus());
        assertEquals(List.of("客户名称|3|1", "客户已保存|3|1", "客户管理|3|1"), rows(LOGS));
    }

    @Test
    void logVersionCountsUpPerTermAndText() {
        // Each replace or revert of a text adds a log one version higher for that text alone. 客户名称
        // goes through replace (v1, type 3), revert (v2, type 4) and replace (v3), while 客户管理
        // stays at v1. The fill between them is answered No.
        act(MetaDataConst.BTN_REPLACE, "客户名称", "客户管理");
        act(MetaDataConst.BTN_REVERT, "客户名称");
        list.answerConfirm(MessageBoxResult.Yes);
        terms.select(term);
        list.clickItem(MetaDataConst.BTN_FILL);
        list.answerConfirm(MessageBoxResult.No);
        act(MetaDataConst.BTN_REPLACE, "客户名称");

        assertEquals(List.of("客户名称|3|1", "客户名称|4|2", "客户名称|3|3", "客户管理|3|1"), rows(LOGS));
    }

    @Test
    void revertRestoresTheFactoryTextsAfterConfirm() {
        act(MetaDataConst.BTN_REPLACE);
        act(MetaDataConst.BTN_REVERT);
        assertEquals("选中的4条记录将会清除新名称并恢复至出厂名称，确定恢复？", list.getConfirms().get(0).message);
        list.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(3, rows(APPLIED).size());
        assertEquals("3", termStatus());

        act(MetaDataConst.BTN_REVERT);
        list.answerConfirm(MessageBoxResult.Yes);

        // After Yes, the applied and custom prompt texts are gone, and every text row loses its
        // new name and goes to status 0, as does the term. Each text gets a type-4 log of version
        // 2 following its replace log.
        assertEquals(List.of(), rows(APPLIED));
        assertEquals(List.of(), rows(PROMPTS));
        assertEquals(List.of("ent_employee||0", "form_employee||0", "hr_app||0", "hr_tips||0"), rows(TEXTS));
        assertEquals("0", termStatus());
        assertEquals(List.of("客户|4|2", "客户名称|4|2", "客户已保存|4|2", "客户管理|4|2"),
                rows(LOGS.replace("ORDER", "WHERE ftype = '4' ORDER")));
    }

    @Test
    void aPartlyReplacedTextRevertsOnlyItsReplacedRows() {
        // Only 客户名称 is replaced. A second form with the same text is then matched, so the text now
        // has one replaced row and one pending row with the new name at 1.
        act(MetaDataConst.BTN_REPLACE, "客户名称");
        TermExample.design("T_META_FORMDESIGN", "form_visitor", "hr_visitor", "hr_app", null, new String[][]{
                {"customer", "FieldAp", "客户名称", "Customer name"}});
        terms.select(term);
        list.clickItem(MetaDataConst.BTN_MATCHING);
        assertTrue(rows(TEXTS).contains("form_visitor|顾客名称|1"));

        act(MetaDataConst.BTN_REVERT, "客户名称");
        list.answerConfirm(MessageBoxResult.Yes);

        // Revert clears only the replaced form_employee row. form_visitor keeps its pending new
        // name, so the term goes back to status 1.
        assertEquals(List.of("form_employee||0", "form_visitor|顾客名称|1"), rows(TEXTS.replace("ORDER", "WHERE fsubjectid LIKE 'form%' ORDER")));
        assertEquals("1", termStatus());
    }

    @Test
    void changeLogListsReplaceAndRevertLogsNewestFirst() {
        // Without the permission item the log button only shows an error. Granting it is required
        // before the log list opens.
        list.clickItem(MetaDataConst.BTN_CHECK_LOG);
        assertEquals("error: 没有查看日志权限，请联系管理员。", list.lastNotification());
        TermExample.grant(MetaDataConst.PERMITEM_CHECK_LOG);
        act(MetaDataConst.BTN_REPLACE, "客户名称");
        act(MetaDataConst.BTN_REVERT, "客户名称");
        list.answerConfirm(MessageBoxResult.Yes);
        long other = TestSupport.term("供应商", "供货商", TestSupport.ZH_CN, "hr_cloud", "hr_app");
        // Two logs are inserted by hand: a type-1 log for this term and a type-3 log for the other
        // term. This checks which types, and which terms, the log list shows.
        DB.update(DBRoute.base, "INSERT INTO t_cts_termwordlog (fid, fwordid, ftermwordcomp, fversion, ftype, fenable) VALUES "
                + "(1, ?, '客户', 1, '1', '1'), (2, ?, '供应商', 1, '3', '1')", new Object[]{term, other});

        terms.select(term);
        list.clickItem(MetaDataConst.BTN_CHECK_LOG);
        BillList logs = list.lastShownForm().getControl(MetaDataConst.BILLLISTAP);
        List<String> shown = new ArrayList<>();
        logs.getData().forEach(log -> shown.add(log.getString("type") + log.getString("version") + log.getString("typehyperlink")));
        // Each entry is type, version and link text. Only the revert (4, v2) and replace (3, v1)
        // logs of 客户名称 appear, newest first, and the inserted type-1 log is not listed.
        assertEquals(List.of("42查看详情", "31查看详情"), shown);

        // Row 1 is the replace log. Its detail list holds the one apply log written for
        // hr_employee, pointing back to that log's id.
        logs.clickHyperLink("typehyperlink", 1);
        BillList applyLogs = list.lastShownForm().lastShownForm().getControl(MetaDataConst.BILLLISTAP);
        assertEquals("cts_termwordapplylog", applyLogs.getEntityId());
        assertEquals(1, applyLogs.getData().size());
        DynamicObject applied = applyLogs.getData().get(0);
        assertEquals("hr_employee|顾客名称|" + logs.getData().get(1).getPkValue(), applied.getString("sourcenumber") + "|"
                + applied.getString("newname") + "|" + applied.getString("termwordlogid"));

        // With no term selected, the list takes the logs of all terms: the two of 客户 plus the
        // other term's type-3 log, still without the type-1 one.
        terms.select();
        list.clickItem(MetaDataConst.BTN_CHECK_LOG);
        assertEquals(3, ((BillList) list.lastShownForm().getControl(MetaDataConst.BILLLISTAP)).getData().size());
    }

    /**
     * A task whose run is the test's: the user clicks it in the task panel while it runs.
     */
    public static class PanelClickedTask extends AbstractTask {
        /**
         * Set by a test before the job starts. Whatever it does runs while the job counts as
         * running.
         */
        static Runnable whileRunning;

        @Override
        public void execute(RequestContext requestContext, Map<String, Object> map) {
            whileRunning.run();
        }
    }

    @Test
    void taskPanelClickShowsProgressWhileRunningAndDoneAfter() {
        // A "termWordCompTask" cache entry marks a term replace as running, and even revert is
        // refused until it is removed.
        CacheHelper.getIntlTermCache().put("termWordCompTask", "term_replace", 60);
        act(MetaDataConst.BTN_REVERT);
        assertEquals("tip: 有正在进行的术语重命名任务，请稍后再试。", list.lastNotification());
        CacheHelper.getIntlTermCache().remove("termWordCompTask");

        Set<String> before = JobForm.listTasks();
        String[] taskId = new String[1];
        // Runs inside the job: it finds the job's id as the one task not listed before the start.
        // The first click opens a progress form carrying that id, and a second click opens no new
        // form. After the list is closed, a click can only show a message.
        PanelClickedTask.whileRunning = () -> {
            Set<String> tasks = JobForm.listTasks();
            tasks.removeAll(before);
            taskId[0] = tasks.iterator().next();
            JobForm.clickTask(taskId[0]);
            FormView progress = list.lastShownForm();
            assertEquals("sch_taskprogress", progress.getFormShowParameter().getFormId());
            assertEquals(taskId[0], progress.getFormShowParameter().getCustomParam("sch_taskid"));
            JobForm.clickTask(taskId[0]);
            assertEquals(progress, list.lastShownForm());
            list.close();
            JobForm.clickTask(taskId[0]);
        };
        JobFormInfoHelper.buildJobFormInfo("panel", PanelClickedTask.class.getName(), null, list, new HashMap<>());
        FormView menu = (FormView) list.getParentView();
        // The message lands on the list's parent view, because the list that started the task was
        // closed.
        assertEquals("message: 启动任务的页面已经关闭，不能再打开进度界面。", menu.lastNotification());

        // Once the job has finished, a click reports it done and the task is no longer listed.
        JobForm.clickTask(taskId[0]);
        assertEquals("message: 任务已完成。", menu.lastNotification());
        assertFalse(JobForm.listTasks().contains(taskId[0]));
    }
}
