package kd.bos.common.builder;

import java.util.Collections;

/**
 * SQL condition builder
 **/
public class FilterConditionBuilder {

    /**
     * " AND column IN (?,?,...)" with one placeholder per parameter
     */
    public static String in(String column, int size) {
        return " AND " + column + " IN (" + String.join(",", Collections.nCopies(size, "?")) + ")";
    }
}
