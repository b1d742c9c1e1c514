/*
 * Tests the prompt-word list: the extract button opens a tree of clouds and apps, choosing apps
 * and pressing OK starts an update in a progress form, and the update saves one prompt-word row
 * for each pair of a prompt text and a term it contains, in the chosen apps only. The tests then
 * drive fill, replace, revert and the text form on those rows, checking the grid's wordstatus
 * values ("1" after fill, "3" after replace, empty after revert) and the rows written to
 * T_INT_PROMPTCUSTOM. The choose and update helpers need the tree already shown by btn_extract.
 * promptWords, byKey, shown and custom read the results back as sorted strings so that the
 * assertions do not depend on row order.
 */
package kd.bos.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.TermExample;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.helper.CacheHelper;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.test.TestSupport;

/**
 * Jobs 19 (update prompt words from chosen apps) and 20 (list, fill, replace, revert) of the prompt-word list.
 * zh_CN prompt texts: resources/pw_tips_zh_CN.properties and fi_prompt_zh_CN.properties (test resources).
 */
class PromptWordUpdateReplaceTest {

    /**
     * Each row becomes "resid locale text project" in custom(). Ordering by resource id and then
     * text keeps the list stable when one resource holds two replaced texts, as hr_2 does after a
     * replace.
     */
    private static final String CUSTOM = "SELECT FRESID, FLOCALEID, FTEXT, FPROJECTNUMBER FROM T_INT_PROMPTCUSTOM ORDER BY FRESID, FTEXT";

    /**
     * Sets up two clouds: hr_cloud with hrbase and hrpay, and fi_cloud with gl. Only hr_app and
     * fi_app get a project, mapping the prompt projects pw_tips and fi_prompt to them. 客户 is
     * limited to hr_app, while 供应商 and 保存 carry only a cloud and no app.
     */
    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TermExample.cloud("hr_cloud", "hr", "人力云");
        TermExample.app("hr_app", "hrbase", "人力基础", "hr_cloud");
        TermExample.app("hr_app2", "hrpay", "薪酬", "hr_cloud");
        TermExample.cloud("fi_cloud", "fi", "财务云");
        TermExample.app("fi_app", "gl", "总账", "fi_cloud");
        project("pw_tips", "hr_app");
        project("fi_prompt", "fi_app");
        TestSupport.term("客户", "顾客", TestSupport.ZH_CN, "hr_cloud", "hr_app");
        TestSupport.term("供应商", "供货商", TestSupport.ZH_CN, "hr_cloud", null);
        TestSupport.term("保存", "储存", TestSupport.ZH_CN, "fi_cloud", null);
    }

    /**
     * hr_app2 (薪酬) is missing from the expected tree, and it is the one app set up without a
     * project. hr_2 contains both 客户 and 供应商, so it yields two rows, one per term. Each of these
     * words reaches the prompt texts through its cloud alone, with no app.
     */
    @Test
    void updateSavesPromptWordsOfChosenAppsContainingTerms() {
        ListView list = TestSupport.openList("cts_term_promptword");
        list.clickItem("btn_extract");
        FormView tree = list.lastShownForm();
        assertEquals("cts_term_choosetree", tree.getFormShowParameter().getFormId());
        TreeView all = tree.getControl("tree_all");
        Map<String, List<String>> shown = new TreeMap<>();
        all.getRoot().getChildren().forEach(c -> shown.put(c.getText(), c.getChildren().stream().map(a -> a.getText()).toList()));
        assertEquals(Map.of("人力云", List.of("人力基础"), "财务云", List.of("总账")), shown);

        FormView progress = choose(list, "hr_app", "fi_app");
        assertEquals("cts_promptprogress", progress.getFormShowParameter().getFormId());
        // tick() returns 100 once the whole update has run inside it.
        assertEquals(100, ((ProgressBar) progress.getControl("progressbarap")).tick());
        assertEquals("更新成功", ((Label) progress.getControl("title")).getText());
        assertEquals(Set.of("hr_1 客户 请选择客户。", "hr_2 客户 客户与供应商不能相同。", "hr_2 供应商 客户与供应商不能相同。",
                "fi_2 保存 凭证已保存。"), promptWords());
    }

    /**
     * Pressing OK with nothing chosen only shows a tip and leaves the tree open. Adding both apps
     * and then deleting fi_app from tree_select leaves hr_app alone as the tree's return data.
     */
    @Test
    void chooseTreeAddsDeletesAndNeedsAnApp() {
        ListView list = TestSupport.openList("cts_term_promptword");
        list.clickItem("btn_extract");
        FormView tree = list.lastShownForm();
        tree.click("btnok");
        assertEquals("tip: 请选择提示语应用范围。", tree.lastNotification());
        assertFalse(tree.isClosed());

        ((TreeView) tree.getControl("tree_all")).selectNodes("hr_app", "fi_app");
        tree.click("btn_addnode");
        TreeView chosen = tree.getControl("tree_select");
        chosen.selectNodes("fi_app");
        tree.click("btn_delnode");
        assertTrue(chosen.getRoot().getTreeNode("fi_app", 3) == null && chosen.getRoot().getTreeNode("hr_app", 3) != null);
        tree.click("btnok");
        assertTrue(tree.isClosed());
        assertEquals(Set.of("hr_app"), Set.copyOf((Set<?>) tree.getReturnData()));
        assertEquals(Set.of("hr_1 客户 请选择客户。", "hr_2 客户 客户与供应商不能相同。", "hr_2 供应商 客户与供应商不能相同。"), promptWords());

        // an update under way: the button shows its progress again instead of the tree
        list.clickItem("btn_extract");
        FormView again = list.lastShownForm();
        assertEquals("cts_promptprogress", again.getFormShowParameter().getFormId());
        // the first progress form finishes the update; one opened with nothing under way fails
        assertEquals(100, ((ProgressBar) list.getShownForms().get(1).getControl("progressbarap")).tick());
        ((ProgressBar) again.getControl("progressbarap")).tick();
        assertEquals("更新失败", ((Label) again.getControl("title")).getText());
    }

    /**
     * The projects are deleted after the app is chosen but before OK, so the check happens at OK.
     * The list shows the error, no progress form opens (only the tree was ever shown), and nothing
     * is saved.
     */
    @Test
    void updateWithoutProjectFails() {
        ListView list = TestSupport.openList("cts_term_promptword");
        list.clickItem("btn_extract");
        FormView tree = list.lastShownForm();
        ((TreeView) tree.getControl("tree_all")).selectNodes("hr_app");
        tree.click("btn_addnode");
        DB.update(DBRoute.basedata, "DELETE FROM t_cts_termproject", null);
        tree.click("btnok");
        assertEquals("error: 更新失败，请预置应用下工程信息。", list.lastNotification());
        assertEquals(1, list.getShownForms().size());
        assertTrue(promptWords().isEmpty());
    }

    /**
     * Four en_US translations under pw_tips: k1 to k3 contain "customer" and k4 contains no term.
     * A first update and a fill give k1 to k3 a filled new name. Then k1 is deleted and k2's text
     * is changed before a second update.
     */
    @Test
    void updateKeepsResetsAndDeletesSavedPromptWords() {
        TestSupport.term("customer", "client", TestSupport.EN_US, "hr_cloud", "hr_app");
        translation("k1", "Select a customer.");
        translation("k2", "The customer exists.");
        translation("k3", "No customer found.");
        translation("k4", "Saved.");
        ListView list = TestSupport.openList("cts_term_promptword");
        list.search(Map.of("lanid.name", List.of(TestSupport.EN_US)), null);
        update(list, "hr_app");
        BillList rows = list.getControl("billlistap");
        rows.select(rows.getData().stream().map(DynamicObject::getPkValue).toArray());
        list.clickItem("btn_fill");
        Map<String, DynamicObject> before = byKey();

        DB.update(DBRoute.base, "DELETE FROM T_INT_PROMPTWORDTRAN_L WHERE FRESID = 'k1'", null);
        DB.update(DBRoute.base, "UPDATE T_INT_PROMPTWORDTRAN_L SET FTRANSLATION = 'The customer is known.' WHERE FRESID = 'k2'", null);
        update(list, "hr_app");
        Map<String, DynamicObject> after = byKey();
        // k1's row goes with its text, and k4 never had one. k2 keeps its id but takes the new
        // text, losing its filled name with status "0". Only k2's text changed, and k3 keeps its
        // fill ("No client found.", status "1").
        assertEquals(Set.of("k2", "k3"), after.keySet());
        assertEquals(before.get("k2").getPkValue(), after.get("k2").getPkValue());
        assertEquals(List.of("The customer is known.", "", "0"), texts(after.get("k2")));
        assertEquals(before.get("k3").getPkValue(), after.get("k3").getPkValue());
        assertEquals(List.of("No customer found.", "No client found.", "1"), texts(after.get("k3")));
    }

    /**
     * The grid shows one row per prompt text: hr_2's two term rows show as one, so three rows
     * stand for four records.
     */
    @Test
    void listFillReplaceRevertAndOpenText() {
        ListView list = TestSupport.openList("cts_term_promptword");
        update(list, "hr_app", "fi_app");
        BillList rows = list.getControl("billlistap");
        assertEquals(Set.of("请选择客户。 ", "客户与供应商不能相同。 ", "凭证已保存。 "), shown(rows));

        selectAll(rows);
        list.clickItem("btn_fill");
        assertEquals("success: 填充术语成功。", list.lastNotification());
        assertEquals(Set.of("请选择客户。 1", "客户与供应商不能相同。 1", "凭证已保存。 1"), shown(rows));

        selectAll(rows);
        list.clickItem("btn_replace");
        assertEquals(Set.of("请选择客户。 3", "客户与供应商不能相同。 3", "凭证已保存。 3"), shown(rows));
        // Replace writes one custom row for each term of a text, replacing only that term. hr_2
        // gets two rows: one with 供应商 replaced and one with 客户 replaced.
        assertEquals(List.of("fi_2 zh_CN 凭证已储存。 fi_prompt", "hr_1 zh_CN 请选择顾客。 pw_tips",
                "hr_2 zh_CN 客户与供货商不能相同。 pw_tips", "hr_2 zh_CN 顾客与供应商不能相同。 pw_tips"), custom());

        selectAll(rows);
        list.clickItem("btn_revert");
        // The confirm counts the three grid rows. After Yes, every custom text is deleted and
        // every record's new name is cleared.
        assertEquals("选中的3条记录将会清除新名称并恢复至出厂名称，确定恢复？", list.getConfirms().get(0).message);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Set.of("请选择客户。 ", "客户与供应商不能相同。 ", "凭证已保存。 "), shown(rows));
        assertTrue(custom().isEmpty());
        assertTrue(byKey().values().stream().allMatch(r -> r.getString("wordcompcust").isEmpty()));

        // The fseq hyperlink opens the text form bound to the clicked row's record.
        rows.clickHyperLink("fseq", 0);
        FormView text = list.lastShownForm();
        assertEquals("cts_termwordcomp_form", text.getFormShowParameter().getFormId());
        assertEquals(rows.getData().get(0).getPkValue(), text.getModel().getDataEntity().getPkValue());
    }

    /**
     * hr_app2 gets a project and a 客户 term of its own, so the update covers three apps. The
     * failure is forced after fill and before replace, so that only the replace step of fi_app can
     * break.
     */
    @Test
    void replaceReportsAFailedAppAndMarksOnlyTheAppsReplaced() {
        TestSupport.term("客户", "顾客", TestSupport.ZH_CN, "hr_cloud", "hr_app2");
        project("hr_tips", "hr_app2");
        ListView list = TestSupport.openList("cts_term_promptword");
        update(list, "hr_app", "fi_app", "hr_app2");
        BillList rows = list.getControl("billlistap");
        selectAll(rows);
        list.clickItem("btn_fill");
        // the prompt store keeps resource ids of up to 200 characters: fi_app, the second of the three apps, fails
        DB.update(DBRoute.basedata, "UPDATE t_cts_termwordcomp SET fkey = REPEAT('k', 201) WHERE fappid = 'fi_app'", null);
        selectAll(rows);
        list.clickItem("btn_replace");
        assertTrue(list.lastNotification().startsWith("error: 提示语重命名: 任务异常:"), list.lastNotification());
        // hr_app2 comes after fi_app and is still replaced ("客户已保存" shows 3). fi_app's text stays
        // filled at 1, so one failed app neither stops the others nor gets marked.
        assertEquals(Set.of("请选择客户。 3", "客户与供应商不能相同。 3", "客户已保存 3", "凭证已保存。 1"), shown(rows));
    }

    /**
     * Each action checks its rows in turn: there must be a selection, replace needs rows in status
     * 1, fill needs rows with an empty new name (so a second fill is refused), and revert needs
     * rows in status 3.
     */
    @Test
    void listActionsNeedRightRowsAndNoRunningTask() {
        ListView list = TestSupport.openList("cts_term_promptword");
        update(list, "hr_app");
        BillList rows = list.getControl("billlistap");
        list.clickItem("btn_fill");
        assertEquals("tip: 请选择要填充的数据。", list.lastNotification());
        list.clickItem("btn_replace");
        assertEquals("tip: 请选择要操作的数据。", list.lastNotification());
        selectAll(rows);
        list.clickItem("btn_replace");
        assertEquals("tip: 请选择“待替换”状态的提示语。", list.lastNotification());
        selectAll(rows);
        list.clickItem("btn_fill");
        selectAll(rows);
        list.clickItem("btn_fill");
        assertEquals("tip: 请选择新提示语为空的词条。", list.lastNotification());
        selectAll(rows);
        list.clickItem("btn_revert");
        assertEquals("tip: 请选择“已替换”状态的提示语。", list.lastNotification());

        // A "promptWordTask" entry in the term cache marks a replace as running, and replace
        // refuses to start until it is removed.
        CacheHelper.getIntlTermCache().put("promptWordTask", "prompt_replace", 1000);
        selectAll(rows);
        list.clickItem("btn_replace");
        assertEquals("tip: 有正在进行的提示语重命名任务，请稍后再试。", list.lastNotification());
        CacheHelper.getIntlTermCache().remove("promptWordTask");

        selectAll(rows);
        list.clickItem("btn_replace");
        selectAll(rows);
        list.clickItem("btn_revert");
        // Answering No to the revert confirm changes nothing: both grid rows stay at 3 and the
        // three custom rows remain (one for hr_1 and two for hr_2).
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(Set.of("请选择客户。 3", "客户与供应商不能相同。 3"), shown(rows));
        assertEquals(3, custom().size());
    }

    /**
     * Grid order is not fixed, so the row index is found by key. hr_2 is the text holding two
     * terms. Saving a new name in the text form writes it, with status 1, to both merged records
     * of that text.
     */
    @Test
    void textFormSetsNewNameOfAllMergedPromptWords() {
        ListView list = TestSupport.openList("cts_term_promptword");
        update(list, "hr_app");
        BillList rows = list.getControl("billlistap");
        int row = rows.getData().get(0).getString("key").equals("hr_2") ? 0 : 1;
        rows.clickHyperLink("fseq", row);
        FormView text = list.lastShownForm();
        text.getModel().setValue("wordcompcust", "顾客与供货商不能相同。");
        text.invokeOperation("save");
        assertTrue(text.isClosed());
        List<DynamicObject> merged = QueryServiceHelper.query("cts_term_promptword", "wordcompcust, wordstatus",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("key", "=", "hr_2")});
        assertEquals(2, merged.size());
        merged.forEach(r -> assertEquals("顾客与供货商不能相同。 1", r.getString("wordcompcust") + " " + r.getString("wordstatus")));
    }

    /**
     * The number is used both as number and as name. appid links the project's prompt texts to an
     * app, which the update needs.
     */
    private static void project(String number, String appId) {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("cts_termproject");
        project.set("number", number);
        project.set("name", number);
        project.set("appid", appId);
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /**
     * Adds an en_US translation in project pw_tips, with the resource id also used as the row id,
     * so each resId can be inserted only once per test.
     */
    private static void translation(String resId, String text) {
        DB.update(DBRoute.base, "INSERT INTO T_INT_PROMPTWORDTRAN_L (FID, FPROJECTNUMBER, FRESID, FLOCALEID, FTRANSLATION) VALUES (?, ?, ?, ?, ?)",
                new Object[]{resId, "pw_tips", resId, "en_US", text});
    }

    /**
     * btn_extract, the apps chosen in the tree and OK: the progress form the list shows.
     */
    private static FormView choose(ListView list, String... appIds) {
        FormView tree = list.lastShownForm();
        ((TreeView) tree.getControl("tree_all")).selectNodes(appIds);
        tree.click("btn_addnode");
        tree.click("btnok");
        return list.lastShownForm();
    }

    /**
     * A whole update: choose the apps, let the progress end and close it (the list reloads).
     */
    private static void update(ListView list, String... appIds) {
        list.clickItem("btn_extract");
        FormView progress = choose(list, appIds);
        ((ProgressBar) progress.getControl("progressbarap")).tick();
        progress.close();
    }

    private static void selectAll(BillList rows) {
        // Selects by primary key every row the grid currently holds.
        rows.select(rows.getData().stream().map(DynamicObject::getPkValue).toArray());
    }

    /**
     * Renders each grid row as "text status". A TreeSet would fold equal rows together, so the
     * size check makes sure two grid rows never render the same, which would let the set
     * comparison hide a duplicate.
     */
    private static Set<String> shown(BillList rows) {
        Set<String> shown = new TreeSet<>();
        rows.getData().forEach(r -> shown.add(r.getString("wordcomp") + " " + r.getString("wordstatus")));
        assertEquals(rows.getData().size(), shown.size());
        return shown;
    }

    /**
     * Reads every prompt-word record as "key term text", with the term taken through the wordid
     * reference. The grid's merging of rows does not apply here, so hr_2 appears once per term.
     */
    private static Set<String> promptWords() {
        Set<String> words = new TreeSet<>();
        QueryServiceHelper.query("cts_term_promptword", "key, wordid.termword, wordcomp", null)
                .forEach(r -> words.add(r.getString("key") + " " + r.getString("wordid.termword") + " " + r.getString("wordcomp")));
        return words;
    }

    /**
     * Keyed by resource key. When one key has several records, as hr_2 does with two terms, the
     * record queried last replaces the others.
     */
    private static Map<String, DynamicObject> byKey() {
        Map<String, DynamicObject> rows = new TreeMap<>();
        QueryServiceHelper.query("cts_term_promptword", "id, key, wordcomp, wordcompcust, wordstatus", null).forEach(r -> rows.put(r.getString("key"), r));
        return rows;
    }

    private static List<String> texts(DynamicObject row) {
        return List.of(row.getString("wordcomp"), row.getString("wordcompcust"), row.getString("wordstatus"));
    }

    private static List<String> custom() {
        // Collects the CUSTOM query rows in their SQL order as space-joined strings.
        return DB.query(DBRoute.base, CUSTOM, rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
            }
            return rows;
        });
    }
}
