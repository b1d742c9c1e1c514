/*
 * Stand-in for the Kingdee Cosmic platform: a filter column of a list, known by its field name.
 */
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
