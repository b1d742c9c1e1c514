/*
 * Exports terms and their word entries to an .xlsx file, and turns POI cells into strings. On each
 * search, a list page calls filterInfoAddToCache so the language, app and fast-filter choices sit
 * in the page cache. exportTermAndWord then builds rows from the rows selected in two bill lists.
 * When that yields nothing, it builds them from a SQL query assembled from those cached filters.
 * Both paths produce six-column string rows (code, type, original name, new name, cloud, app),
 * which createExcel writes as text cells and stores in the temp file cache, returning its URL.
 */
package kd.bos.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.common.constant.MetaDataConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description: excel 工具
 */
public class ExcelUtil {

    private static Log logger = LogFactory.getLog(ExcelUtil.class);

    /**
     * Page-cache key that marks that a search has run. getFilterExportData only checks whether it
     * is present; when it is absent, the export uses the fixed language condition and ignores
     * every other cached filter.
     */
    private static final String FILTER_IS_EXEC = "FILTER_IS_EXEC";
    /**
     * Cache key for the JSON list of language filter values. It is removed instead of stored when
     * the first value is empty.
     */
    private static final String FILTER_LANID_VAL = "lanid_val";
    /**
     * Cache key for the JSON list of selected app ids. It is removed instead of stored when the
     * first value is empty.
     */
    private static final String FILTER_APPID_VAL = "appid_val";
    /**
     * Cache keys for the JSON lists of fast-filter field names and search values. They are written
     * and removed as a pair, and appendFastFilterSql relies on that.
     */
    private static final String FILTER_FAST_KEY = "fast_key";
    private static final String FILTER_FAST_VAL = "fast_val";
    /**
     * Keys inside each filter entry map. Each maps to a list, and only its first element is
     * compared.
     */
    private static final String FIELD_NAME = "FieldName";
    private static final String VALUE = "Value";

    /**
     * 取字符串
     */
    public static String getCellValue(Cell cell) {
        // A null cell reads as an empty string, so callers need no null check per column.
        if (cell == null) {
            return "";
        }
        switch (cell.getCellType()) {
            case STRING:
                // String cells are returned untrimmed, unlike the default branch below.
                return (cell.getStringCellValue() == null) ? "" : cell.getStringCellValue();
            case NUMERIC:
                // 得到Excel数值类型的单元格对象
                double d = cell.getNumericCellValue();
                // Date-formatted numbers are rendered by getStringByDate as year-month-day, so any
                // time of day is dropped.
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date date = DateUtil.getJavaDate(d);
                    return getStringByDate(date);
                }
                // Going through Double.toString keeps the short decimal form. 12.0 gives "12.0",
                // which the check below cuts to "12", while 12.5 stays "12.5".
                BigDecimal bd = new BigDecimal(Double.toString(d));
                String s = bd.toString();
                if (s.endsWith(".0")) {
                    s = s.substring(0, s.length() - 2);
                }
                return s;
            case FORMULA:
                String valueStr = null;
                // 1. 先判断字符串
                if (cell.getCachedFormulaResultType() == CellType.STRING) {
                    valueStr = cell.getStringCellValue();
                }
                if (valueStr != null && valueStr.trim().length() > 0) {
                    return valueStr.trim();
                }
                // 2. 再判断数字
                double value = cell.getNumericCellValue();
                BigDecimal bd2 = new BigDecimal(Double.toString(value));
                valueStr = bd2.toString();
                if (valueStr.endsWith(".0")) {
                    valueStr = valueStr.substring(0, valueStr.length() - 2);
                }
                return valueStr;
            case BOOLEAN:
                // Booleans become "true" or "false".
                return String.valueOf(cell.getBooleanCellValue());
            case BLANK:
                return "";
            case ERROR:
                // The error code is turned into Excel's error text, such as "#DIV/0!" for a
                // division by zero.
                return FormulaError.forInt(cell.getErrorCellValue()).getString();
            case _NONE:
            default:
                // Any other type is read as a string and trimmed.
                return (cell.getStringCellValue() == null) ? "" : cell.getStringCellValue().trim();
        }
    }

    private static String getCellValueToString(double numericCellValue) {
        String cellValue = String.valueOf(numericCellValue);
        if (cellValue.endsWith(".0")) {
            cellValue = cellValue.substring(0, cellValue.length() - 2);
        }
        return cellValue;
    }

    private static String getStringByDate(Date d) {
        // Uses the default time zone and locale calendar, and pads month and day to two digits.
        Calendar cl = Calendar.getInstance();
        cl.setTime(d);

        StringBuilder dateStr = new StringBuilder();
        dateStr.append(cl.get(Calendar.YEAR));
        dateStr.append('-');

        // Calendar months count from 0, so the third month reads 2 and is written as "03".
        int month = cl.get(Calendar.MONTH) + 1;
        if (month < 10) {
            dateStr.append('0');
        }
        dateStr.append(month);

        dateStr.append('-');
        int day = cl.get(Calendar.DATE);
        if (day < 10) {
            dateStr.append('0');
        }
        dateStr.append(day);
        return dateStr.toString();
    }

    /**
     * 保存为excel
     *
     * @param excelData 表格存储数据
     * @param fileName  文件名
     */
    public static String createExcel(List<List<String>> excelData, String fileName) {
        // 创建工作簿
        XSSFWorkbook workbook = new XSSFWorkbook();
        // 创建工作表
        XSSFSheet sheet = workbook.createSheet();
        DataFormat format = workbook.createDataFormat();

        // 设置通用的格式 文本
        XSSFCellStyle commonStyle = workbook.createCellStyle();
        // "@" is Excel's text format, so the cells stay text when the file is opened and edited.
        commonStyle.setDataFormat(format.getFormat("@"));
        // 单元格
        for (int i = 0; i < excelData.size(); i++) {
            List<String> cellInfo = excelData.get(i);
            // Row index equals list position, so the first inner list becomes row 0. Rows may have
            // different lengths.
            XSSFRow row = sheet.createRow(i);
            for (int j = 0; j < cellInfo.size(); j++) {
                XSSFCell cell = row.createCell(j);
                // 设置样式
                cell.setCellStyle(commonStyle);
                cell.setCellValue(cellInfo.get(j));
            }
        }
        // The suffix is added here, so callers pass the bare name.
        fileName = fileName + ".xlsx";
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            workbook.write(os);
        } catch (IOException e) {
            // A write failure is only logged and not rethrown. The bytes in the buffer at that
            // point are still stored.
            logger.error(e);
        }
        byte[] content = os.toByteArray();
        InputStream in = new ByteArrayInputStream(content);
        // The workbook bytes are stored in the temp file cache, and the returned URL is this
        // method's result.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5 * 1000);
    }

    /**
     * 保存 过滤对象
     */
    public static void filterInfoAddToCache(IPageCache pageCache, FilterContainerSearchClickArgs args) {
        // Set before the filters are read. getFilterExportData uses this flag to decide whether
        // the cached filters apply at all.
        pageCache.put(FILTER_IS_EXEC, "true");
        // Each filter entry is a map from FieldName and Value to lists. A missing "customfilter"
        // or "fastfilter" entry is not handled here.
        List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) args.getSearchClickEvent().getFilterValues().get("customfilter");
        List<Map<String, List<Object>>> fastfilter = (List<Map<String, List<Object>>>) args.getSearchClickEvent().getFilterValues().get("fastfilter");

        // 保存语言及应用过滤
        customfilter.forEach(item -> {
            // Only the lanid and appid entries of the custom filter are kept; any other custom
            // field is ignored.
            if ("lanid".equals(item.get(FIELD_NAME).get(0))) {
                // An empty first value means the filter was cleared, so the key is dropped rather
                // than left holding an older choice.
                if ("".equals(item.get(VALUE).get(0))) {
                    pageCache.remove(FILTER_LANID_VAL);
                } else {
                    // The whole value list is stored as JSON, so several selected values survive
                    // the round trip.
                    pageCache.put(FILTER_LANID_VAL, SerializationUtils.toJsonString(item.get(VALUE)));
                }
            }
            if ("appid".equals(item.get(FIELD_NAME).get(0))) {
                if ("".equals(item.get(VALUE).get(0))) {
                    pageCache.remove(FILTER_APPID_VAL);
                } else {
                    pageCache.put(FILTER_APPID_VAL, SerializationUtils.toJsonString(item.get(VALUE)));
                }
            }
        });

        // 保存快速过滤
        if (fastfilter.size() == 0) {
            // 删除key, val
            pageCache.remove(FILTER_FAST_KEY);
            pageCache.remove(FILTER_FAST_VAL);
        } else {
            // Each item overwrites both keys, so with several fast-filter items only the last one
            // stays cached.
            fastfilter.forEach(item -> {
                List key = item.get(FIELD_NAME);
                List val = item.get(VALUE);
                pageCache.put(FILTER_FAST_KEY, SerializationUtils.toJsonString(key));
                pageCache.put(FILTER_FAST_VAL, SerializationUtils.toJsonString(val));
            });
        }
    }


    /**
     * 获取选择行数据
     */
    private static Map<String, List<Object>> getSelectRows(IFormView view) {
        Map<String, List<Object>> resultMap = new HashMap<>();

        // Selected keys of "billlistap" go to termPkList and those of "billlistap1" go to
        // wordPkList. These are the keys getSelectRowsExportResult reads.
        BillList billList = view.getControl("billlistap");
        BillList subList = view.getControl("billlistap1");

        // 选中行集合
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        ListSelectedRowCollection subSelectedRows = subList.getSelectedRows();

        List<Object> termPkList = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            // Primary keys are collected in selection order.
            termPkList.add(listSelectedRow.getPrimaryKeyValue());
        }
        resultMap.put("termPkList", termPkList);

        List<Object> wordPkList = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : subSelectedRows) {
            wordPkList.add(listSelectedRow.getPrimaryKeyValue());
        }
        resultMap.put("wordPkList", wordPkList);

        return resultMap;

    }

    /**
     * 获取包含术语的词条, 被选中的词条数据
     */
    private static List<Map<String, String>> getWordDataList(List<Object> wordPkList) {

        // 获取 启用的 包含术语的词条数据
        QFilter qFilter = new QFilter("id", "in", wordPkList).and(new QFilter("enable", "=", '1'));
        // Loads only enabled rows whose id is among the selected keys. The enable value is
        // compared with the character '1'.
        DynamicObject[] load = BusinessDataServiceHelper.load("cts_termwordcomp", "id,lanid,appid, wordid, wordcomp, wordcompcust",
                qFilter.toArray());

        List<Map<String, String>> dataList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : load) {
            Map<String, String> rowMap = new HashMap<>();
            // The "W" suffix marks word-entry rows, just as "T" marks term rows, so the code
            // column tells the two apart.
            rowMap.put("fid", dynamicObject.getLong("id") + "W");
            rowMap.put("desc", ResManager.loadKDString("包含术语的词条", "ExcelUtil_0", "bos-intlterm-formplugin", new Object[0]));
            rowMap.put("fwordcomp", dynamicObject.getString("wordcomp"));
            rowMap.put("fwordcompcust", dynamicObject.getString("wordcompcust"));
            DynamicObject word = dynamicObject.getDynamicObject("wordid");
            DynamicObject app = dynamicObject.getDynamicObject("appid");
            // The id of the wordid reference links an entry to its term row through the comparison
            // in getSelectRowsExportResult.
            String wordid = word.getString("id");
            DynamicObject cloud = word.getDynamicObject("cloudid");
            // fwordid的ID加上L;  fwordid_l 字段是用来在导出选中项的情况下, 以便关联对应关系
            rowMap.put("fwordid", wordid);
            // An id of 100 becomes "100L". Replacing L with T then gives "100T", which is the code
            // cell of the term row with FID 100.
            rowMap.put("fwordid_l", wordid + "L");
            // A missing cloud or app becomes an empty string, so the sheet gets no null cells.
            rowMap.put("cloudid", (cloud == null) ? "" : cloud.getString("name"));
            rowMap.put("appid", (app == null) ? "" : app.getString("name"));
            dataList.add(rowMap);
        }
        return dataList;
    }


    private static List<List<String>> getTermDataList(String sql, Object... params) {
        // Runs the given SQL on the basedata route and turns each result row into a six-column
        // list inside the callback.
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            try {
                List<List<String>> dataList = new ArrayList<>(10);
                while (rs.next()) {
                    // App and cloud are resolved by id through cached loads, once per result row.
                    DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(rs.getString("fappid"), "bos_devportal_bizapp");
                    DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(rs.getString("fcloudid"), "bos_devportal_bizcloud");
                    // A row whose cloud cannot be loaded is skipped entirely, while a missing app
                    // only blanks its column.
                    if (null == cloudObject) {
                        continue;
                    }
                    List<String> row = new ArrayList<>();
                    // fid + "T"   加上T代表这是术语数据
                    row.add(rs.getLong("FID") + "T");
                    // 类型
                    row.add(ResManager.loadKDString("术语", "ExcelUtil_1", "bos-intlterm-formplugin", new Object[0]));
                    // The original and customized names fill the third and fourth columns.
                    row.add(rs.getString("ftermword"));
                    row.add(rs.getString("ftermwordcust"));
                    String cloudName = cloudObject.getString("name");
                    String appName = (appObject != null) ? appObject.getString("name") : "";
                    row.add(cloudName);
                    row.add(appName);
                    dataList.add(row);
                }
                return dataList;
            } catch (SQLException e) {
                // The callback cannot declare SQLException, so it is rethrown unchecked and
                // unwrapped.
                throw sneakyThrow(e);
            }
        });
    }


    /**
     * 获取选中行导出数据
     */
    @SuppressWarnings("unchecked")
    private static List<List<String>> getSelectRowsExportResult(IFormView view, IPageCache pageCache) {
        List<List<String>> resultList = new ArrayList<>(16);
        Map<String, List<Object>> selectRows = getSelectRows(view);
        List<Object> termPkList = selectRows.get("termPkList");
        List<Object> wordPkList = selectRows.get("wordPkList");

        // 什么都没有选
        if (termPkList.isEmpty() && wordPkList.isEmpty()) {
            // An empty list makes exportTermAndWord fall back to the filtered export.
            return resultList;
        }

        List<List<String>> termDataList = new ArrayList<>();
        if (termPkList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT FID,FTERMWORD,FTERMWORDCUST,FAPPID,FCLOUDID ");
            sb.append("FROM T_CTS_TERMWORD ");
            sb.append("WHERE FENABLE = '1' AND FID IN (");
            // Adds one placeholder per selected key, and the trailing comma is removed next. Three
            // keys give "IN (?,?,?)".
            for (int i = 0; i < termPkList.size(); i++) {
                sb.append('?').append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(')');
            // Only enabled terms come back, so selected terms that are disabled are dropped.
            termDataList = getTermDataList(sb.toString(), termPkList.toArray());
        }

        List<Map<String, String>> wordDataList = new ArrayList<>();
        if (wordPkList.size() > 0) {
            wordDataList = getWordDataList(wordPkList);
        }

        // Each term row is followed at once by its selected word rows. Word rows whose term is not
        // in termDataList are never added, so selecting only word entries gives an empty result
        // and the filtered fallback.
        for (List<String> termData : termDataList) {
            resultList.add(termData);

            for (Map<String, String> wordData : wordDataList) {

                // Compares the converted id with the term row's code cell. Every selected word is
                // checked against every term.
                String replace = wordData.get("fwordid_l").replace('L', 'T');
                if (replace.equals(termData.get(0))) {
                    // Rebuilds the word row in the same six-column order as a term row.
                    List<String> rowData = new ArrayList<>();
                    rowData.add(wordData.get("fid"));
                    rowData.add(wordData.get("desc"));
                    rowData.add(wordData.get("fwordcomp"));
                    rowData.add(wordData.get("fwordcompcust"));
                    rowData.add(wordData.get("cloudid"));
                    rowData.add(wordData.get("appid"));
                    resultList.add(rowData);
                }
            }
        }

        return resultList;
    }

    /**
     * 获取过滤后的导出数据
     */
    @SuppressWarnings("unchecked")
    private static List<List<String>> getFilterExportData(IPageCache pageCache) {
        boolean isFilterExec = (pageCache.get(FILTER_IS_EXEC) != null);

        boolean isFilterLan = false;
        Object filterLanId = null;
        if (pageCache.get(FILTER_LANID_VAL) != null) {
            List<?> lanidVal = SerializationUtils.fromJsonStringToList(pageCache.get(FILTER_LANID_VAL), Object.class);
            // Only the first cached language value is used, and only when it is not empty.
            isFilterLan = !"".equals(lanidVal.get(0));
            filterLanId = lanidVal.get(0);
        }
        boolean isFilterApp = false;
        List<Object> filterAppIdList = null;
        if (pageCache.get(FILTER_APPID_VAL) != null) {
            List<?> appidVal = SerializationUtils.fromJsonStringToList(pageCache.get(FILTER_APPID_VAL), Object.class);
            isFilterApp = !"".equals(appidVal.get(0));
            // The whole app list is kept for the IN clause built below.
            filterAppIdList = (List<Object>) appidVal;
        }

        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // getTermDataList reads only FID, FTERMWORD, FTERMWORDCUST, FAPPID and FCLOUDID. The join
        // keeps only terms whose language is enabled.
        sql.append("SELECT TW.FID AS FID,TW.FCLOUDID, TW.FTERMWORD AS FTERMWORD, TW.FTERMWORDCUST AS FTERMWORDCUST, ELAG.FNAME AS FLANGNAME, TW.FAPPID AS FAPPID, TW.FWORDSTATUS AS FWORDSTATUS ");
        sql.append("FROM T_CTS_TERMWORD TW ");
        sql.append("INNER JOIN T_INT_ENABLEDLANGUAGE ELAG ");
        sql.append("ON ELAG.FID = TW.FLANID ");
        sql.append("WHERE TW.FENABLE = '1' AND ELAG.fenabledlang = '1' ");

        // 未执行过滤时按默认语言查询
        if (!isFilterExec) {
            // The language constant is written into the SQL text rather than bound as a parameter.
            sql.append("AND TW.FLANID = ").append(MetaDataConst.LAN_ZH_CN_FID).append(' ');
        }

        // Cached language and app filters count only after a search has set the flag.
        if (isFilterLan && isFilterExec) {
            sql.append("AND TW.FLANID = ? ");
            params.add(filterLanId);
        }
        if (isFilterApp && isFilterExec) {
            sql.append("AND TW.FAPPID IN(");
            // Two apps give "IN(?,?)". Ids are added to params in the same order as their
            // placeholders.
            for (int i = 0; i < filterAppIdList.size(); i++) {
                if (i == 0) {
                    sql.append('?');
                } else {
                    sql.append(",?");
                }
                params.add(filterAppIdList.get(i));
            }
            sql.append(") ");
        }
        // Appended last, because params must follow the order in which placeholders appear in the
        // SQL text.
        appendFastFilterSql(sql, pageCache, isFilterExec, params);

        // Result rows have the same layout as the selected-row export.
        return getTermDataList(sql.toString(), params.toArray());
    }

    private static void appendFastFilterSql(StringBuilder sql, IPageCache pageCache, boolean isFilterExec, List<Object> params) {
        boolean isFilterFast = false;
        List<?> fastKey = null;
        List<?> fastVal = null;
        // The value list is read without its own check, relying on both keys being cached
        // together.
        if (pageCache.get(FILTER_FAST_KEY) != null) {
            isFilterFast = true;
            fastKey = SerializationUtils.fromJsonStringToList(pageCache.get(FILTER_FAST_KEY), Object.class);
            fastVal = SerializationUtils.fromJsonStringToList(pageCache.get(FILTER_FAST_VAL), Object.class);
        }
        if (isFilterFast && isFilterExec) {
            sql.append(" AND (");
            // 根据快速筛选字段过滤
            for (int i = 0; i < fastKey.size(); i++) {
                // Each key is checked by toFieldKey before being spliced into the SQL, then
                // prefixed with 'f' to form a column name.
                String fieldKey = toFieldKey(fastKey.get(i));
                if (i == 0) {
                    // Keys "termword" and "termwordcust" with value "abc" give " AND (ftermword
                    // LIKE ? OR ftermwordcust LIKE ?)" with "%abc%" bound twice.
                    sql.append('f').append(fieldKey).append(" LIKE ?");
                } else {
                    sql.append(" OR ").append('f').append(fieldKey).append(" LIKE ?");
                }
                // The first search value is used for every field.
                params.add("%" + fastVal.get(0) + "%");
            }
            // The parentheses keep the OR terms grouped, so they cannot bypass the AND conditions
            // before them.
            sql.append(')');
        }
    }

    /**
     * 导出项目的术语和词条
     *
     * @param view      表单
     * @param pageCache 缓存
     * @return 文件路径
     */
    @SuppressWarnings("unchecked")
    public static String exportTermAndWord(IFormView view, IPageCache pageCache) {

        // 选中行导出
        List<List<String>> dataList = getSelectRowsExportResult(view, pageCache);

        // 没有选中数据, 采用过滤后的数据
        if (dataList.size() == 0) {
            // Only when nothing selected produced rows does the export use the cached filters.
            dataList = getFilterExportData(pageCache);
        }

        List<List<String>> resultList = new ArrayList<>();
        List<String> titleList = new ArrayList<>();

        // Header titles, in the same column order as the data rows.
        titleList.add(ResManager.loadKDString("编码", "ExcelUtil_2", "bos-intlterm-formplugin", new Object[0]));
        titleList.add(ResManager.loadKDString("类型", "ExcelUtil_3", "bos-intlterm-formplugin", new Object[0]));
        titleList.add(ResManager.loadKDString("原名称", "ExcelUtil_4", "bos-intlterm-formplugin", new Object[0]));
        titleList.add(ResManager.loadKDString("新名称", "ExcelUtil_5", "bos-intlterm-formplugin", new Object[0]));
        titleList.add(ResManager.loadKDString("所属云", "ExcelUtil_6", "bos-intlterm-formplugin", new Object[0]));
        titleList.add(ResManager.loadKDString("所属应用", "ExcelUtil_7", "bos-intlterm-formplugin", new Object[0]));

        // The header becomes row 0 in createExcel, and data rows follow it.
        resultList.add(titleList);
        resultList.addAll(dataList);

        // The file name is localized, and createExcel adds ".xlsx" and returns the URL.
        return createExcel(resultList, ResManager.loadKDString("术语导出", "ExcelUtil_8", "bos-intlterm-formplugin", new Object[0]));
    }

    private static String toFieldKey(Object key) {
        String fieldKey = String.valueOf(key);
        // "\w+" allows only letters, digits and underscore. Any other key raises
        // IllegalArgumentException before it can reach the SQL text.
        if (!fieldKey.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid filter field: " + fieldKey);
        }
        return fieldKey;
    }

    // 原样抛出受检异常, 不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception escapes unwrapped. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
