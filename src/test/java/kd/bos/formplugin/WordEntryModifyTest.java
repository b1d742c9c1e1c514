/*
 * Tests the rename form cts_wordentry_modify against one seeded design of form hr_employee.
 * Opening the form extracts the design's items into cts_wordentry rows and lists them in its
 * entry. Pressing OK saves the new names and writes them into T_META_APPLIEDRES, one row per
 * language. Each test starts from TestSupport.reset plus the four-item design. The helpers read
 * the tables back as compact strings, so one assertEquals checks a whole table. The entry order
 * depends on whether the form is opened directly or from a list, and the tests check both orders.
 */
package kd.bos.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.TermExample;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.test.TestSupport;

/**
 * Renaming a form's fields (jobs 26-27): IntlWordEntryModifyPlugin extracts the form's items into cts_wordentry,
 * lists them and applies the new names to the form's texts.
 */
class WordEntryModifyTest {

    /**
     * Each row is item id, item type, Chinese text and English text. The ButtonAp item is expected
     * neither in cts_wordentry nor in the entry until a test enables that type in
     * t_cts_word_itemtype.
     */
    private static final String[][] ITEMS = {{"name", "FieldAp", "姓名", "Name"}, {"phone", "EntryFieldAp", "电话", "Phone"},
            {"col", "ListColumnAp", "员工", "Employee"}, {"save", "ButtonAp", "保存", "Save"}};

    @BeforeEach
    void setUp() {
        // Reset runs first so that each test starts from emptied tables and caches, a new request
        // context and only this design.
        TestSupport.reset();
        // form_emp is the design id and hr_employee the form number; wordEntries keys its rows as
        // form_emp.<item id>, and appliedTexts filters on FID = 'form_emp'.
        TermExample.design("T_META_FORMDESIGN", "form_emp", "hr_employee", "hr_app", null, ITEMS);
    }

    private static FormShowParameter parameter(String formNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_wordentry_modify");
        // The form to rename is passed by its number, not by its design id.
        parameter.setCustomParam("formId", formNumber);
        return parameter;
    }

    /** The rename form as a list shows it (its parent is that list). */
    private static FormView openFromList(String formNumber) {
        ListView list = TestSupport.openList("cts_rename_log");
        list.showForm(parameter(formNumber));
        return list.lastShownForm();
    }

    /** The item ids the entry lists, in order. */
    private static List<String> listed(FormView form) {
        // Everything after the first dot of the uuid is kept (split limit 2), so form_emp.name
        // gives name. A uuid with no dot has no index 1 and throws ArrayIndexOutOfBoundsException.
        return form.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("uuid").split("\\.", 2)[1]).toList();
    }

    /** id -> enable:zh name/en name>zh new name of every cts_wordentry row. */
    private static Map<String, String> wordEntries() {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("cts_wordentry", "", null)) {
            LocaleString name = row.getLocaleString("name");
            // An enabled, never-renamed row for name reads 1:姓名/Name>null, because newname has no
            // zh_CN value until OK saves one and concatenation prints the null.
            rows.put(row.getString("id"), row.getString("enable") + ":" + name.get("zh_CN") + "/" + name.get("en_US")
                    + ">" + row.getLocaleString("newname").get("zh_CN"));
        }
        return rows;
    }

    private static Map<String, String> appliedTexts() {
        // Keys are language.key, for example zh_CN.col, so one map holds the applied texts of both
        // languages.
        return DB.query(DBRoute.meta, "SELECT FLOCALEID, FKEY, FTEXT FROM T_META_APPLIEDRES WHERE FID = 'form_emp'", rs -> {
            Map<String, String> texts = new TreeMap<>();
            while (rs.next()) {
                texts.put(rs.getString(1) + "." + rs.getString(2), rs.getString(3));
            }
            return texts;
        });
    }

    private static LocaleString text(String zh, String en) {
        LocaleString text = new LocaleString();
        text.put("zh_CN", zh);
        text.put("en_US", en);
        return text;
    }

    @Test
    void openExtractsTheFormsItemsAndListsFieldsFirst() {
        // Opening extracts one enabled row for each FieldAp, EntryFieldAp and ListColumnAp item;
        // the save button gets none.
        FormView form = FormView.open(parameter("hr_employee"));
        assertEquals(Map.of("form_emp.name", "1:姓名/Name>null", "form_emp.phone", "1:电话/Phone>null",
                "form_emp.col", "1:员工/Employee>null"), wordEntries());
        assertEquals(List.of("name", "phone", "col"), listed(form));
        // Opened from a list, the list column comes before the fields.
        assertEquals(List.of("col", "name", "phone"), listed(openFromList("hr_employee")));
    }

    @Test
    void okSavesAndAppliesChangedNamesPerLanguageThenAsksToReload() {
        FormView form = openFromList("hr_employee");
        // In the from-list order, row 0 is col and row 1 is name. Only the changed language of
        // each item is applied: Employee and 姓名 are unchanged, so they produce no applied text.
        form.getModel().setValue("showname", text("雇员", "Employee"), 0);
        form.getModel().setValue("showname", text("姓名", "Full name"), 1);
        form.click("btnok");
        assertEquals("1:员工/Employee>雇员", wordEntries().get("form_emp.col"));
        assertEquals(Map.of("zh_CN.col", "雇员", "en_US.name", "Full name"), appliedTexts());
        assertEquals("修改成功。是否刷新当前页面？", form.getConfirms().get(0).message);
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals("openUrl", form.getClientActions().get(0)[0]);

        // OK with no edits still asks the question; answering No closes the form and sends no
        // client action.
        FormView again = FormView.open(parameter("hr_employee"));
        again.click("btnok");
        again.answerConfirm(MessageBoxResult.No);
        assertTrue(again.isClosed());
        assertTrue(again.getClientActions().isEmpty());
    }

    @Test
    void extractionKeepsEnabledItemTypesUpdatesAndDisablesRowsAndOrdersGroups() {
        TermExample.design("T_META_FORMDESIGN", "form_btn", "hr_buttons", "hr_app", null, new String[][]{{"save", "ButtonAp", "保存", "Save"}});
        // While ButtonAp is not an enabled item type, a form holding only a button lists nothing
        // and stores nothing.
        assertTrue(listed(FormView.open(parameter("hr_buttons"))).isEmpty());
        assertTrue(wordEntries().isEmpty());

        FormView form = FormView.open(parameter("hr_employee"));
        // Opened directly, row 0 is name, so this saves 名字 as its new Chinese name.
        form.getModel().setValue("showname", text("名字", "Name"), 0);
        form.click("btnok");
        // Both design tables are cleared so that the redesign below replaces the design instead of
        // adding to it. The redesign reorders the items, adds a card item and changes name's
        // texts.
        DB.update(DBRoute.meta, "DELETE FROM T_META_FORMDESIGN WHERE FID = 'form_emp'", null);
        DB.update(DBRoute.meta, "DELETE FROM T_META_FORMDESIGN_L WHERE FID = 'form_emp'", null);
        TermExample.design("T_META_FORMDESIGN", "form_emp", "hr_employee", "hr_app", null, new String[][]{
                {"save", "ButtonAp", "保存", "Save"}, {"card", "CardListColumnAp", "卡片", "Card"}, {"col", "ListColumnAp", "员工", "Employee"},
                {"phone", "EntryFieldAp", "电话", "Phone"}, {"name", "FieldAp", "全名", "Full name"}});
        // Reset keeps t_cts_word_itemtype, so these type changes are undone in finally; otherwise
        // they would carry over into later tests.
        DB.update(DBRoute.basedata, "INSERT INTO t_cts_word_itemtype (fid, fnumber, fname, fenable) VALUES (1099, 'ButtonAp', '按钮', '1')", null);
        DB.update(DBRoute.basedata, "UPDATE t_cts_word_itemtype SET fenable = '0' WHERE fnumber = 'EntryFieldAp'", null);
        try {
            // Opened directly, fields come first, then list columns in design order (col before
            // card), then buttons. phone is gone because its type is now disabled.
            assertEquals(List.of("name", "col", "card", "save"), listed(FormView.open(parameter("hr_employee"))));
            // Opened from a list, list columns lead, then fields, then buttons.
            assertEquals(List.of("col", "card", "name", "save"), listed(openFromList("hr_employee")));
        } finally {
            DB.update(DBRoute.basedata, "DELETE FROM t_cts_word_itemtype WHERE fid = 1099", null);
            DB.update(DBRoute.basedata, "UPDATE t_cts_word_itemtype SET fenable = '1' WHERE fnumber = 'EntryFieldAp'", null);
        }
        // The existing row is updated: its texts follow the new design while the saved new name 名字
        // is kept.
        assertEquals("1:全名/Full name>名字", wordEntries().get("form_emp.name"));
        // The row of a now-disabled type is kept with enable 0 rather than deleted.
        assertEquals("0:电话/Phone>null", wordEntries().get("form_emp.phone"));
        // There are five rows: name, phone and col from the first extraction, plus card and save.
        assertEquals(5, wordEntries().size());
    }
}
