/*
 * Stand-in for the Kingdee Cosmic platform: the editor of a reference field; a user F7 asks its listeners for filters,
 * then lists the rows they allow.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataEdit extends Control {

    private final DynamicProperty property;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view, DynamicProperty property) {
        super(key, view);
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The user opens the F7 of the field: the rows of the referenced entity it offers.
     */
    public List<DynamicObject> f7() {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, -1);
        listeners.forEach(listener -> listener.beforeF7Select(evt));
        return List.of(BusinessDataServiceHelper.load(property.getRefEntity(), "", evt.getCustomQFilters().toArray(new QFilter[0])));
    }
}
