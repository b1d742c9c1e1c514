package kd.bos.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.helper.CacheHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Shared test set-up: an empty database (languages, users and item types kept), a fresh request context and
 * cache, the term list as the menu opens it, and term rows. Seeding of clouds, apps, designs and grants is the
 * example's (kd.bos.example.TermExample).
 */
public final class TestSupport {

    public static final String ZH_CN = "328738425610159104";
    public static final String EN_US = "1362616580216568832";

    /**
     * Names are compared exactly as INFORMATION_SCHEMA returns them, in upper case, because
     * List.contains is case-sensitive.
     */
    private static final List<String> KEPT = List.of("T_INT_LANGUAGE", "T_SEC_USER", "T_CTS_WORD_ITEMTYPE");
    /**
     * The cache outlives tests, so every flag or progress key the code writes must be listed here,
     * or it leaks into the next test.
     */
    private static final String[] CACHE_KEYS = {"termWordCompTask", "promptWordTask", "revertPromptWord",
            "promptProgress", "importCTSTermwordProcessFlag"};

    private TestSupport() {
    }

    public static void reset() {
        // The context is replaced first, so a user or language set by an earlier test never
        // applies to the cleanup or the next test.
        RequestContext.set(new RequestContext());
        // Only base tables of the PUBLIC schema are emptied, with DELETE rather than DROP, so the
        // schema and views stay.
        List<String> tables = DB.query(DBRoute.base, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
                + "WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'", rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        });
        tables.stream().filter(t -> !KEPT.contains(t)).forEach(t -> DB.update(DBRoute.base, "DELETE FROM " + t, null));
        for (String key : CACHE_KEYS) {
            CacheHelper.getIntlTermCache().remove(key);
        }
    }

    /**
     * The term list, opened from the menu form as the platform does.
     */
    public static ListView openTermList() {
        FormShowParameter menu = new FormShowParameter();
        menu.setFormId("cts_termword_temp");
        // The menu form opens the list itself, so the list is the last form shown. The cast fails
        // if anything else is shown last.
        return (ListView) FormView.open(menu).lastShownForm();
    }

    /**
     * The list of that entity, opened as the platform opens a list.
     */
    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) FormView.open(parameter);
    }

    /**
     * A saved, enabled term; appId may be null (a term of the whole cloud).
     */
    public static long term(String termword, String termwordcust, String lanId, String cloudId, String appId) {
        DynamicObject term = BusinessDataServiceHelper.newDynamicObject("cts_termword");
        term.set("termword", termword);
        term.set("termwordcust", termwordcust);
        term.set("lanid", lanId);
        term.set("cloudid", cloudId);
        term.set("appid", appId);
        // Status C is the enabled state that the extraction tests rely on.
        term.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{term});
        return (Long) term.getPkValue();
    }
}
