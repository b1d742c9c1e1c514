/*
 * Stand-in for the Kingdee Cosmic platform: an entry grid. Its rows are not clicked here: the entry's focus row is
 * the row created last (FormModel).
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
    }
}
