/*
 * Stand-in for the Kingdee Cosmic platform: listens to list row clicks.
 */
package kd.bos.list.events;

public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent evt) {
    }
}
