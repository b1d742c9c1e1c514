/*
 * Checks the preset list opened from the term list's btn_preset: the detail view of a selected
 * preset, and preset replace. Preset replace writes system terms into cts_termword and replaced
 * captions into T_META_APPLIEDRES. setUp builds two clouds with one app each, form designs in a1
 * and a2 holding Chinese field captions, and one Chinese preset "mfg" over both clouds. That
 * preset has two details, 客户→顾客 and 供应商→供货商. Results are read directly from the database and
 * flattened into sorted strings, next to the preset list's notifications.
 */
package kd.bos.formplugin;

import static kd.bos.test.TestSupport.ZH_CN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.TermExample;
import kd.bos.form.MessageBoxResult;
import kd.bos.helper.CacheHelper;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.task.ExtractTermWordTask;
import kd.bos.test.TestSupport;

/**
 * Jobs 17-18: the preset list's details and its preset replace.
 */
class TermWordPresetTest {

    private long presetId;
    /**
     * Detail keys in save order, so index 0 is 客户 and index 1 is 供应商; each preset call appends two
     * more.
     */
    private final List<Long> detailIds = new ArrayList<>();

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        for (String n : new String[]{"1", "2"}) {
            TermExample.cloud("c" + n, "cloud" + n, "云" + n);
            TermExample.app("a" + n, "app" + n, "应用" + n, "c" + n);
        }
        // f1 in a1 holds 客户名称, while f2 in a2 holds 客户编码 and 供应商, so only c2 has a 供应商 caption.
        TermExample.design("T_META_FORMDESIGN", "f1", "hr_emp", "a1", null, new String[][]{{"k1", "FieldAp", "客户名称", "Customer"}});
        TermExample.design("T_META_FORMDESIGN", "f2", "gl_voucher", "a2", null, new String[][]{
                {"k2", "FieldAp", "客户编码", "Customer no."}, {"k3", "FieldAp", "供应商", "Supplier"}});
        presetId = preset(ZH_CN);
    }

    /**
     * Called with null in the last test to build a preset without a language.
     */
    private long preset(String lanId) {
        DynamicObject preset = BusinessDataServiceHelper.newDynamicObject("cts_termword_preset");
        preset.set("number", "mfg");
        preset.set("lanid", lanId);
        preset.set("clouds", List.of("c1", "c2"));
        SaveServiceHelper.save(new DynamicObject[]{preset});
        for (String[] names : new String[][]{{"客户", "顾客"}, {"供应商", "供货商"}}) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cts_term_preset_detail");
            detail.set("termpresetid", preset.getPkValue());
            detail.set("oldname", names[0]);
            detail.set("newname", names[1]);
            SaveServiceHelper.save(new DynamicObject[]{detail});
            // Read after save so the list holds the stored key.
            detailIds.add((Long) detail.getPkValue());
        }
        return (Long) preset.getPkValue();
    }

    /** The preset list as the term list's btn_preset opens it. */
    private static ListView openPresets() {
        ListView termList = TestSupport.openTermList();
        termList.clickItem("btn_preset");
        return (ListView) termList.lastShownForm();
    }

    /**
     * Selects one preset, clicks preset_replace and answers Yes to the confirm.
     */
    private static void replace(ListView presets, Object presetId) {
        ((BillList) presets.getControl("billlistap")).select(presetId);
        presets.clickItem("preset_replace");
        presets.answerConfirm(MessageBoxResult.Yes);
    }

    private static Map<String, String> applied() {
        // Keys are form id and field key joined by a dot, e.g. "f2.k3".
        return DB.query(DBRoute.meta, "SELECT FID, FKEY, FTEXT FROM T_META_APPLIEDRES", rs -> {
            Map<String, String> texts = new HashMap<>();
            while (rs.next()) {
                texts.put(rs.getString(1) + "." + rs.getString(2), rs.getString(3));
            }
            return texts;
        });
    }

    /** Each term as "name cloud app -> new name enable issystem status", sorted. */
    private static List<String> terms(QFilter... filters) {
        // An unbound term prints an empty app, which leaves two spaces, as in "客户 c1  -> 顾客 1 1
        // 3".
        List<String> terms = new ArrayList<>();
        QueryServiceHelper.query("cts_termword", "termword,cloudid,appid,termwordcust,enable,issystem,wordstatus", filters)
                .forEach(t -> terms.add(String.format("%s %s %s -> %s %s %s %s", t.getString("termword"), t.getString("cloudid"),
                        t.getString("appid"), t.getString("termwordcust"), t.getString("enable"), t.getString("issystem"), t.getString("wordstatus"))));
        // Sorted so the result does not depend on query order.
        terms.sort(null);
        return terms;
    }

    @Test
    void detailsShowNewNamesOfReplacedTermsInThePresetsClouds() {
        long replaced = TestSupport.term("客户", "客人", ZH_CN, "c1", null);
        TestSupport.term("客户", "客家", ZH_CN, "c2", "a2");
        // Only the c1 客户 term gets status 3 and every other term gets 4; the 供应商 detail, whose
        // only term has status 4, is expected not to count as replaced.
        DB.update(DBRoute.base, "UPDATE t_cts_termword SET fwordstatus = CASE WHEN fid = ? THEN '3' ELSE '4' END",
                new Object[]{replaced});
        TestSupport.term("供应商", "供货方", ZH_CN, "c1", null);

        ListView presets = openPresets();
        ((BillList) presets.getControl("billlistap")).select(presetId);
        // This operation opens the detail form for the selected preset.
        presets.invokeOperation("donothing");

        BillList details = presets.lastShownForm().getControl("billlistap");
        assertEquals(2, details.getData().size());
        DynamicObject customer = details.getData().get(details.indexOf(detailIds.get(0)));
        // The new names of the 客户 terms in both preset clouds are joined; the regex accepts either
        // order.
        assertTrue(customer.getString("customname").matches("客人, 客家|客家, 客人"), customer.getString("customname"));
        assertTrue(customer.getBoolean("isreplaced"));
        assertFalse(details.getData().get(details.indexOf(detailIds.get(1))).getBoolean("isreplaced"));
    }

    @Test
    void presetReplaceAddsSystemTermsAndReplacesTheirTexts() {
        ListView presets = openPresets();
        replace(presets, presetId);

        // Each caption containing an old name gets it replaced by the new name.
        assertEquals(Map.of("f1.k1", "顾客名称", "f2.k2", "顾客编码", "f2.k3", "供货商"), applied());
        // Every new term is enabled and a system term. Status is 3 where its cloud had a matching
        // caption and 0 for 供应商 in c1, which has no 供应商 caption.
        assertEquals(List.of("供应商 c1  -> 供货商 1 1 0", "供应商 c2  -> 供货商 1 1 3", "客户 c1  -> 顾客 1 1 3", "客户 c2  -> 顾客 1 1 3"), terms());
        assertTrue(presets.getNotifications().isEmpty(), presets.getNotifications().toString());
    }

    @Test
    void presetRulesPerExistingTerm() {
        long unbound = TestSupport.term("客户", "客人", ZH_CN, "c1", null);
        long bound = TestSupport.term("客户", "客家", ZH_CN, "c2", "a2");
        // Extraction runs first so the existing terms have text rows; the bound term's text later
        // shows 客家编码.
        new ExtractTermWordTask().execute(RequestContext.get(), new HashMap<>());

        replace(openPresets(), presetId);

        // an unbound same-name term takes the new name in place; an app-bound one is disabled with its texts and a
        // new system term serves its cloud; a detail without a term gets new system terms
        assertEquals(List.of("供应商 c1  -> 供货商 1 1 0", "供应商 c2  -> 供货商 1 1 3", "客户 c1  -> 顾客 1 1 3",
                "客户 c2  -> 顾客 1 1 3", "客户 c2 a2 -> 客家 0 0 1"), terms());
        // The unbound term keeps its id, takes the new name and links to the 客户 detail.
        assertEquals(List.of("客户 c1  -> 顾客 1 1 3"), terms(new QFilter("id", "=", unbound).and("presetdetailid", "=", detailIds.get(0))));
        // The disabled term records the current user as disabler.
        assertEquals(List.of("客户 c2 a2 -> 客家 0 0 1"), terms(new QFilter("disabler", "=", RequestContext.get().getCurrUserId())));
        // The bound term's text is disabled but keeps its new name.
        assertEquals("0 客家编码", QueryServiceHelper.query("cts_termwordcomp", "enable,wordcompcust", new QFilter("wordid", "=", bound).toArray())
                .stream().map(c -> c.getString("enable") + " " + c.getString("wordcompcust")).reduce("", String::concat));
        assertEquals("顾客名称", applied().get("f1.k1"));
    }

    @Test
    void presetReplaceTipsAndTaskError() {
        ListView presets = openPresets();
        // With nothing selected the click only shows a tip and asks no confirm.
        presets.clickItem("preset_replace");
        assertEquals("tip: 请选择一条数据。", presets.lastNotification());
        assertTrue(presets.getConfirms().isEmpty());

        for (String[] running : new String[][]{{"termWordCompTask", "术语"}, {"revertPromptWord", "提示语"}}) {
            // A cache entry under either task key blocks the replace with a tip; it is removed
            // afterwards so the next case starts clear.
            CacheHelper.getIntlTermCache().put(running[0], "x", 60);
            replace(presets, presetId);
            assertEquals("tip: 有正在进行的" + running[1] + "重命名任务，请稍后再试。", presets.lastNotification());
            CacheHelper.getIntlTermCache().remove(running[0]);
        }
        // The refused replaces wrote no terms.
        assertTrue(QueryServiceHelper.query("cts_termword", "id", null).isEmpty());

        // a preset without a language: the task fails and the list shows its error
        long noLanguage = preset(null);
        presets = openPresets();
        replace(presets, noLanguage);
        assertEquals("error: 预置替换任务失败。", presets.lastNotification());
        // After the failed task no termWordCompTask entry is left in the cache.
        assertNull(CacheHelper.getIntlTermCache().get("termWordCompTask"));
    }
}
