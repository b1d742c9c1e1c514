/*
 * Holds the string keys used across the term screens: control and button keys, permission item
 * ids, entity names, a cache name and a language id. It also builds one read-only table that ranks
 * word status codes for sorting. Every member is static and fixed once the class loads.
 */
package kd.bos.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * MetaData Constant
 */
public class MetaDataConst {

    
    /**
     * Control key values are used as they stand; the second list key differs only by its trailing
     * "1".
     */
    public final static String BILLLISTAP = "billlistap";

    public final static String BILLLISTAP1 = "billlistap1";

    public final static String TOOLBARAP = "toolbarap";

    /**
     * 导入
     */
    public final static String PERMITEM_IMPORT = "4730fc9f000003ae";

    /**
     * 导出
     */
    public final static String PERMITEM_EXPORT = "4730fc9f000004ae";

    /**
     * 新增单据
     */
    public final static String PERMITEM_SAVE = "0=KX5+QVF5+R";

    /**
     * 设为无效
     */
    public final static String PERMITEM_UPDATE = "0+QWS0TKCRIL";
    /**
     * 修改词条
     */
    public final static String PERMITEM_EDIT = "0AQ3YJ2LET+U";

    /**
     * 还原
     */
    public final static String PERMITEM_RESTORE = "0YI217ULDCPJ";

    /**
     * 校验
     */
    public final static String PERMITEM_CHECK_LOG = "1=XP6K8S19OJ";

    /**
     * 删除
     */
    public final static String PERMITEM_DELETE = "4715e1f1000000ac";
    
    /**
     * Entity names share the "cts_" prefix except the language entity, which uses "inte_".
     */
    public final static String TERM_WORD_ENTITY = "cts_termword";

    public final static String TERM_WORD_LIST_ENTITY = "cts_termword_list";
    public final static String TERM_WORD_FORM_ENTITY = "cts_termwordform";

    public final static String TERM_PROMPT_WORD_ENTITY = "cts_term_promptword";

    public final static String TERM_WORD_COMP_FORM_ENTITY = "cts_termwordcomp_form";

    public final static String TERM_WORD_COMP_ENTITY = "cts_termwordcomp";

    public final static String TERM_WORD_LOG_ENTITY = "cts_termwordlog";

    public final static String TERM_PROJECT_ENTITY = "cts_termproject";

    public final static String PROMPT_PROGRESS_ENTITY = "cts_promptprogress";

    public final static String LANGUAGE_ENTITY = "inte_language";

    public final static String BTN_OK = "btnok";

    public final static String BTN_NEW = "btn_new";

    public final static String BTN_IMPORT = "btn_import";

    public final static String BTN_EXPORT = "btn_export";

    public final static String BTN_REVERT = "btn_revert";

    public final static String BTN_REPLACE = "btn_replace";
    /**
     * 自动匹配
     */
    public final static String BTN_MATCHING = "btn_matching";

    /**
     * BTN_DELETE is "delete" and BTN_DEL is "btndel", two distinct keys that must not be swapped.
     */
    public final static String BTN_DELETE = "delete";

    public final static String BTN_REFRESH = "btn_refresh";

    public final static String BTN_PROMPT = "btn_prompt";

    public final static String BTN_CHECK_LOG = "btn_check_log";

    public final static String BTN_IMPORT_ADD = "btn_import_add";

    public final static String BTN_DEL = "btndel";

    public final static String BTN_UPLOAD = "btnupload";

    public final static String BTN_DOWNLOAD = "btndownload";

    public final static String BTN_FILL = "btn_fill";

    /**
     * 缓存key
     */
    public final static String CTS_CACHE_NAME = "IntlTerm";

    /**
     *  简体中文ID 
     */
    public final static String LAN_ZH_CN_FID = "328738425610159104";

    /**
     * compStatusComparator reads this map, so the ranks decide on-screen status order.
     */
    public final static Map<String, Integer> STATUS_ORDER_MAP;


    static {
        // Blank, empty and "0" share rank 8, so they tie and are then ordered by id. Keys "0" to
        // "4" are the decimal forms of the TermStatusEnum codes.
        Map<String, Integer> intlTermStatusOrderMap = new HashMap<>();
        intlTermStatusOrderMap.put(" ", 8);
        intlTermStatusOrderMap.put("", 8);
        intlTermStatusOrderMap.put("0", 8);
        intlTermStatusOrderMap.put("1", 6);
        intlTermStatusOrderMap.put("2", 10);
        intlTermStatusOrderMap.put("3", 2);
        intlTermStatusOrderMap.put("4", 4);
        // Wrapped read-only, so any put on STATUS_ORDER_MAP throws UnsupportedOperationException.
        STATUS_ORDER_MAP = Collections.unmodifiableMap(intlTermStatusOrderMap);
    }
}
