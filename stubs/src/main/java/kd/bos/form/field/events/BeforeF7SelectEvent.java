/*
 * Stand-in for the Kingdee Cosmic platform: an F7 (reference picker) about to open: the field and the filters
 * the listeners add.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final IDataEntityProperty property;
    private final int row;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row) {
        super(source);
        this.property = property;
        this.row = row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
