/*
 * Stand-in for the Kingdee Cosmic platform: a search in the filter container, as list plug-ins receive it.
 */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, List<Object>>> getFastFilterValues() {
        return (List<Map<String, List<Object>>>) searchClickEvent.getFilterValues().get("fastfilter");
    }
}
