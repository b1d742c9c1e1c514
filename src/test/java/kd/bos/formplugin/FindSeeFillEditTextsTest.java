/*
 * Drives the term list through TestSupport: before each test the store is reset and seeded with
 * one cloud of two apps, form, entity and app designs whose texts contain the same word, a prompt
 * project with an English translation, and two terms on that word, one bound to hr_app and one to
 * the whole cloud. Tests act only through list selection, button clicks, confirm answers and form
 * saves, then check results by reading t_cts_termword and t_cts_termwordcomp directly and by
 * reading the texts grid. Helpers format rows as strings in fixed orders, so a whole result can be
 * compared in one assert.
 */
package kd.bos.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.TermExample;
import kd.bos.form.MessageBoxResult;
import kd.bos.helper.CacheHelper;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.test.TestSupport;

/**
 * Jobs 6-9 of the term list: find the texts that contain a term, see them, fill and edit their new names.
 * A cloud with two apps; sal_order's form extends hr_employee's (FPARENTID); hr_app has a prompt project.
 */
class FindSeeFillEditTextsTest {

    /**
     * The texts a find must record for the term bound to hr_app, written in rows() format and
     * already in its order; f_ext, whose parent is f_emp, is listed here under hr_app as well as
     * under sal_app in SAL_TEXTS.
     */
    private static final String[] HR_TEXTS = {"ENTITY e_emp customer 客户名称 @hr_app", "FORM f_emp customer 客户名称 @hr_app",
            "FORM f_ext contact 客户联系人 @hr_app", "FORM f_ext customer 客户名称 @hr_app", "MENU hr_app menu_cust 客户管理 @hr_app",
            "PROMPT hr_prompt msg_nocust 客户不存在 @hr_app"};
    /**
     * Texts only the cloud-wide term finds besides HR_TEXTS; findTexts sorts the union of both
     * arrays before comparing.
     */
    private static final String[] SAL_TEXTS = {"ENTITY e_ord contact 客户联系人 @sal_app", "FORM f_ext contact 客户联系人 @sal_app",
            "FORM f_ext customer 客户名称 @sal_app", "MENU sal_app menu_ord 客户订单 @sal_app"};

    /**
     * Ids of the two terms on the same word: appTerm names hr_app, cloudTerm has no app and so
     * covers both apps.
     */
    private long appTerm;
    private long cloudTerm;
    private ListView list;
    private BillList terms;
    /**
     * The second grid, listing the found texts of the selected terms.
     */
    private BillList texts;

    @BeforeEach
    void seed() {
        TestSupport.reset();
        TermExample.cloud("hr_cloud", "hr", "人力云");
        TermExample.app("hr_app", "hrbase", "人力基础", "hr_cloud");
        TermExample.app("sal_app", "salbase", "销售", "hr_cloud");
        TermExample.design("T_META_FORMDESIGN", "f_emp", "hr_employee", "hr_app", null, new String[][]{
                {"customer", "FieldAp", "客户名称", "Customer name"}, {"save", "ButtonAp", "保存", "Save"}});
        TermExample.design("T_META_ENTITYDESIGN", "e_emp", "hr_employee", "hr_app", null, new String[][]{
                {"customer", "BasedataField", "客户名称", "Customer name"}});
        // The FPARENTID f_emp makes this sal_order form an extension of the hr_employee form.
        TermExample.design("T_META_FORMDESIGN", "f_ext", "sal_order", "sal_app", "f_emp", new String[][]{
                {"customer", "FieldAp", "客户名称", "Customer name"}, {"contact", "FieldAp", "客户联系人", "Customer contact"}});
        TermExample.design("T_META_ENTITYDESIGN", "e_ord", "sal_order", "sal_app", null, new String[][]{
                {"contact", "TextField", "客户联系人", "Customer contact"}});
        // App designs use the app id as their own id and hold the menu texts.
        TermExample.design("T_META_APPDESIGN", "hr_app", "hrbase", "hr_app", null, new String[][]{
                {"menu_cust", "MenuAp", "客户管理", "Customer management"}});
        TermExample.design("T_META_APPDESIGN", "sal_app", "salbase", "sal_app", null, new String[][]{
                {"menu_ord", "MenuAp", "客户订单", "Customer orders"}});
        sql("INSERT INTO t_cts_termproject (fid, fnumber, fname, fappid) VALUES (1, 'hr_prompt', '人力提示', 'hr_app')");
        // The en_US translation of msg_nocust is what a find with the English term records for
        // this prompt.
        sql("INSERT INTO T_INT_PROMPTWORDTRAN_L (FID, FPROJECTNUMBER, FRESID, FLOCALEID, FTRANSLATION) "
                + "VALUES ('1', 'hr_prompt', 'msg_nocust', 'en_US', 'Customer does not exist')");
        appTerm = TestSupport.term("客户", "顾客", TestSupport.ZH_CN, "hr_cloud", "hr_app");
        cloudTerm = TestSupport.term("客户", "客人", TestSupport.ZH_CN, "hr_cloud", null);
        list = TestSupport.openTermList();
        terms = list.getControl("billlistap");
        texts = list.getControl("billlistap1");
    }

    @Test
    void findTexts() {
        // The status is set to 1 first so the find can be seen to reset it.
        sql("UPDATE t_cts_termword SET fwordstatus = '1' WHERE fid = " + appTerm);
        list.clickItem("btn_refresh");
        assertEquals("1", shownStatus(appTerm));

        find(appTerm, cloudTerm);
        assertEquals(List.of(HR_TEXTS), rows(appTerm));
        List<String> all = new ArrayList<>(List.of(HR_TEXTS));
        all.addAll(List.of(SAL_TEXTS));
        all.sort(null);
        // The cloud-wide term gets every text of both apps, so its rows equal the sorted union.
        assertEquals(all, rows(cloudTerm));
        assertEquals("0", status(appTerm));
        // The grid row is refreshed by the find itself and shows the stored status 0 as an empty
        // value.
        assertEquals("", shownStatus(appTerm));
        assertTrue(list.getNotifications().isEmpty());

        // Names menu_cust for both terms; a second find must keep the existing rows, same ids and
        // new names, and now sets appTerm to 1.
        sql("UPDATE t_cts_termwordcomp SET fwordcompcust = '顾客管理', fwordstatus = '1' WHERE fkey = 'menu_cust'");
        Map<String, String> before = idsAndNames();
        find(appTerm, cloudTerm);
        assertEquals(before, idsAndNames());
        assertEquals("1", status(appTerm));
    }

    @Test
    void findTextsBranchesAndMistakes() {
        long english = TestSupport.term("Customer", "Client", TestSupport.EN_US, "hr_cloud", "hr_app");
        list.clickItem("btn_matching");
        // Finding with no term selected only gives a tip.
        assertEquals("tip: 请选择要执行的数据。", list.lastNotification());

        // A running rename task marker in the term cache blocks the find; it is removed before the
        // check that no rows were made.
        CacheHelper.getIntlTermCache().put("termWordCompTask", "term_match", 60);
        find(appTerm);
        assertEquals("tip: 有正在进行的术语重命名任务，请稍后再试。", list.lastNotification());
        CacheHelper.getIntlTermCache().remove("termWordCompTask");
        assertEquals(List.of(), rows(appTerm));

        terms.select(appTerm);
        // With the list filtered to en_US, the selected zh_CN term is outside the current
        // language, so the find reports an error and records nothing.
        list.search(Map.of("lanid", List.of(TestSupport.EN_US)), null);
        list.clickItem("btn_matching");
        assertEquals("error: 任务异常:当前语言环境没有术语。，请重试。", list.lastNotification());
        assertEquals(List.of(), rows(appTerm));

        // The English term yields the same six rows as HR_TEXTS, taken from the designs' en_US
        // texts and the prompt translation.
        find(english);
        assertEquals(List.of("ENTITY e_emp customer Customer name @hr_app", "FORM f_emp customer Customer name @hr_app",
                "FORM f_ext contact Customer contact @hr_app", "FORM f_ext customer Customer name @hr_app",
                "MENU hr_app menu_cust Customer management @hr_app",
                "PROMPT hr_prompt msg_nocust Customer does not exist @hr_app"), rows(english));
    }

    @Test
    void seeTexts() {
        find(appTerm);
        terms.select(appTerm);
        // Six found rows are merged by text and app into four; unfound status and new name show as
        // empty, hence "//".
        assertEquals(List.of("客户不存在@hr_app//", "客户名称@hr_app//", "客户管理@hr_app//", "客户联系人@hr_app//"), sorted(shown()));
        // Selecting no term empties the texts grid.
        terms.select();
        assertEquals(List.of(), shown());
    }

    @Test
    void seeTextsOfTwoTermsInTheChosenSort() {
        find(appTerm, cloudTerm);
        terms.select(appTerm, cloudTerm);
        // the texts of a term stay together, the terms in the order of the sorted column
        texts.sort("wordcomp asc");
        assertEquals("客户不存在@hr_app//", shown().get(0));
        assertEquals(appTerm, texts.getData().get(0).getLong("wordid"));
        texts.sort("wordcomp desc");
        assertEquals(cloudTerm, texts.getData().get(0).getLong("wordid"));
        // With seven merged rows, the text first in ascending order is last, index 6, in
        // descending order, and the leading term switches from appTerm to cloudTerm.
        assertEquals("客户不存在@hr_app//", shown().get(6));
    }

    @Test
    void mergeByTextAndAppWithPartialStatus() {
        find(appTerm, cloudTerm);
        // Marks appTerm's three 客户名称 texts in hr_app as replaced (status 3) with a new name.
        sql("UPDATE t_cts_termwordcomp SET fwordcompcust = '顾客名称', fwordstatus = '3' WHERE fwordid = " + appTerm
                + " AND fkey = 'customer'");
        terms.select(appTerm, cloudTerm);
        // Merged with cloudTerm's unnamed texts of the same text and app, the 客户名称@hr_app row
        // shows status 4 and the replaced name.
        assertEquals(List.of("客户不存在@hr_app//", "客户名称@hr_app/4/顾客名称", "客户名称@sal_app//", "客户管理@hr_app//",
                "客户联系人@hr_app//", "客户联系人@sal_app//", "客户订单@sal_app//"), sorted(shown()));
    }

    @Test
    void fill() {
        find(appTerm);
        terms.select(appTerm);
        list.clickItem("btn_fill");
        // Yes fills every text by putting the term's new name in place of its word, e.g. 客户名称
        // becomes 顾客名称, each with status 1.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("客户名称/顾客名称/1", "客户名称/顾客名称/1", "客户联系人/顾客联系人/1", "客户名称/顾客名称/1",
                "客户管理/顾客管理/1", "客户不存在/顾客不存在/1"), names(appTerm));
        assertEquals("1", status(appTerm));
        assertTrue(shown().contains("客户名称@hr_app/1/顾客名称"));
    }

    @Test
    void whichTextsTheFillTouches() {
        // A term with an empty new name; selecting it with appTerm makes the fill stop with a tip
        // before any confirm.
        long unnamed = TestSupport.term("联系人", "", TestSupport.ZH_CN, "hr_cloud", "hr_app");
        terms.select(appTerm, unnamed);
        list.clickItem("btn_fill");
        assertEquals("tip: 填充失败，请输入术语新名称后重试。", list.lastNotification());
        assertTrue(list.getConfirms().isEmpty());

        find(appTerm, cloudTerm);
        sql("UPDATE t_cts_termwordcomp SET fwordcompcust = '贵宾管理', fwordstatus = '1' WHERE fkey = 'menu_cust'");
        // Marks appTerm's two f_emp texts as replaced.
        sql("UPDATE t_cts_termwordcomp SET fwordcompcust = '顾客名称', fwordstatus = '3' WHERE fwordid = " + appTerm
                + " AND fsubjectid = 'f_emp'");
        terms.select(appTerm, cloudTerm);
        list.clickItem("btn_fill");
        // Cancel changes nothing: the contact text stays unnamed with status 0.
        list.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("客户联系人//0", names(appTerm).get(2));
        list.clickItem("btn_fill");
        // No fills only unnamed texts.
        list.answerConfirm(MessageBoxResult.No);
        // replaced text kept, named ones kept, unnamed of the partly replaced 客户名称@hr_app take the replaced name
        assertEquals(List.of("客户名称/顾客名称/1", "客户名称/顾客名称/3", "客户联系人/顾客联系人/1", "客户名称/顾客名称/1",
                "客户管理/贵宾管理/1", "客户不存在/顾客不存在/1"), names(appTerm));
        // cloudTerm's 客户名称 texts in hr_app take the replaced 顾客名称 and menu_cust keeps its hand-set
        // name; its other texts, 客户名称 in sal_app included, get its own new name 客人.
        assertEquals(List.of("客户名称/顾客名称/1", "客户联系人/客人联系人/1", "客户名称/顾客名称/1", "客户联系人/客人联系人/1",
                "客户联系人/客人联系人/1", "客户名称/顾客名称/1", "客户名称/客人名称/1", "客户管理/贵宾管理/1", "客户订单/客人订单/1",
                "客户不存在/客人不存在/1"), names(cloudTerm));
        // appTerm still holds replaced texts among filled ones, so it ends as 4; cloudTerm has
        // none and ends as 1.
        assertEquals("4", status(appTerm));
        assertEquals("1", status(cloudTerm));

        list.clickItem("btn_fill");
        // Yes also overwrites the hand-set menu_cust name with each term's own, yet the replaced
        // text of appTerm keeps status 3.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("客户管理/顾客管理/1", names(appTerm).get(4));
        assertEquals("客户管理/客人管理/1", names(cloudTerm).get(7));
        assertEquals("客户名称/顾客名称/3", names(appTerm).get(1));
    }

    @Test
    void editOneText() {
        find(appTerm);
        terms.select(appTerm);
        // The hyperlink takes the row index in the grid, so the index of the merged row opens its
        // edit form.
        texts.clickHyperLink("wordcomp", shown().indexOf("客户名称@hr_app//"));
        FormView form = list.lastShownForm();
        assertEquals("客户名称", form.getModel().getValue("wordcomp"));
        form.getModel().setValue("wordcompcust", "顾客名字");
        form.invokeOperation("save");
        assertTrue(form.isClosed());
        // Saving a merged row writes the name into all three hr_app 客户名称 texts of the term with
        // status 1; the other texts stay unnamed.
        assertEquals(List.of("客户名称/顾客名字/1", "客户名称/顾客名字/1", "客户联系人//0", "客户名称/顾客名字/1", "客户管理//0",
                "客户不存在//0"), names(appTerm));
        assertEquals("1", status(appTerm));
        assertTrue(shown().contains("客户名称@hr_app/1/顾客名字"));
        assertEquals("1", shownStatus(appTerm));

        texts.clickHyperLink("wordcomp", shown().indexOf("客户管理@hr_app//"));
        FormView unchanged = list.lastShownForm();
        // Saving with no new name still closes the form and leaves the text at status 0.
        unchanged.invokeOperation("save");
        assertTrue(unchanged.isClosed());
        assertEquals("客户管理//0", names(appTerm).get(4));
    }

    @Test
    void termStatusRefreshRules() {
        long noTexts = TestSupport.term("供应商", "", TestSupport.ZH_CN, "hr_cloud", "hr_app");
        // A term with no texts is set to 1; the find resets it to 0.
        sql("UPDATE t_cts_termword SET fwordstatus = '1' WHERE fid = " + noTexts);
        find(appTerm, noTexts);
        assertEquals("0", status(appTerm));
        assertEquals("0", status(noTexts));

        sql("UPDATE t_cts_termwordcomp SET fwordstatus = '1', fwordcompcust = '顾客管理' WHERE fkey = 'menu_cust'");
        find(appTerm);
        assertEquals("1", status(appTerm));

        // a replaced text among others: partly replaced; unnamed texts of the same text and app take its name
        sql("UPDATE t_cts_termwordcomp SET fwordstatus = '3', fwordcompcust = '顾客名称' WHERE fsubjectid = 'f_emp'");
        find(appTerm);
        assertEquals("4", status(appTerm));
        assertEquals(List.of("客户名称/顾客名称/1", "客户名称/顾客名称/3", "客户联系人//0", "客户名称/顾客名称/1",
                "客户管理/顾客管理/1", "客户不存在//0"), names(appTerm));

        // Once every text is replaced, the term ends as 3.
        sql("UPDATE t_cts_termwordcomp SET fwordstatus = '3', fwordcompcust = 'x'");
        find(appTerm);
        assertEquals("3", status(appTerm));
    }

    /**
     * Selects exactly these terms, then runs the find.
     */
    private void find(Object... termIds) {
        terms.select(termIds);
        list.clickItem("btn_matching");
    }

    private static void sql(String sql) {
        // Runs a raw statement on the base route without parameters.
        DB.update(DBRoute.base, sql, null);
    }

    private static String status(long termId) {
        // Reads the stored term status; null when the term has no row.
        return DB.query(DBRoute.base, "SELECT fwordstatus FROM t_cts_termword WHERE fid = ?", new Object[]{termId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private String shownStatus(long termId) {
        // Reads the status shown in the terms grid, which can differ from the stored one.
        return terms.getData().get(terms.indexOf(termId)).getString("wordstatus");
    }

    /**
     * The term's texts as "category subjectid key text @app", sorted.
     */
    private static List<String> rows(long termId) {
        // ORDER BY 1, 2, 3, 5 sorts by category, subject, key and app, skipping the text column.
        return query("SELECT fcategory, fsubjectid, fkey, fwordcomp, fappid FROM t_cts_termwordcomp WHERE fwordid = ? "
                + "ORDER BY 1, 2, 3, 5", termId, "%s %s %s %s @%s");
    }

    /**
     * The term's texts as "text/new name/status", in the order of rows().
     */
    private static List<String> names(long termId) {
        // Uses the same order as rows() by column name, so a names() line and a rows() line at one
        // index are the same text.
        return query("SELECT fwordcomp, fwordcompcust, fwordstatus FROM t_cts_termwordcomp WHERE fwordid = ? "
                + "ORDER BY fcategory, fsubjectid, fkey, fappid", termId, "%s/%s/%s");
    }

    private static List<String> query(String sql, long termId, String format) {
        // Each column is read as a string and passed to format in order, so the format needs one
        // %s per selected column.
        return DB.query(DBRoute.base, sql, new Object[]{termId}, rs -> {
            List<String> lines = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getString(i + 1);
                }
                lines.add(String.format(format, values));
            }
            return lines;
        });
    }

    private static Map<String, String> idsAndNames() {
        return DB.query(DBRoute.base, "SELECT fid, fwordcompcust FROM t_cts_termwordcomp", rs -> {
            // Keyed by text row id in a TreeMap, so two reads compare equal whatever order the
            // rows come in.
            Map<String, String> map = new TreeMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }

    /**
     * The texts list's rows as "text@app/status/new name".
     */
    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        // Lines follow the grid's row order.
        for (DynamicObject row : texts.getData()) {
            shown.add(row.getString("wordcomp") + "@" + row.getString("appid") + "/" + row.getString("wordstatus") + "/"
                    + row.getString("wordcompcust"));
        }
        return shown;
    }

    private static List<String> sorted(List<String> lines) {
        // Sorts the given list in place and returns that same list.
        lines.sort(null);
        return lines;
    }
}
