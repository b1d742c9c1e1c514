/*
 * Stand-in for the Kingdee Cosmic platform: listens when a list makes its columns.
 */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}
