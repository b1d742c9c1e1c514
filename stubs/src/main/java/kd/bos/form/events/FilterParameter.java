/*
 * Stand-in for the Kingdee Cosmic platform: the QFilters a search made.
 */
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private final List<QFilter> qFilters;

    public FilterParameter(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
