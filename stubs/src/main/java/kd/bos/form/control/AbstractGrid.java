/*
 * Stand-in for the Kingdee Cosmic platform: an entry grid; a user row click sets the entry focus row and reaches its
 * row click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.form.FormModel;

public class AbstractGrid extends Control {

    private final String entryKey;
    private final List<RowClickEventListener> listeners = new ArrayList<>();

    public AbstractGrid(String key, IFormView view, String entryKey) {
        super(key, view);
        this.entryKey = entryKey;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The user clicks a row of the grid.
     */
    public void clickRow(int row) {
        ((FormModel) getView().getModel()).setEntryCurrentRowIndex(entryKey, row);
        RowClickEvent evt = new RowClickEvent(this, row);
        listeners.forEach(listener -> listener.entryRowClick(evt));
    }
}
