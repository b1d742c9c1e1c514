/*
 * Stand-in for the Kingdee Cosmic platform: shows a list: the entity listed (bill form id) and its filter.
 */
package kd.bos.list;

import kd.bos.base.BaseShowParameter;

public class ListShowParameter extends BaseShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
