/*
 * Stand-in for the Kingdee Cosmic platform: a shown list. A ListShowParameter with a bill form id lists that
 * entity ("billlistap", toolbar "toolbarap") with the entity's listPlugins; with only a form id it shows that
 * form (its plugins, controls and "entity"). Before binding, the filter container is set up from the
 * "filterColumns" of the metadata (filterContainerInit, filterContainerSetFlat) and the columns' default values
 * filter the first load. search() is the user's search in the filter container.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    private static final String FIELD_NAME = "FieldName";
    private static final String VALUE = "Value";

    private final MainEntityType entityMeta;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<QFilter> searchFilters = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
        String entity = parameter.getBillFormId();
        if (entity == null && formMeta != null) {
            entity = (String) formMeta.getMeta().get("entity");
        }
        this.entityMeta = entity == null ? null : EntityMetadataCache.getDataEntityType(entity);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<String> pluginClassNames() {
        List<String> names = super.pluginClassNames();
        if (((ListShowParameter) parameter).getBillFormId() != null) {
            names.addAll((List<String>) entityMeta.getMeta().getOrDefault("listPlugins", new ArrayList<>()));
        }
        return names;
    }

    @Override
    protected Map<String, String> controlKinds() {
        Map<String, String> kinds = new LinkedHashMap<>();
        if (((ListShowParameter) parameter).getBillFormId() != null || formMeta == null) {
            kinds.put("toolbarap", "toolbar");
            kinds.put("billlistap", "billlist:" + entityMeta.getName());
        }
        kinds.putAll(super.controlKinds());
        return kinds;
    }

    @Override
    protected DynamicObjectType modelType() {
        return entityMeta;
    }

    public List<AbstractListPlugin> getListPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) plugin);
            }
        }
        return listPlugins;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    /**
     * The filters of the list's show parameter and of the last search (or the filter columns' defaults).
     */
    public List<QFilter> getListFilters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filters.addAll(searchFilters);
        return filters;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void beforeBind() {
        Map<String, Object> meta = formMeta != null && formMeta.getMeta().containsKey("filterColumns") ? formMeta.getMeta() : entityMeta.getMeta();
        for (String fieldName : (List<String>) meta.getOrDefault("filterColumns", new ArrayList<>())) {
            filterColumns.add(new CommonFilterColumn(fieldName));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        getListPlugins().forEach(p -> p.filterContainerInit(args));
        SetFilterContainerFlatEvent flat = new SetFilterContainerFlatEvent();
        getListPlugins().forEach(p -> p.filterContainerSetFlat(flat));
        for (FilterColumn column : filterColumns) {
            Object value = column.getDefaultValue();
            if (value != null && !value.toString().isEmpty()) {
                searchFilters.add(filter(column.getFieldName(), List.of(value)));
            }
        }
    }

    /**
     * The user searches: chosen values per filter column field name, and a fast filter text (null for none) on
     * the metadata's "fastFilterFields". The plug-ins hear filterContainerSearchClick, then the list reloads.
     */
    public void search(Map<String, List<Object>> columnValues, String fastText) {
        List<QFilter> filters = new ArrayList<>();
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        columnValues.forEach((fieldName, values) -> {
            Map<String, List<Object>> item = new HashMap<>();
            item.put(FIELD_NAME, new ArrayList<>(List.of(fieldName)));
            item.put(VALUE, new ArrayList<>(values.isEmpty() ? List.of("") : values));
            customFilter.add(item);
            List<Object> chosen = new ArrayList<>(values);
            chosen.removeIf(v -> v == null || v.toString().isEmpty());
            if (!chosen.isEmpty()) {
                filters.add(filter(fieldName, chosen));
            }
        });
        List<Map<String, List<Object>>> fastFilter = new ArrayList<>();
        if (fastText != null && !fastText.isEmpty()) {
            @SuppressWarnings("unchecked")
            List<String> fields = (List<String>) entityMeta.getMeta().getOrDefault("fastFilterFields", List.of("number"));
            Map<String, List<Object>> item = new HashMap<>();
            item.put(FIELD_NAME, new ArrayList<>(fields));
            item.put(VALUE, new ArrayList<>(List.of(fastText)));
            fastFilter.add(item);
            filters.add(new QFilter(fields.get(0), "like", "%" + fastText + "%"));
        }
        Map<String, Object> filterValues = new HashMap<>();
        filterValues.put("customfilter", customFilter);
        filterValues.put("fastfilter", fastFilter);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filters, filterValues));
        getListPlugins().forEach(p -> p.filterContainerSearchClick(args));
        searchFilters.clear();
        searchFilters.addAll(filters);
        ((BillList) getControl("billlistap")).refresh();
    }

    /**
     * A filter column's QFilter: a reference column x (or x.name) compares x.id, others the field itself.
     */
    private QFilter filter(String fieldName, List<Object> values) {
        String field = fieldName.endsWith(".name") ? fieldName.substring(0, fieldName.length() - 5) : fieldName;
        DynamicProperty p = entityMeta.getProperty(field);
        String property = p != null && p.getKind() == DynamicProperty.Kind.REF ? field + ".id" : fieldName;
        return values.size() == 1 ? new QFilter(property, "=", values.get(0)) : new QFilter(property, "in", values);
    }
}
