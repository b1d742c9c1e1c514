/*
 * Text pieces for building SQL and matching filter operators, with spacing chosen so they can be
 * joined directly.
 */
package kd.bos.common.constant;

/**
 * Symbol Constant
 */
public class SymbolConstant {

    public final static String UNDERLINE = "_";
    
    public final static String INTL_TERM_FORMPLUGIN = "bos-intlterm-formplugin";

    /**
     * The trailing space separates this from the filter text that follows.
     */
    public final static String AND = "AND ";
    
    public final static String LIKE = "%";
    
    public final static String EMPTY = "";
    
    public final static String ASC = "ASC";
    
    public final static String NOT_EQUALS = "<>";
    
    public final static String BUILD_ORDER_BY = " ORDER BY ";
    
    /**
     * Matched case-sensitively when stripped from order strings.
     */
    public final static String BUILD_ID_DESC = "ID DESC";
    
    public final static String BUILD_SUB_QUERY_1 = " SELECT * FROM ( ";
    
    /**
     * The leading and trailing spaces keep the joined query tokens apart.
     */
    public final static String BUILD_SUB_QUERY_2 = " ) A WHERE 1 = 1 ";

}
