/*
 * Tests the front-end word list against language files served by a loopback HttpServer started for
 * each test, whose base URL goes into the client path system property. Each test resets the store
 * and the two local word caches, opens the list, and drives it by button clicks, renames through
 * the edit form and confirm answers. Results are read back from the stored entries, the rename log
 * and the payloads of the two portal plugins. The server reads the files map on every request, so
 * a test changes what the next extract sees by putting or removing entries.
 */
package kd.bos.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.aggregator.GeneralResponse;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.test.TestSupport;
import kd.bos.utils.LocalMemroyCacheUtil;

/**
 * Front-end words (jobs 21-25): the list extracts words from the client's language files, served here by a
 * small HTTP server on this machine; renames, reverts, the log and what the portal serves.
 */
class FrontEndWordsTest {

    private static final String ENTITY = "cts_frontend_entry";
    /**
     * The system property holding the client base URL; the refresh action after a rename opens
     * this URL.
     */
    private static final String PATH = "kd.bos.clientFullContextPath";
    private static final String LOGIN_ZH = "/ierp/login/lang/zh_CN.json";
    private static final String WEB_ZH = "/ierp/public/lang/zh_CN.json";

    /**
     * Written by the test thread and read by the server's handler thread, hence a concurrent map.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private ListView list;

    @BeforeEach
    void setUp() throws IOException {
        TestSupport.reset();
        // Clears both word caches so portal payloads from an earlier test are not served again.
        LocalMemroyCacheUtil.clear("cosmic_i18n_web");
        LocalMemroyCacheUtil.clear("cosmic_i18n_login");
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing path gets 404 with no body (length -1); a known one gets 200 with the
            // UTF-8 byte length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(PATH, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/ierp/");
        files.put(LOGIN_ZH, "{\"login.user\": \"用户\", \"login.pwd\": \"密码\"}");
        files.put(WEB_ZH, "{\"web.user\": \"用户\", \"web.ok\": \"确定\"}");
        list = TestSupport.openList(ENTITY);
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        System.clearProperty(PATH);
    }

    /** type.key (/en for en_US) -> name>newname of every stored word. */
    private static Map<String, String> words() {
        // Keys are type.number, with /en for en_US rows, and values name>newname; an empty new
        // name gives e.g. "用户>".
        Map<String, String> words = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number,name,newname,type,langid", null)) {
            String lang = TestSupport.EN_US.equals(row.getString("langid")) ? "/en" : "";
            words.put(row.getString("type") + "." + row.getString("number") + lang, row.getString("name") + ">" + row.getString("newname"));
        }
        return words;
    }

    private static Object pk(ListView list, String name) {
        BillList rows = list.getControl("billlistap");
        // Takes the first grid row with that name; get() throws when none has it.
        return rows.getData().stream().filter(r -> name.equals(r.getString("name"))).findFirst().get().getPkValue();
    }

    /**
     * Opens the row's edit form by its name hyperlink, sets the new name and saves; the form is
     * returned so a caller can check it closed.
     */
    private static FormView rename(ListView list, String name, String newName) {
        BillList rows = list.getControl("billlistap");
        rows.clickHyperLink("name", rows.indexOf(pk(list, name)));
        FormView form = list.lastShownForm();
        form.getModel().setValue("newname", newName);
        form.invokeOperation("save");
        return form;
    }

    private static List<String> logs() {
        // Each log line is "opname,opdesc,oldvalue,newvalue", ordered by opdate.
        return QueryServiceHelper.query("cts_rename_log", "opname,opdesc,oldvalue,newvalue", null, "opdate", -1).stream()
                .map(r -> r.getString("opname") + "," + r.getString("opdesc") + "," + r.getString("oldvalue") + "," + r.getString("newvalue")).toList();
    }

    @SuppressWarnings("rawtypes")
    private static Object payload(GeneralResponse response) {
        // Every portal response must carry code 200 and the extendedLangInfo key before its
        // payload is used.
        assertEquals("200", response.getCode());
        assertEquals("extendedLangInfo", response.getKey());
        return response.getPlayload();
    }

    @Test
    void extractFetchesLoginAndWebWordsOfTheChosenLanguage() {
        list.clickItem("btnupdate");
        assertEquals("success: 抽取成功。", list.lastNotification());
        // Two keys from each zh_CN file are stored with no new name, yet the grid shows three rows
        // for these four entries, 用户 being in both files.
        assertEquals(Map.of("login.login.pwd", "密码>", "login.login.user", "用户>", "web.web.ok", "确定>", "web.web.user", "用户>"), words());
        assertEquals(3, ((BillList) list.getControl("billlistap")).getData().size());

        files.put("/ierp/login/lang/en_US.json", "{\"login.user\": \"User\"}");
        // The en_US web words come from a different path and are wrapped in a "window.lang = ...;"
        // assignment rather than plain JSON.
        files.put("/ierp/languages/en_US.json", "window.lang = {\"web.ok\": \"OK\"};");
        list.search(Map.of("langid", List.of(TestSupport.EN_US)), null);
        list.clickItem("btnupdate");
        assertEquals("User>", words().get("login.login.user/en"));
        assertEquals("OK>", words().get("web.web.ok/en"));
        // Extracting with en_US chosen adds the two English words and keeps the four zh_CN ones.
        assertEquals(6, words().size());
    }

    @Test
    void renameLogsAndRenamesSameNamesThenClosingAsksToRefresh() {
        list.clickItem("btnupdate");
        // Renaming one 用户 row renames every stored word with that name, login and web, and writes
        // one log line with an empty old value.
        assertTrue(rename(list, "用户", "使用者").isClosed());
        assertEquals("用户>使用者", words().get("login.login.user"));
        assertEquals("用户>使用者", words().get("web.web.user"));
        assertEquals(List.of("修改,用户,,使用者"), logs());
        list.close();
        // Closing after a rename asks to refresh; Yes opens the client URL with openStyle 0.
        assertEquals("页面刷新后将生效，是否立即刷新？", list.getConfirms().get(0).message);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("openUrl", list.getClientActions().get(0)[0]);
        assertEquals(Map.of("url", System.getProperty(PATH), "openStyle", "0"), list.getClientActions().get(0)[1]);

        ListView other = TestSupport.openList(ENTITY);
        rename(other, "密码", "口令");
        other.close();
        // No just closes the list with no client action.
        other.answerConfirm(MessageBoxResult.No);
        assertTrue(other.isClosed());
        assertTrue(other.getClientActions().isEmpty());
    }

    @Test
    void revertClearsNewNamesOfTheSelectedNames() {
        list.clickItem("btnupdate");
        rename(list, "用户", "使用者");
        // The web payload holds only renamed words, keyed by language.
        assertEquals(Map.of("zh_CN", Map.of("web.user", "使用者")), payload(new SendFrontEndWordsPlugin().getData()));
        BillList rows = list.getControl("billlistap");
        rows.select(pk(list, "密码"));
        // Reverting rows that all lack a new name fails with an error and asks nothing.
        list.clickItem("btnrevert");
        assertEquals("error: 请选择新名称不为空的数据。", list.lastNotification());
        assertTrue(list.getConfirms().isEmpty());

        rows.select(pk(list, "用户"), pk(list, "密码"));
        list.clickItem("btnrevert");
        // The revert clears 用户 in both files, logs the old name with an empty new one, asks for a
        // refresh, and empties the payload.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Map.of("login.login.pwd", "密码>", "login.login.user", "用户>", "web.web.ok", "确定>", "web.web.user", "用户>"), words());
        assertTrue(logs().contains("恢复,用户,使用者,"));
        assertEquals("openUrl", list.getClientActions().get(0)[0]);
        assertEquals(Map.of(), payload(new SendFrontEndWordsPlugin().getData()));
    }

    @Test
    void logOpensTheRenameLogList() {
        list.clickItem("btnupdate");
        rename(list, "确定", "好");
        list.clickItem("btnlog");
        ListView log = (ListView) list.lastShownForm();
        assertEquals("cts_rename_log", ((ListShowParameter) log.getFormShowParameter()).getBillFormId());
        assertEquals("好", ((BillList) log.getControl("billlistap")).getData().get(0).getString("newvalue"));
    }

    @Test
    void portalServesRenamedWordsPerLanguageFromItsCacheUntilARename() {
        list.clickItem("btnupdate");
        rename(list, "用户", "使用者");
        assertEquals(Map.of("zh_CN", Map.of("web.user", "使用者")), payload(new SendFrontEndWordsPlugin().getData()));
        assertEquals(Map.of("zh_CN", Map.of("login.user", "使用者")), payload(new SendLoginFrontEndWordsPlugin().getData()));

        DynamicObject pwd = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("number", "=", "login.pwd").toArray());
        pwd.set("newname", "口令");
        SaveServiceHelper.update(pwd);
        // A save through SaveServiceHelper bypasses the list, so the cached login payload still
        // lacks 口令.
        assertEquals(Map.of("zh_CN", Map.of("login.user", "使用者")), payload(new SendLoginFrontEndWordsPlugin().getData()));

        // A rename through the list refreshes both caches, so the earlier 口令 now appears in the
        // login payload.
        rename(list, "确定", "好");
        assertEquals(Map.of("zh_CN", Map.of("web.user", "使用者", "web.ok", "好")), payload(new SendFrontEndWordsPlugin().getData()));
        assertEquals(Map.of("zh_CN", Map.of("login.user", "使用者", "login.pwd", "口令")), payload(new SendLoginFrontEndWordsPlugin().getData()));
    }

    @Test
    void extractKeepsNewNamesOfChangedTextsDeletesGoneKeysAndSurvivesAMissingServer() {
        files.put(LOGIN_ZH, "{\"k1\": \"甲\"}");
        files.put(WEB_ZH, "{\"k1\": \"甲\", \"k2\": \"乙\", \"k3\": \"丙\", \"k4\": \"丁\", \"k7\": \"己\"}");
        list.clickItem("btnupdate");
        rename(list, "甲", "A");
        rename(list, "丙", "C");

        files.remove(LOGIN_ZH);
        // Against the first extract: k1 unchanged, k2 and k3 changed text, k4 gone, k5 and k6 new,
        // k7 changed text with no new name; the login file now answers 404.
        files.put(WEB_ZH, "{\"k1\": \"甲\", \"k2\": \"甲\", \"k3\": \"乙\", \"k5\": \"甲\", \"k6\": \"戊\", \"k7\": \"庚\"}");
        list.clickItem("btnupdate");
        // A renamed key keeps its new name though its text changed (k3), new or changed texts
        // equal to a renamed name take that name (k2, k5), k4 is deleted, and login.k1 stays while
        // its file is missing.
        Map<String, String> expected = Map.of("login.k1", "甲>A", "web.k1", "甲>A", "web.k2", "甲>A", "web.k3", "乙>C",
                "web.k5", "甲>A", "web.k6", "戊>", "web.k7", "庚>");
        assertEquals(expected, words());

        server.stop(0);
        // With the server stopped the extract still reports success and leaves every stored word
        // as it was.
        list.clickItem("btnupdate");
        assertEquals("success: 抽取成功。", list.lastNotification());
        assertEquals(expected, words());
    }
}
