/*
 * Stand-in for the Kingdee Cosmic platform: a click on list rows: the selection it leaves.
 */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {

    private final ListSelectedRowCollection listSelectedRowCollection;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
