/*
 * Stand-in for the Kingdee Cosmic platform: the filter container being set up, as list plug-ins receive it.
 */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return getCommonFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
