/*
 * Stand-in for the Kingdee Cosmic platform: a column of a list.
 */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter);

    void setTextAlign(String textAlign);
}
