/*
 * Stand-in for the Kingdee Cosmic platform: the base of list plug-ins: the list events the list view calls (doing
 * nothing here) and the selected rows.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }
}
