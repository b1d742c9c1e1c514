/*
 * Stand-in for the Kingdee Cosmic platform: a search in the filter container: its QFilters and the chosen values
 * ("customfilter", "fastfilter": lists of {FieldName: [...], Value: [...]}).
 */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent {

    private final FilterParameter filterParameter;
    private final Map<String, Object> filterValues;

    public SearchClickEvent(List<QFilter> qFilters, Map<String, Object> filterValues) {
        this.filterParameter = new FilterParameter(qFilters);
        this.filterValues = filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    /**
     * The value a search filter on that property compares with.
     */
    public Object getFilterValue(String property) {
        return filterParameter.getQFilters().stream().filter(f -> f.getProperty().equals(property))
                .map(QFilter::getValue).findFirst().orElse(null);
    }
}
