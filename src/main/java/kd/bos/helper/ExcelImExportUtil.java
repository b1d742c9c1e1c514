/*
 * Validates and reports rows of the term word Excel import, working on Apache POI rows. The title
 * check compares the header row with six localized column names. The line checks look at required
 * cells, equal old and new names, and the new name's length, all addressed through the shared
 * column index constants. Failing rows can be turned into six strings, and getErrorTableName names
 * the error report with a month and day stamp.
 */
package kd.bos.helper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class ExcelImExportUtil {
    /**
     * Zero-based column positions of an import row, in the same order as the title names;
     * COLUMN_SIZE is how many there are.
     */
    public static final int COLUMN_FID_INDEX = 0;
    public static final int COLUMN_TYPE_INDEX = 1;
    public static final int COLUMN_NAME_INDEX = 2;
    public static final int COLUMN_CUST_NAME_INDEX = 3;
    public static final int COLUMN_CLOUD_INDEX = 4;
    public static final int COLUMN_APP_INDEX = 5;
    public static final int COLUMN_SIZE = 6;
    /**
     * Compared against String.length() of the new name cell in checkExcelLineLength.
     */
    public static final int CUST_NAME_LENGTH_LIMIT = 80;

    /**
     * Returns FALSE for a null row, or a row that does not start at cell 0. It also returns FALSE
     * if the row's width differs from the expected title count, or any cell is missing or its
     * string value does not exactly equal the localized title.
     */
    public static Boolean checkExcelTitle(String entity, org.apache.poi.ss.usermodel.Row title) {
        if (title == null) {
            return Boolean.FALSE;
        }
        int first = title.getFirstCellNum();
        int last = title.getLastCellNum();
        Map<String, String[]> excelTitleLine = new HashMap<>();
        excelTitleLine.put("t_cts_termword", new String[] {
                ResManager.loadKDString("编码", "ExcelImExportUtil_0", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("类型", "ExcelImExportUtil_1", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("原名称", "ExcelImExportUtil_2", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("新名称", "ExcelImExportUtil_3", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("所属云", "ExcelImExportUtil_4", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("所属应用", "ExcelImExportUtil_5", "bos-intlterm-formplugin", new Object[0])});

        // The map holds titles only for the key t_cts_termword.
        String[] firstLine = excelTitleLine.get(entity);
        // POI's getLastCellNum is one past the last cell index, so a row with cells 0 to 5 gives
        // 6, matching the six titles.
        if (first != 0 || last != firstLine.length) {
            return Boolean.FALSE;
        }
        for (int i = 0; i <= last - 1; i++) {
            org.apache.poi.ss.usermodel.Cell cell = title.getCell(i);
            if (cell == null) {
                return Boolean.FALSE;
            }
            if (!firstLine[i].equals(cell.getStringCellValue())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Builds the same six titles as checkExcelTitle in a new map on each call.
     */
    public static Map<String, String[]> getExcelTitleLine() {
        HashMap<String, String[]> excelTitleLine = new HashMap<>();
        excelTitleLine.put("t_cts_termword", new String[] {
                ResManager.loadKDString("编码", "ExcelImExportUtil_0", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("类型", "ExcelImExportUtil_1", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("原名称", "ExcelImExportUtil_2", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("新名称", "ExcelImExportUtil_3", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("所属云", "ExcelImExportUtil_4", "bos-intlterm-formplugin", new Object[0]),
                ResManager.loadKDString("所属应用", "ExcelImExportUtil_5", "bos-intlterm-formplugin", new Object[0])});

        return excelTitleLine;
    }

    /**
     * Each failing check overwrites the previous message, so only the last one found is returned,
     * and null means every check passed. If the code cell is empty and both names match, the
     * equal-names message is returned.
     */
    public static String checkExcelLineFormat(org.apache.poi.ss.usermodel.Row line){
        String formatErrorInfo = null;
        if (isCellEmpty(line, COLUMN_FID_INDEX)) {
            formatErrorInfo = ResManager.loadKDString("编码不能为空", "ExcelImExportUtil_6", "bos-intlterm-formplugin", new Object[0]);
        }
        if (isCellEmpty(line, COLUMN_TYPE_INDEX)) {
            formatErrorInfo = ResManager.loadKDString("类型不能为空", "ExcelImExportUtil_7", "bos-intlterm-formplugin", new Object[0]);
        }
        if (isCellEmpty(line, COLUMN_NAME_INDEX)) {
            formatErrorInfo = ResManager.loadKDString("原名称不能为空。", "ExcelImExportUtil_8", "bos-intlterm-formplugin", new Object[0]);
        }
        if (isCellEmpty(line, COLUMN_CUST_NAME_INDEX)) {
            formatErrorInfo = ResManager.loadKDString("新名称为空，请输入。", "ExcelImExportUtil_9", "bos-intlterm-formplugin", new Object[0]);
        }
        if (isCellEmpty(line, COLUMN_CLOUD_INDEX)) {
            formatErrorInfo = ResManager.loadKDString("所属云不能为空。", "ExcelImExportUtil_10", "bos-intlterm-formplugin", new Object[0]);
        }
        if (isCellEqual(line)) {
            formatErrorInfo = ResManager.loadKDString("新名称与原名称不能相同，请修改。", "IntlTermWordFormPlugin_2", "bos-intlterm-formplugin", new Object[0]);
        }
        return formatErrorInfo;
    }

    /**
     * A cell whose value is only whitespace counts as empty, as does a missing cell.
     */
    private static boolean isCellEmpty(org.apache.poi.ss.usermodel.Row line, int index) {
        org.apache.poi.ss.usermodel.Cell cell = line.getCell(index);
        String cellValue = ExcelUtil.getCellValue(cell);
        return (cell == null) || ("".equals(cellValue.trim()));
    }

    /**
     * Compares the raw values exactly, with no trimming and case-sensitively; a null old name
     * never counts as equal.
     */
    private static boolean isCellEqual(org.apache.poi.ss.usermodel.Row line) {
        org.apache.poi.ss.usermodel.Cell orgCell = line.getCell(ExcelImExportUtil.COLUMN_NAME_INDEX);
        String orgValue = ExcelUtil.getCellValue(orgCell);
        org.apache.poi.ss.usermodel.Cell tarCell = line.getCell(ExcelImExportUtil.COLUMN_CUST_NAME_INDEX);
        String tarValue = ExcelUtil.getCellValue(tarCell);
        return orgValue != null && orgValue.equals(tarValue);
    }

    /**
     * A null row fails, and an empty new name passes. A new name of 81 characters exceeds the
     * limit of 80 and returns FALSE.
     */
    public static Boolean checkExcelLineLength(org.apache.poi.ss.usermodel.Row line) {
        if (line == null) {
            return Boolean.FALSE;
        }
        String cellvalue = ExcelUtil.getCellValue(line.getCell(COLUMN_CUST_NAME_INDEX));

        if (StringUtils.isNotEmpty(cellvalue) && cellvalue.length() > CUST_NAME_LENGTH_LIMIT){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Gives one string per column in column order, with blanks for missing cells, or an empty list
     * for a null row.
     */
    public static List<String> buildErrorData(org.apache.poi.ss.usermodel.Row line) {
        List<String> values = new ArrayList<String>(10);

        if (line != null) {
            for (int i = 0; i < COLUMN_SIZE; i++) {
                if (line.getCell(i) != null) {
                    values.add(ExcelUtil.getCellValue(line.getCell(i)));
                } else {
                    values.add("");
                }
            }
        }
        return values;
    }

    /**
     * Chooses the text by the JVM default locale, not the request's: zh_CN uses the localized
     * template, and any other locale gets the English prefix.
     */
    public static String getErrorTableName() {
        String locale = Locale.getDefault().toString();
        // Two-digit month followed by two-digit day, taken from the local clock.
        String date = DateTimeFormatter.ofPattern("MMdd").format(LocalDateTime.now());
        if ("zh_CN".equals(locale)) {
            return String.format(ResManager.loadKDString("导入列表_错误报告%s", "ExcelImExportUtil_12", "bos-intlterm-formplugin", new Object[0]), date);
        } else {
            return "Import_List_Error_Report_" + date;
        }
    }
}
