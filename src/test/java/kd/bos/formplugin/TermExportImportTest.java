/*
 * Tests the term list's Excel export, its import of new names from an edited export, and its
 * standard import. setUp builds two clouds, three apps and one form text 客户名称 in a1, and each test
 * adds its own terms. export reads back the workbook the list opened last. book writes rows into
 * an xlsx, turning cells that start with "=" into evaluated formulas. importRows uploads that
 * file, presses OK and ticks the progress form once so the import has run. The checks compare
 * sheet rows, progress labels, the error report and the saved new names.
 */
package kd.bos.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.TermExample;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.impt.ImportView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.test.TestSupport;

/**
 * Jobs 12-14 of the term list: export to Excel, import new names from Excel, the standard import.
 */
class TermExportImportTest {

    /**
     * Title row shared by export and import. Its columns are code, type, original name, new name,
     * cloud and app, and the import refuses files whose title row differs.
     */
    private static final List<String> TITLE = List.of("编码", "类型", "原名称", "新名称", "所属云", "所属应用");

    private ListView list;
    private BillList terms;
    private BillList texts;

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TermExample.cloud("c1", "c1", "云一");
        TermExample.cloud("c2", "c2", "云二");
        TermExample.app("a1", "a1", "应用一", "c1");
        TermExample.app("a2", "a2", "应用二", "c1");
        TermExample.app("b1", "b1", "应用三", "c2");
        TermExample.design("T_META_FORMDESIGN", "f1", "f1", "a1", null,
                new String[][]{{"k1", "FieldAp", "客户名称", "Customer name"}});
    }

    /**
     * Opened per test after the terms are created, so the grids load them. billlistap holds the
     * terms and billlistap1 the texts of the selected term.
     */
    private void openList() {
        list = TestSupport.openTermList();
        terms = list.getControl("billlistap");
        texts = list.getControl("billlistap1");
    }

    /** Finds the texts of these terms, then shows the texts of the first. */
    private long findTexts(long... termIds) {
        terms.select(Arrays.stream(termIds).boxed().toArray());
        list.clickItem("btn_matching");
        terms.select(termIds[0]);
        return (Long) texts.getData().get(0).getPkValue();
    }

    private List<List<String>> export() throws Exception {
        // Each export opens one more URL, so the last opened one is this export's file.
        list.clickItem("btn_export");
        return read(list.getOpenedUrls().get(list.getOpenedUrls().size() - 1));
    }

    /**
     * Reads the first sheet as strings, one list per row, in cell order.
     */
    private static List<List<String>> read(String url) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(cells);
            }
        }
        return rows;
    }

    private static InputStream book(List<List<String>> rows) throws Exception {
        try (Workbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows.get(i).size(); j++) {
                    String value = rows.get(i).get(j);
                    // A leading "=" marks a formula. evaluateAll stores each computed result in
                    // the file, so a reader that takes cell values sees "2024" for "=2000+24"
                    // rather than the formula.
                    if (value.startsWith("=")) {
                        row.createCell(j).setCellFormula(value.substring(1));
                    } else {
                        row.createCell(j).setCellValue(value);
                    }
                }
            }
            book.getCreationHelper().createFormulaEvaluator().evaluateAll();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    private FormView openImport() {
        list.clickItem("btn_import");
        return list.lastShownForm();
    }

    /** Uploads the rows (title first) into the import form, clicks OK and returns the progress form after a tick. */
    private FormView importRows(List<List<String>> rows) throws Exception {
        // The upload form must close on OK and hand over to the import progress form. One tick
        // runs the whole import.
        FormView form = openImport();
        ((Image) form.getControl("btnupload")).upload("terms.xlsx", book(rows));
        form.click("btnok");
        assertTrue(form.isClosed());
        FormView progress = list.lastShownForm();
        assertEquals("cts_importprogress", progress.getFormShowParameter().getFormId());
        ((ProgressBar) progress.getControl("progressbarap")).tick();
        return progress;
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * Short form for one sheet row.
     */
    private static List<String> row(String... cells) {
        return List.of(cells);
    }

    /**
     * One record of the entity by id, with only the named fields.
     */
    private static DynamicObject one(String entity, String fields, long id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
    }

    @Test
    void exportSelectedTermsWithTheirSelectedTexts() throws Exception {
        long customer = TestSupport.term("客户", "顾客", TestSupport.ZH_CN, "c1", "a1");
        TestSupport.term("供应商", "厂商", TestSupport.ZH_CN, "c1", "a2");
        openList();
        long text = findTexts(customer);
        texts.select(text);
        assertEquals(List.of(TITLE, row(customer + "T", "术语", "客户", "顾客", "云一", "应用一"),
                row(text + "W", "包含术语的词条", "客户名称", "", "云一", "应用一")), export());
    }

    /**
     * With nothing selected, the export follows the last search. Before any search that is the
     * zh_CN terms. The text filter "客" matches 客户 and not 供应商, and the en_US search yields only
     * 物料.
     */
    @Test
    void exportWithoutSelectionTakesTheLastSearch() throws Exception {
        long customer = TestSupport.term("客户", "顾客", TestSupport.ZH_CN, "c1", "a1");
        long supplier = TestSupport.term("供应商", "厂商", TestSupport.ZH_CN, "c1", "a2");
        long material = TestSupport.term("物料", "材料", TestSupport.EN_US, "c1", "a1");
        openList();
        // no search yet: the zh_CN terms
        assertEquals(List.of(customer + "T", supplier + "T"), export().stream().skip(1).map(r -> r.get(0)).toList());
        list.search(Map.of("lanid", List.of(TestSupport.ZH_CN), "appid", List.of("a2")), null);
        assertEquals(List.of(supplier + "T"), export().stream().skip(1).map(r -> r.get(0)).toList());
        list.search(Map.of("lanid", List.of(TestSupport.ZH_CN), "appid", List.of()), "客");
        assertEquals(List.of(customer + "T"), export().stream().skip(1).map(r -> r.get(0)).toList());
        list.search(Map.of("lanid", List.of(TestSupport.EN_US)), null);
        assertEquals(List.of(row(material + "T", "术语", "物料", "材料", "云一", "应用一")), export().subList(1, 2));
    }

    @Test
    void importNewNamesFromTheEditedExport() throws Exception {
        long customer = TestSupport.term("客户", "顾客", TestSupport.ZH_CN, "c1", "a1");
        long name = TestSupport.term("名称", "称呼", TestSupport.ZH_CN, "c1", "a1");
        openList();
        long text = findTexts(customer, name);
        texts.select(text);
        list.clickItem("btn_export");
        String url = list.getOpenedUrls().get(0);
        List<List<String>> edited = new ArrayList<>();
        for (List<String> exported : read(url)) {
            edited.add(new ArrayList<>(exported));
        }
        edited.get(1).set(3, "买家");
        edited.get(2).set(3, "买家名称");

        FormView progress = importRows(edited);
        assertEquals("2", label(progress, "successall"));
        assertTrue(progress.isVisible("successpanel"));
        assertEquals("买家", one("cts_termword", "termwordcust", customer).getString("termwordcust"));
        // every text 客户名称 of the app's terms gets the new name, pending
        List<DynamicObject> changed = QueryServiceHelper.query("cts_termwordcomp", "wordcompcust,wordstatus",
                new QFilter("wordcomp", "=", "客户名称").toArray());
        assertEquals(2, changed.size());
        for (DynamicObject comp : changed) {
            assertEquals("买家名称", comp.getString("wordcompcust"));
            assertEquals("1", comp.getString("wordstatus"));
        }
    }

    @Test
    void importReadsANewNameThatAFormulaComputes() throws Exception {
        // The term starts with an empty new name, which the formula's computed value fills.
        long year = TestSupport.term("年度", "", TestSupport.ZH_CN, "c1", "a1");
        openList();
        FormView progress = importRows(List.of(TITLE, row(year + "T", "术语", "年度", "=2000+24", "云一", "应用一")));
        assertEquals("1", label(progress, "successall"));
        assertEquals("2024", one("cts_termword", "termwordcust", year).getString("termwordcust"));
    }

    @Test
    void importChecksUploadsAndTheTitleRow() throws Exception {
        openList();
        FormView form = openImport();
        Image upload = form.getControl("btnupload");
        upload.upload("a.xlsx", book(List.of(row("编码", "类型"), row("1T", "术语"))));
        assertNull(upload.upload("b.xlsx", book(List.of(TITLE))));
        assertEquals("message: 只能上传一个文件。", form.lastNotification());
        form.click("btnok");
        assertEquals("message: 文件格式不符合要求，请下载文件并保持原有格式和字段。", form.lastNotification());
        assertEquals(0, form.getModel().getDataEntity(true).getDynamicObjectCollection("upload_urls").size());
        // the file was dropped: another one may come; a title row alone is refused too
        upload.upload("c.xlsx", book(List.of(TITLE)));
        form.getNotifications().clear();
        form.click("btnok");
        assertEquals("message: 文件格式不符合要求，请下载文件并保持原有格式和字段。", form.lastNotification());
        // btndel removes the uploaded file
        upload.upload("d.xlsx", book(List.of(TITLE, row("1T", "术语", "a", "b", "云一", ""))));
        form.click("btndel");
        form.click("btnok");
        assertEquals("message: 请上传文件，或等待文件上传完成。", form.lastNotification());
        assertFalse(form.isClosed());
    }

    @Test
    void importPutsBadRowsIntoTheErrorReport() throws Exception {
        // 供应商 has no app. 物料 and the found text are set to status 3 (replaced), so they refuse new
        // names.
        long customer = TestSupport.term("客户", "顾客", TestSupport.ZH_CN, "c1", "a1");
        long supplier = TestSupport.term("供应商", "厂商", TestSupport.ZH_CN, "c1", null);
        long material = TestSupport.term("物料", "材料", TestSupport.ZH_CN, "c1", "a1");
        openList();
        long text = findTexts(customer);
        DB.update(DBRoute.basedata, "UPDATE t_cts_termword SET fwordstatus = '3' WHERE fid = ?", new Object[]{material});
        DB.update(DBRoute.basedata, "UPDATE t_cts_termwordcomp SET fwordstatus = '3', fwordcompcust = '顾客名称' WHERE fid = ?",
                new Object[]{text});
        // The rows are in the order of the reasons below: empty new name, empty type, new name
        // equal to the original, changed app, app given for a term without one, replaced term,
        // unknown term id, replaced text, unknown text id and unknown code form.
        List<List<String>> bad = List.of(
                row(customer + "T", "术语", "客户", "", "云一", "应用一"),
                row(customer + "T", "", "客户", "买家", "云一", "应用一"),
                row(customer + "T", "术语", "客户", "客户", "云一", "应用一"),
                row(customer + "T", "术语", "客户", "买家", "云一", "应用二"),
                row(supplier + "T", "术语", "供应商", "卖家", "云一", "应用一"),
                row(material + "T", "术语", "物料", "原料", "云一", "应用一"),
                row("1T", "术语", "客户", "买家", "云一", "应用一"),
                row(text + "W", "包含术语的词条", "客户名称", "买家名称", "云一", "应用一"),
                row("1W", "包含术语的词条", "客户名称", "买家名称", "云一", "应用一"),
                row("X1", "术语", "客户", "买家", "云一", "应用一"));
        List<List<String>> rows = new ArrayList<>(List.of(TITLE));
        rows.addAll(bad);
        // Two rows that pass: 供应商 with no app, and 物料 with its current new name 材料. That second
        // row counts as a success, unlike the row asking for 原料.
        rows.add(row(supplier + "T", "术语", "供应商", "卖家", "云一", ""));
        rows.add(row(material + "T", "术语", "物料", "材料", "云一", "应用一"));

        // 12 rows are read: 10 fail and 2 succeed.
        FormView progress = importRows(rows);
        assertEquals("12", label(progress, "rowcount"));
        assertEquals("2", label(progress, "success"));
        assertEquals("10", label(progress, "failed"));
        assertTrue(progress.isVisible("failpanel"));
        progress.click("btndetails");
        List<List<String>> report = read(progress.getOpenedUrls().get(0));
        List<String> reasons = List.of("新名称为空，请输入。", "类型不能为空", "新名称与原名称不能相同，请修改。",
                "请勿修改数据所属应用，请重新上传。", "请删除该行数据所属应用，并重新上传。",
                "“已替换”或“部分替换”状态的术语，不能导入新名称，请修改。", "该行数据不存在于术语列表，请修改。",
                "“已替换”或“部分替换”状态的词条，不能导入新名称，请修改。", "该行数据不存在于词条列表，请修改。",
                "该行数据编码不存在，请修改。");
        // The report puts the reason first and then the six cells of the failed row as uploaded,
        // with one line per failed row after the title. The failed rows change nothing, while the
        // 供应商 row without an app saves 卖家.
        assertEquals("异常原因", report.get(0).get(0));
        assertEquals(TITLE, report.get(0).subList(1, 7));
        for (int i = 0; i < bad.size(); i++) {
            assertEquals(reasons.get(i), report.get(i + 1).get(0));
            assertEquals(bad.get(i), report.get(i + 1).subList(1, 7));
        }
        assertEquals(bad.size() + 1, report.size());
        assertEquals("顾客", one("cts_termword", "termwordcust", customer).getString("termwordcust"));
        assertEquals("卖家", one("cts_termword", "termwordcust", supplier).getString("termwordcust"));
        assertEquals("顾客名称", one("cts_termwordcomp", "wordcompcust", text).getString("wordcompcust"));
    }

    /**
     * Builds a row for the standard import. Reference fields are given as maps by display name,
     * and appid is left out when app is null.
     */
    private static Map<String, Object> importRow(String termword, String termwordcust, String lan, String cloud, String app) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("termword", termword);
        row.put("termwordcust", termwordcust);
        row.put("lanid", Map.of("name", lan));
        row.put("cloudid", Map.of("name", cloud));
        if (app != null) {
            row.put("appid", Map.of("name", app));
        }
        return row;
    }

    private ImportView openStandardImport() {
        openList();
        list.clickItem("btn_import_add");
        return (ImportView) list.lastShownForm();
    }

    /**
     * Both rows are saved with status 0. The English row has no app, so its appid reads empty.
     */
    @Test
    void standardImportSavesTerms() {
        openStandardImport().importRows(List.of(importRow("客户", "顾客", "中文简体", "云一", "应用一"),
                importRow("部门", "科室", "English", "云二", null)));
        List<String> saved = new ArrayList<>();
        for (DynamicObject term : QueryServiceHelper.query("cts_termword", "termword,termwordcust,lanid,cloudid,appid,wordstatus",
                null, "termword", 10)) {
            saved.add(String.join(",", term.getString("termword"), term.getString("termwordcust"), term.getString("lanid"),
                    term.getString("cloudid"), term.getString("appid"), term.getString("wordstatus")));
        }
        assertEquals(List.of("客户,顾客," + TestSupport.ZH_CN + ",c1,a1,0", "部门,科室," + TestSupport.EN_US + ",c2,,0"), saved);
    }

    @Test
    void standardImportFailsBadRows() {
        ImportView importView = openStandardImport();
        importView.importRows(List.of(importRow("客户", "客户", "中文简体", "云一", null),
                importRow("物料", "材料", "中文简体", "云九", null),
                importRow("订单", "单据", "中文简体", "云一", "应用三"),
                importRow("仓库", "库房", "火星文", "云一", null)));
        assertEquals(Map.of(1, List.of("新名称与原名称不能相同，请修改。"), 2, List.of("所属云不存在。"),
                3, List.of("未在“所属云”中找到“所属应用”。"), 4, List.of("语言种类不存在。")), importView.getLogger().getMessages());
        assertEquals(List.of(1, 2, 3, 4), new ArrayList<>(importView.getLogger().getFailedRows()));
        assertEquals(0, QueryServiceHelper.query("cts_termword", "id", null).size());
    }
}
