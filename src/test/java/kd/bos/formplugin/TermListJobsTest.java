/*
 * Drives the term list cts_termword_list through a simulated list view and checks what it shows,
 * saves, refuses and reports. Each test starts from TestSupport.reset and a fixture of two clouds,
 * three apps and three terms: two Chinese and one English. It also adds a disabled language row,
 * which tearDown deletes again. open() stores the list view and its term grid in fields, so it
 * must run before shown, add, edit or delete. Stored results are read straight from cts_termword
 * and cts_termwordcomp, while notifications, confirms and shown forms are compared as text.
 */
package kd.bos.formplugin;

import static kd.bos.example.TermExample.app;
import static kd.bos.example.TermExample.cloud;
import static kd.bos.example.TermExample.grant;
import static kd.bos.test.TestSupport.EN_US;
import static kd.bos.test.TestSupport.ZH_CN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.common.constant.MetaDataConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.test.TestSupport;

/**
 * Jobs 1-5 and 16 of the term list cts_termword_list: open, search, add, edit the new name, delete, refresh.
 */
class TermListJobsTest {

    /**
     * Fixture term keys: Chinese 客户 in c1/a1 with new name 顾客, Chinese 供应商 in c2/a2 with no new
     * name, and English customer in c1/a1.
     */
    private long customer, supplier, enCustomer;
    /**
     * Set only by open(), so they stay null until a test calls it.
     */
    private ListView list;
    private BillList terms;

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        // Adds zh_TW with FENABLE '0' so the language filter and picker can be checked to leave
        // disabled languages out. MERGE keyed by FID does not fail if the row is already there.
        DB.update(DBRoute.base, "MERGE INTO T_INT_LANGUAGE (FID, FNUMBER, FNAME, FENABLE) KEY (FID) VALUES (3, 'zh_TW', '繁體中文', '0')", null);
        cloud("c1", "c1", "云一");
        cloud("c2", "c2", "云二");
        // Cloud c1 gets apps a1 and a3 and c2 gets only a2; the add form test relies on this split
        // when it switches clouds.
        app("a1", "a1", "应用一", "c1");
        app("a2", "a2", "应用二", "c2");
        app("a3", "a3", "应用三", "c1");
        customer = TestSupport.term("客户", "顾客", ZH_CN, "c1", "a1");
        supplier = TestSupport.term("供应商", "", ZH_CN, "c2", "a2");
        enCustomer = TestSupport.term("customer", "client", EN_US, "c1", "a1");
    }

    @AfterEach
    void tearDown() {
        // Removes the zh_TW row merged in setUp so it does not stay behind for other tests.
        DB.update(DBRoute.base, "DELETE FROM T_INT_LANGUAGE WHERE FID = 3", null);
    }

    private void open() {
        list = TestSupport.openTermList();
        terms = list.getControl(MetaDataConst.BILLLISTAP);
    }

    /**
     * Primary keys of the grid rows in display order; assertions compare them with List.of, so
     * order matters.
     */
    private List<Object> shown() {
        return terms.getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Keys are sorted as strings so picker results compare regardless of the order the picker
     * returns them.
     */
    private static List<String> pks(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getPkValue().toString()).sorted().collect(Collectors.toList());
    }

    /**
     * The set clause is spliced into the SQL as written and only the term id is bound, e.g.
     * update("fenable = '0'", id).
     */
    private static void update(String set, long termId) {
        DB.update(DBRoute.base, "UPDATE t_cts_termword SET " + set + " WHERE fid = ?", new Object[]{termId});
    }

    // a zh_CN text row: term id, text, new name, status, category
    private static void text(Object... values) {
        // Values are positional: values[0] is the term id, values[1] the text, values[2] the new
        // name, values[3] the status and values[4] the category. Fewer than five throws, and the
        // language is always ZH_CN.
        DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("cts_termwordcomp");
        String[] fields = {"wordid", "wordcomp", "wordcompcust", "wordstatus", "category"};
        for (int i = 0; i < fields.length; i++) {
            comp.set(fields[i], values[i]);
        }
        comp.set("lanid", ZH_CN);
        SaveServiceHelper.save(new DynamicObject[]{comp});
    }

    // text -> "new name/status" of every text row
    private static Map<String, String> texts() {
        // Keyed by original text, e.g. "客户编码" -> "顾客编码/3"; toMap throws on a duplicate text, so
        // each test's texts must differ.
        return QueryServiceHelper.query("cts_termwordcomp", "wordcomp,wordcompcust,wordstatus", null).stream()
                .collect(Collectors.toMap(r -> r.getString("wordcomp"), r -> r.getString("wordcompcust") + "/" + r.getString("wordstatus")));
    }

    // "new name/status" of a term
    private static String term(long id) {
        // Returns null once the row is deleted, which the delete tests rely on; a term with an
        // empty new name and status 0 gives "/0".
        DynamicObject row = QueryServiceHelper.queryOne("cts_termword", "termwordcust,wordstatus", new QFilter("id", "=", id).toArray());
        return row == null ? null : row.getString("termwordcust") + "/" + row.getString("wordstatus");
    }

    /**
     * lanid is not set here, so the form keeps its default, which the add form test shows is
     * ZH_CN.
     */
    private FormView add(String cloudId, String appId, String termword, String newName) {
        list.clickItem(MetaDataConst.BTN_NEW);
        FormView form = list.lastShownForm();
        form.getModel().setValue("cloudid", cloudId);
        form.getModel().setValue("appid", appId);
        form.getModel().setValue("termword", termword);
        return ok(form, newName);
    }

    /**
     * Opens the edit form through the hyperlink in the term's current grid row, then enters the
     * new name and clicks OK.
     */
    private FormView edit(long termId, String newName) {
        terms.clickHyperLink("termword", terms.indexOf(termId));
        return ok(list.lastShownForm(), newName);
    }

    /**
     * With no ids nothing is selected, which the delete test uses to get the "select data" tip.
     */
    private void delete(Object... termIds) {
        terms.select(termIds);
        list.clickItem(MetaDataConst.BTN_DELETE);
    }

    /**
     * Returns the same form so callers can check isClosed or lastNotification after the click.
     */
    private static FormView ok(FormView form, String newName) {
        form.getModel().setValue("termwordcust", newName);
        form.click(MetaDataConst.BTN_OK);
        return form;
    }

    @Test
    void openListsEnabledTermsOfTheUsersLanguage() {
        // A disabled term in a3 should be hidden, and a3 should then be missing from the app
        // filter because no shown term uses it.
        long disabled = TestSupport.term("物料", "", ZH_CN, "c1", "a3");
        update("fenable = '0'", disabled);
        // Status '1' on customer checks that the grid shows wordstatus as stored.
        update("fwordstatus = '1'", customer);
        open();

        // language (enabled ones, the user's by default), apps that have terms, system preset
        assertEquals(List.of("lanid=" + ZH_CN + List.of(EN_US, ZH_CN), "appid=[a1, a2]", "issystem=[, 0, 1]"), list.getFilterColumns().stream()
                .map(c -> c.getFieldName() + "=" + c.getDefaultValue() + ((CommonFilterColumn) c).getComboItems().stream()
                        .map(i -> i.getValue()).sorted().collect(Collectors.toList())).collect(Collectors.toList()));

        // Only enabled Chinese rows appear, customer before supplier; enCustomer is hidden by the
        // default language filter.
        assertEquals(List.of(customer, supplier), shown());
        // Expects "1" for customer and an empty status for supplier.
        assertEquals("1,", terms.getData().get(0).getString("wordstatus") + "," + terms.getData().get(1).getString("wordstatus"));
    }

    @Test
    void searchByLanguageAppPresetAndFastFilterKeepsTheValues() {
        // Makes supplier the only preset term, so issystem 1 and 0 each select a single row.
        update("fissystem = '1'", supplier);
        open();
        list.search(Map.of("lanid", List.of(EN_US)), null);
        assertEquals(List.of(enCustomer), shown());
        list.search(Map.of("lanid", List.of(ZH_CN), "issystem", List.of("1")), null);
        assertEquals(List.of(supplier), shown());
        // Among Chinese non-preset terms, the fast filter "客" leaves only customer.
        list.search(Map.of("lanid", List.of(ZH_CN), "issystem", List.of("0")), "客");
        assertEquals(List.of(customer), shown());
        list.search(Map.of("lanid", List.of(ZH_CN), "appid", List.of("a2")), "供");
        assertEquals(List.of(supplier), shown());
        // kept for the export
        assertEquals("[\"" + ZH_CN + "\"] [\"a2\"] [\"供\"]", String.join(" ", list.getPageCache().get("lanid_val"),
                list.getPageCache().get("appid_val"), list.getPageCache().get("fast_val")));
        // a scheme filter "app is empty" comes without a value
        FilterContainerSearchClickArgs empty = new FilterContainerSearchClickArgs(new SearchClickEvent(
                List.of(new QFilter("appid.id", "is null", null)), Map.of("customfilter", List.of(), "fastfilter", List.of())));
        // Hands every list plugin a search event whose only filter is "appid.id is null", with
        // empty custom and fast filters; the cache then stores "[null]" under that field name.
        list.getListPlugins().forEach(p -> p.filterContainerSearchClick(empty));
        assertEquals("[null]", list.getPageCache().get("appid.id"));
    }

    @Test
    void addSavesTheTermClosesAndReloadsTheList() {
        open();
        // 物料 does not exist yet in c2/a2, so this add must succeed and close the form.
        FormView form = add("c2", "a2", "物料", "物品");
        assertTrue(form.isClosed());
        DynamicObject row = QueryServiceHelper.queryOne("cts_termword", "id,lanid,cloudid,appid,enable,status,wordstatus",
                new QFilter("termword", "=", "物料").toArray());
        // Expected: the user's language, enable 1, status C and wordstatus 0 for a term that has
        // not been replaced.
        assertEquals(List.of(ZH_CN, "c2", "a2", "1", "C", "0"), List.of(row.getString("lanid"), row.getString("cloudid"),
                row.getString("appid"), row.getString("enable"), row.getString("status"), row.getString("wordstatus")));
        // The new row appears without a manual refresh, so saving must reload the list.
        assertTrue(shown().contains(row.getPkValue()));
    }

    @Test
    void addFormOffersEnabledLanguagesAndTheCloudsAppsAndRefusesSameNameOrAnExistingTerm() {
        // Cloud-wide 物料 in c1 with no app, used by the duplicate checks below.
        TestSupport.term("物料", "", ZH_CN, "c1", null);
        open();
        list.clickItem(MetaDataConst.BTN_NEW);
        FormView form = list.lastShownForm();
        assertEquals(ZH_CN, ((DynamicObject) form.getModel().getValue("lanid")).getPkValue().toString());
        // The disabled zh_TW language must not be offered.
        assertEquals(List.of(EN_US, ZH_CN), pks(((BasedataEdit) form.getControl("lanid")).f7()));
        form.getModel().setValue("cloudid", "c1");
        BasedataEdit appEdit = form.getControl("appid");
        assertEquals(List.of("a1", "a3"), pks(appEdit.f7()));
        form.getModel().setValue("appid", "a3");
        // Switching from c1 to c2 clears the c1 app a3 and narrows the picker to c2's apps.
        form.getModel().setValue("cloudid", "c2");
        assertNull(form.getModel().getValue("appid"));
        assertEquals(List.of("a2"), pks(appEdit.f7()));

        form.getModel().setValue("termword", "仓库");
        // A new name equal to the term is refused before saving, and the form stays open.
        assertEquals("tip: 新名称与原名称不能相同，请修改。", ok(form, "仓库").lastNotification());
        assertFalse(form.isClosed());
        // the same term in that language, cloud and app (or whole cloud) again
        assertEquals("tip: 保存失败。术语已存在。", add("c1", "a1", "客户", "买家").lastNotification());
        // Refused because the cloud-wide 物料 from the start of the test already exists in c1.
        assertEquals("tip: 保存失败。术语已存在。", add("c1", null, "物料", "物资").lastNotification());
        // another app or cloud is another term
        assertTrue(add("c1", "a3", "客户", "买家").isClosed());
        assertTrue(add("c2", null, "物料", "物资").isClosed());
    }

    @Test
    void editSavesTheNewNameByTheTermHyperlink() {
        // Edit permission is needed; without it the hyperlink only shows an error, as the next
        // test checks.
        grant(MetaDataConst.PERMITEM_EDIT);
        open();
        FormView form = edit(customer, "用户");
        assertEquals("客户", form.getModel().getValue("termword"));
        // The term, language, cloud and app fields are locked in the edit form; only the new name
        // can change.
        assertFalse(form.isEnabled("termword") || form.isEnabled("lanid") || form.isEnabled("cloudid") || form.isEnabled("appid"));
        assertTrue(form.isClosed());
        // Status stays 0 because customer has no texts, so no update is offered.
        assertEquals("用户/0", term(customer));
        // The grid row shows the new name after the edit.
        assertEquals("用户", terms.getData().get(terms.indexOf(customer)).getString("termwordcust"));
    }

    @Test
    void editRefusesWithoutPermissionAndBadNewNames() {
        open();
        // Without permission the hyperlink reports an error and opens no form.
        terms.clickHyperLink("termword", terms.indexOf(customer));
        assertEquals("error: 没有编辑权限", list.lastNotification());
        assertTrue(list.getShownForms().isEmpty());

        grant(MetaDataConst.PERMITEM_EDIT);
        FormView form = edit(customer, "");
        assertEquals("tip: 请输入新名称", form.lastNotification());
        assertEquals("tip: 新名称与原名称不能相同，请修改。", ok(form, "客户").lastNotification());
        // A new name equal to the stored 顾客 is refused with an error, so the term below is
        // unchanged.
        assertEquals("error: 修改后的“新名称”与原来的“新名称”不能相同，请修改。", ok(form, "顾客").lastNotification());
        assertFalse(form.isClosed());
        assertEquals("顾客/0", term(customer));
    }

    @Test
    void editWithTextsAsksAndUpdatesTheTextsOnlyOnOk() {
        grant(MetaDataConst.PERMITEM_EDIT);
        // Three texts with statuses 0, 1 and 3 and new names empty, 旧地址 and 顾客编码.
        text(customer, "客户名称", "", "0", "FORM");
        text(customer, "客户地址", "旧地址", "1", "FORM");
        text(customer, "客户编码", "顾客编码", "3", "FORM");
        Map<String, String> before = texts();
        open();
        FormView form = edit(customer, "甲方");
        assertEquals("是否更新包含术语的词条？", form.getConfirms().get(0).message);
        // Cancel still saves the new name and closes the form, but the term keeps status 0 and
        // every text is unchanged.
        form.answerConfirm(MessageBoxResult.Cancel);
        assertTrue(form.isClosed());
        assertEquals("甲方/0", term(customer));
        assertEquals(before, texts());

        form = edit(customer, "买家");
        form.answerConfirm(MessageBoxResult.Yes);
        assertTrue(form.isClosed());
        // Yes sets the term to status 1. The texts with status 0 and 1 get 客户 replaced by 买家 in
        // their original text, so 客户地址 becomes 买家地址/1 even though its old new name was 旧地址. The
        // status-3 text is left alone.
        assertEquals("买家/1", term(customer));
        assertEquals(Map.of("客户名称", "买家名称/1", "客户地址", "买家地址/1", "客户编码", "顾客编码/3"), texts());
    }

    @Test
    void deleteRemovesTheTermItsTextsAndPromptWords() {
        grant(MetaDataConst.PERMITEM_DELETE);
        // Supplier texts in the FORM, MENU and PROMPT categories must all go, while the customer
        // text must survive.
        text(supplier, "供应商名称", "", "0", "FORM");
        text(supplier, "供应商菜单", "", "1", "MENU");
        text(supplier, "请选择供应商", "", "0", "PROMPT");
        text(customer, "客户名称", "", "0", "FORM");
        open();
        delete(supplier);
        assertEquals("术语删除后将无法恢复，确定删除？", list.getConfirms().get(0).message);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 删除成功。", list.lastNotification());
        assertNull(term(supplier));
        // Only customer's text remains after the delete.
        assertEquals(List.of("客户名称"), List.copyOf(texts().keySet()));
        assertEquals(List.of(customer), shown());
    }

    @Test
    void deleteRefusesNothingSelectedNoPermissionPresetLoggedOrReplacedTerms() {
        long logged = TestSupport.term("物料", "", ZH_CN, "c1", "a1");
        // An enabled log row of type '4' marks the new 物料 term as logged, which blocks deleting
        // it.
        DB.update(DBRoute.base, "INSERT INTO t_cts_termwordlog (fid, fwordid, ftype, fenable) VALUES (1, ?, '4', '1')", new Object[]{logged});
        update("fissystem = '1'", supplier);
        // A status-4 text blocks deleting customer.
        text(customer, "客户名称", "顾客名称", "4", "FORM");
        open();
        delete();
        assertEquals("tip: 请选择要执行的数据。", list.lastNotification());
        delete(customer);
        assertEquals("error: 没有删除术语权限，请联系管理员。", list.lastNotification());

        grant(MetaDataConst.PERMITEM_DELETE);
        delete(supplier);
        assertEquals("tip: 预置数据不允许删除。", list.lastNotification());
        // The logged term and the term with a status-4 text are refused with the same tip.
        for (long refused : new long[]{logged, customer}) {
            delete(refused);
            assertEquals("tip: 术语词条已替换或曾被替换过，不能删除。", list.lastNotification());
        }
        // None of the refusals above reached the confirm dialog.
        assertTrue(list.getConfirms().isEmpty());
        // cancelling the confirm deletes nothing
        DB.update(DBRoute.base, "DELETE FROM t_cts_termwordlog", null);
        delete(logged);
        list.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("/0", term(logged));
    }

    @Test
    void refreshReloadsAndClearsBothSelections() {
        text(customer, "客户名称", "", "0", "FORM");
        open();
        terms.select(customer);
        // The second grid lists the texts of the selected term; selecting customer loads its one
        // text.
        BillList textList = list.getControl(MetaDataConst.BILLLISTAP1);
        assertEquals(1, textList.getData().size());
        // Inserted behind the list, so only the refresh can make it appear.
        long added = TestSupport.term("物料", "", ZH_CN, "c1", "a1");
        list.clickItem(MetaDataConst.BTN_REFRESH);
        assertTrue(shown().contains(added));
        assertTrue(terms.getSelectedRows().isEmpty());
        assertTrue(textList.getData().isEmpty());
    }
}
