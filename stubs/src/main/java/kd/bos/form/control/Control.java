/*
 * Stand-in for the Kingdee Cosmic platform: a control of a form, known by its key; a user click reaches its click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private final String key;
    private final IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /**
     * The user clicks the control.
     */
    public void click() {
        EventObject evt = new EventObject(this);
        new ArrayList<>(clickListeners).forEach(listener -> listener.click(evt));
    }
}
