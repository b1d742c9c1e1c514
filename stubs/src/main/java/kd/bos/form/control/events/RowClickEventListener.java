/*
 * Stand-in for the Kingdee Cosmic platform: listens to entry grid row clicks.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
