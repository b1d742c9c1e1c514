/*
 * Stand-in for the Kingdee Cosmic platform: a list control on an entity. refresh() loads its page as the
 * platform does: setFilter (main list "billlistap" only: SetFilterEvent, custom filters, the list show
 * parameter's filter and the last search), beforeCreateListDataProvider, getData, beforePackageData; it keeps
 * those rows for the user to see. The user selects rows (select), sorts them by a column (sort) and clicks
 * hyperlinks (clickHyperLink); an uncancelled hyperlink on the main list opens the row's form.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeCreateListDataProviderListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    /**
     * The stub loads at most this many rows, in a single call starting at row 0, while the
     * platform's list loads one page at a time at the list's page size.
     */
    private static final int PAGE_SIZE = 10000;

    private final String entityId;
    private final List<BeforeCreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private boolean columnsCreated;
    private String orderByExpr;

    public BillList(String key, IFormView view, String entityId) {
        super(key, view);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void addCreateListDataProviderListener(BeforeCreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void clearSelection() {
        selectedRows.clear();
        currentRow = null;
    }

    public void clearData() {
        rows = new DynamicObjectCollection();
    }

    public void setCellFieldValue(String fieldKey, int rowIndex, Object value) {
        rows.get(rowIndex).set(fieldKey, value);
    }

    private boolean isMain() {
        return "billlistap".equals(getKey()) && getView() instanceof ListView;
    }

    private List<AbstractListPlugin> listPlugins() {
        return isMain() ? ((ListView) getView()).getListPlugins() : new ArrayList<>();
    }

    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (isMain()) {
            SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>());
            listPlugins().forEach(p -> p.setFilter(e));
            filters.addAll(e.getQFilters());
            filters.addAll(e.getCustomQFilters());
            filters.addAll(((ListView) getView()).getListFilters());
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        providerListeners.forEach(listener -> listener.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setContext(entityId, filters);
        provider.setOrderByExpr(orderByExpr);
        if (!columnsCreated) {
            columnsCreated = true;
            List<IListColumn> columns = new ArrayList<>();
            for (DynamicProperty p : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
                columns.add(new ListColumn());
            }
            BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
            columnsListeners.forEach(listener -> listener.createListColumns(columnsArgs));
        }
        DynamicObjectCollection data = provider.getData(0, PAGE_SIZE);
        BeforePackageDataEvent packageEvent = new BeforePackageDataEvent(this, data);
        listPlugins().forEach(p -> p.beforePackageData(packageEvent));
        rows = data;
    }

    // ---------------------------------------------------------------- user actions and what the list shows

    /**
     * The rows the list shows.
     */
    public DynamicObjectCollection getData() {
        return rows;
    }

    /**
     * The user selects these rows (by pk; none clears the selection), which fires listRowClick.
     */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        currentRow = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
        ListRowClickEvent evt = new ListRowClickEvent(this, getSelectedRows());
        Set<ListRowClickListener> listeners = new LinkedHashSet<>(listPlugins());
        listeners.addAll(rowClickListeners);
        listeners.forEach(listener -> listener.listRowClick(evt));
    }

    /**
     * The user sorts the list by a column, e.g. "wordcomp desc", which reloads it.
     */
    public void sort(String orderByExpr) {
        this.orderByExpr = orderByExpr;
        refresh();
    }

    /**
     * The user clicks the hyperlink of that field in a shown row.
     */
    public void clickHyperLink(String fieldName, int rowIndex) {
        Object pk = rows.get(rowIndex).getPkValue();
        currentRow = new ListSelectedRow(pk);
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, currentRow);
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        hyperLinkListeners.forEach(listener -> listener.hyperLinkClick(evt));
        if (isMain() && !args.isCancel()) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(entityId);
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        }
    }

    /**
     * The index of the shown row with that pk, or -1.
     */
    public int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(pk).equals(String.valueOf(rows.get(i).getPkValue()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The stub's columns only keep these two settings and carry no field key, so a
     * createListColumns handler sees placeholders rather than the platform's columns bound to the
     * entity's fields.
     */
    private static class ListColumn implements IListColumn {
        private boolean blankFieldCanOrderAndFilter;
        private String textAlign;

        @Override
        public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
            this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
        }

        @Override
        public void setTextAlign(String textAlign) {
            this.textAlign = textAlign;
        }
    }
}
