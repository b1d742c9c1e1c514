/*
 * Finds prompt texts that contain a given term, keyed by their resource key. For zh_CN, they come
 * from a properties resource whose name is derived from the project number. For any other
 * language, they come from a translation table filtered by project number and locale. An empty map
 * means nothing matched or the resource was missing.
 */
package kd.bos.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.BaseDataUtil;
import kd.bos.util.ExceptionUtils;

/**
 * 国际化小助手
 */
public class IntlServiceHelper {

    /**
     * LOG
     */
    private final static Log logger = LogFactory.getLog(IntlServiceHelper.class);

    /**
     * 根据术语获取提示词
     *
     * @param number  编码
     * @param term    术语
     * @param lanNum  语言编码
     * @return 该提示词的key, value; 空map代表没有专门的提示词
     */
    public static Map<String, String> getPromptWordByTerm(String number, String term, String lanNum) {
        Map<String, String> result = new HashMap<>();
        // Only the Chinese lookup uses the file name, but it is derived for every call.
        String fileName = BaseDataUtil.getResourceFileName(number);
        try {
            // lanNum must equal the enum name exactly.
            if (Lang.zh_CN.name().equals(lanNum)) {
                // 中文
                return getPromptWordCh(term, result, fileName);
            } else {
                // 其他语种
                return getPromptWordTran(number, term, lanNum, result);
            }
        } catch (IOException e) {
            // IO errors are logged, and the map is returned as filled so far. SQL errors from the
            // other path are not caught here.
            logger.error("getPromptWordByTerm.e:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    // 中文提示词
    private static Map<String, String> getPromptWordCh(String term, Map<String, String> result, String fileName) throws IOException {
        Properties properties = new Properties();
        // Resolved from the classpath under "/resources/". A missing file yields the empty map.
        InputStream is = IntlServiceHelper.class.getResourceAsStream("/resources/" + fileName);
        if (is == null) {
            return result;
        }
        try {
            // Read as UTF-8 through a Reader, so Chinese text needs no escapes in the file.
            BufferedReader bf = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            properties.load(bf);
            Enumeration enu = properties.keys();
            while (enu.hasMoreElements()) {
                String key = (String) enu.nextElement();
                String value = (String) properties.get(key);
                // A case-sensitive substring match on the value.
                if (value.contains(term)) {
                    result.put(key, value);
                }
            }
        } finally {
            if (is != null) {
                try {
                    // Closing happens even when loading fails. A failed close is only logged.
                    is.close();
                } catch (IOException e) {
                    logger.error("getPromptWordCh.e:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
        return result;
    }


    // 其他语种
    private static Map<String, String> getPromptWordTran(String number, String term, String lanNum, Map<String, String> result) {
        String sql = "SELECT fresid, ftranslation FROM t_int_promptwordtran_l WHERE fprojectnumber = ? AND flocaleid = ?";

        // Columns are read by position: 1 is the resource id used as key, 2 is the translation
        // text.
        return DB.query(DBRoute.base, sql, new Object[] {number, lanNum}, rs -> {
            try {
                while (rs.next()) {
                    String trans = rs.getString(2);
                    if (trans.contains(term)) {
                        result.put(rs.getString(1), trans);
                    }
                }
                return result;
            } catch (SQLException e) {
                // Rethrown unchecked, so it propagates past the IOException handler in
                // getPromptWordByTerm.
                throw sneakyThrow(e);
            }
        });
    }

    // 原样抛出受检异常, 不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
