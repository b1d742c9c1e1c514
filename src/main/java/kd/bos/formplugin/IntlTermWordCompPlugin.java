/*
 * Drives a two-list form in which selecting term rows stores their primary keys in the page cache
 * and refreshes the split list billlistap1. That list's provider loads the enabled
 * cts_termwordcomp rows for those words and merges rows that share a split result and application
 * into one representative. Each representative's merged status and its group's members are written
 * to the page cache. The provider then filters by that computed status, blanks the default status,
 * and groups rows by wordid. A hyperlink click opens a modal edit form, and closing it refreshes
 * both lists.
 */
package kd.bos.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.common.builder.FilterAndSortBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.enums.TermStatusEnum;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 术语单词拆分组件转为是否拆分列表插件
 *
 */
public class IntlTermWordCompPlugin extends AbstractListPlugin implements CreateListColumnsListener {


    /**
     * Page cache key for the JSON list of selected term primary keys; while it is absent the split
     * list's provider returns no rows.
     */
    private static final String PK_IDS = "pkIds";
    private static final String COMP_SIZE = "compSize";
    private static final String MAX_COUNT = "maxCount";
    private static final String WORD_STATUS = "wordstatus";
    private static final String APPID = "appid";

    public static final String WORDID = "wordid";

    @Override
    public void initialize() {
        super.initialize();

        BillList billList = this.getView().getControl("billlistap1");

        // Routes provider creation for the split list to beforeCreateListDataProvider below, which
        // swaps in TermWordCompListProvider only when the list's entity is cts_termwordcomp.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl("billlistap1");
        billList.addListRowClickListener(this);

        billList.addCreateListColumnsListener(this);

        // Passes the clicked row's primary key, as a string, to showCompForm, whose close callback
        // id "closeCompForm" is the one closedCallBack checks.
        billList.addHyperClickListener(args -> {
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args;
            Object pkId = event.getCurrentRow().getPrimaryKeyValue();

            showCompForm(String.valueOf(pkId));
        });
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();

        for (IListColumn listColumn : listColumns) {
            listColumn.setBlankFieldCanOrderAndFilter(true);
            listColumn.setTextAlign("left");
        }
    }

    /**
     * 选中术语时缓存选中的术语id并刷新拆分列表，未选中时清空拆分列表
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Clicks raised by the split list itself are cancelled, so they neither reset the cached
        // keys nor reload the list.
        if (StringUtils.equals("cts_termwordcomp", ((BillList) evt.getSource()).getEntityId())) {
            evt.setCancel(true);
            return;
        }

        BillList subList = this.getView().getControl("billlistap1");
        subList.clearSelection();

        ListSelectedRowCollection selectedRowCollection = evt.getListSelectedRowCollection();
        // With nothing selected, the cache key is removed so the next getData returns an empty
        // collection, and the rows already shown are cleared at once.
        if (selectedRowCollection == null || selectedRowCollection.isEmpty()) {
            getPageCache().remove(PK_IDS);
            subList.clearData();
            return;
        }

        List<Object> pkIds = selectedRowCollection.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        // Stored as JSON; getData reads this back as a List to build the wordid "in" filter.
        this.getPageCache().put(PK_IDS, SerializationUtils.toJsonString(pkIds));

        subList.refresh();
    }

    /**
     * 拆分弹框关闭后刷新术语列表和拆分列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Only the close of the edit form opened by showCompForm refreshes both the term list
        // billlistap and the split list.
        if ("closeCompForm".equals(e.getActionId())) {
            BillList billList = this.getView().getControl("billlistap");
            BillList subList = this.getView().getControl("billlistap1");

            billList.refresh();
            subList.refresh();
        }
    }

    /**
     * 为拆分列表设置数据提供者，相同的拆分结果合并为一条显示
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        BillList billList = (BillList) args.getSource();
        // Lists with any other entity keep the provider chosen by the base class.
        if ("cts_termwordcomp".equals(billList.getEntityId())) {
            args.setListDataProvider(new TermWordCompListProvider());
        }
    }

    /**
     * 术语拆分列表数据提供者
     */
    class TermWordCompListProvider extends ListDataProvider implements FilterAndSortBuilder {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            //未选中术语时没有数据
            if (IntlTermWordCompPlugin.this.getPageCache().get(PK_IDS) == null) {
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("cts_termwordcomp"), null);
            }

            List<Long> wordids = (List<Long>) SerializationUtils.fromJsonString(
                    IntlTermWordCompPlugin.this.getPageCache().get(PK_IDS), List.class);
            // The wordstatus filter value is taken out and that filter removed from the query,
            // because the displayed status is computed during merging (a mixed group becomes
            // PARTIAL_REPLACED) and is matched against idMap after loading. If several wordstatus
            // filters exist, the last one's value wins.
            List<QFilter> qFilterList = getQFilters();

            //对筛选条件转化后的状态进行处理
            List<String> status = null;
            for (QFilter qFilter : qFilterList) {
                if (WORD_STATUS.equals(qFilter.getProperty())) {
                    status = (List<String>) qFilter.getValue();
                }
            }
            qFilterList.removeIf(v -> WORD_STATUS.equals(v.getProperty()));

            List<QFilter> filterList = new ArrayList<>(qFilterList);
            // This load reads every matching enabled split row of the selected words under the
            // remaining filters, not one page, so merging sees whole groups.
            filterList.add(new QFilter(WORDID, "in", wordids)
                    .and(new QFilter("enable", "=", '1')));
            DynamicObject[] load = BusinessDataServiceHelper.load("cts_termwordcomp",
                    "id,lanid,appid, wordid, wordstatus, wordcomp, wordcompcust, key, category, subjectid",
                    filterList.toArray(new QFilter[0]));
            Map<Long, String> idMap = mergeTermWordComps(Arrays.asList(load));

            //存在状态筛选时进行过滤
            if (status != null && !status.isEmpty()) {
                Iterator<Map.Entry<Long, String>> iterator = idMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    String value = iterator.next().getValue();
                    if (!status.contains(value)) {
                        iterator.remove();
                    }
                }
            }

            // Adding the surviving representative ids to the filter list before super.getData
            // restricts the paged query to one row per merged group.
            qFilterList.add(new QFilter("id", "in", idMap.keySet()));
            DynamicObjectCollection data = super.getData(start, limit);
            // Overwrites each loaded row's stored status with its merged status from idMap.
            updateTermWordComps(data, idMap);

            //使id重复的数据组合在一起，方便展开看是否是同一替换词
            Map<String, List<DynamicObject>> map = data.stream().collect(Collectors.groupingBy(e -> e.getString("wordid"), LinkedHashMap::new, Collectors.toList()));
            // Rows are cleared and re-added group by group, so each wordid keeps its first-seen
            // position while rows inside a group are sorted.
            data.clear();
            AtomicBoolean isDesc = new AtomicBoolean(false);
            // Descending only when the order expression literally contains "wordstatus desc"; any
            // other order, or none, sorts ascending.
            if (getOrderByExpr() != null && getOrderByExpr().contains("wordstatus desc")) {
                isDesc.set(true);
            }
            map.forEach((k, v) -> {
                //id重复情况下，状态一致的不影响排序，其余按照默认状态先后排序
                v.sort(compStatusComparator(isDesc.get()));
                data.addAll(v);
            });

            return data;
        }
    }

    /**
     * 更新术语拆分状态
     */
    private void updateTermWordComps(List<DynamicObject> data, Map<Long, String> idMap) {
        for (DynamicObject dynamicObject : data) {
            // A representative gets its merged status, and the DEFAULT code string becomes "" so
            // that status shows blank; an id absent from idMap yields null here.
            String wordStatus = idMap.get(dynamicObject.getLong("id"));
            //数值状态转换后，为默认值则不显示
            dynamicObject.set(WORD_STATUS, String.valueOf(TermStatusEnum.DEFAULT.getCode()).equals(wordStatus) ? "" : wordStatus);
        }
    }

    /**
     * 合并相同的术语拆分结果，并将拆分数据保存在缓存
     */
    private Map<Long, String> mergeTermWordComps(List<DynamicObject> data) {
        // Maps each group's representative id to its merged status string.
        Map<Long, String> idMap = new HashMap<>(16);

        // 去重需要同时根据拆分结果和应用范围
        Map<String, List<DynamicObject>> map = data.stream()
                .collect(Collectors.groupingBy(e -> e.getString("wordcomp") +
                        (e.getDynamicObject(APPID) == null ? "" : e.getDynamicObject(APPID).getString("name"))));

        // Maps the primary key of each row with blank wordcompcust in a mixed group to the
        // representative's wordcompcust.
        Map<Object, String> partialMap = new HashMap<>();
        map.forEach((k, v) -> {
            List<TermWordCompEntity> list = new ArrayList<>(10);

            //判断是否存在多种术语状态，存在人工替换词和非替换词的默认设置部分替换
            boolean hasReplacedStatus = false;
            boolean hasNotReplacedStatus = false;
            for (DynamicObject dy : v) {
                list.add(dyToEntity(dy));

                // Any status other than REPLACED, DEFAULT included, counts as not replaced.
                if (TermStatusEnum.REPLACED.getCode() == dy.getInt(WORD_STATUS)) {
                    hasReplacedStatus = true;
                } else {
                    hasNotReplacedStatus = true;
                }
            }

            final DynamicObject dynamicObject;
            // Example: rows A (REPLACED, wordcompcust "x"), B and C (DEFAULT, blank wordcompcust)
            // make A the representative; A's status is set to PARTIAL_REPLACED on the loaded
            // object, and partialMap gets B→"x" and C→"x". Without a mixed group, the first row
            // with a non-blank wordcompcust represents it, else the first row.
            if (hasReplacedStatus && hasNotReplacedStatus) {
                //如果人工替换词存在多个，则优先取第一个
                dynamicObject = v.stream()
                        .filter(e -> TermStatusEnum.REPLACED.getCode() == e.getInt("wordstatus"))
                        .findFirst().orElseGet(() -> v.get(0));
                //部分替换，未填写替换词的数据记录所取替换词
                dynamicObject.set(WORD_STATUS, TermStatusEnum.PARTIAL_REPLACED.getCode());
                v.forEach(e -> {
                    if (StringUtils.isBlank(e.getString("wordcompcust"))) {
                        partialMap.put(e.getPkValue(), dynamicObject.getString("wordcompcust"));
                    }
                });
            } else {
                //替换词优先取，默认取第一个
                dynamicObject = v.stream().filter(e -> StringUtils.isNotBlank(e.getString("wordcompcust")))
                        .findFirst().orElseGet(() -> v.get(0));
            }
            // Reads the status after any PARTIAL_REPLACED update, so idMap carries the merged
            // value.
            idMap.put(dynamicObject.getLong("id"), dynamicObject.getString(WORD_STATUS));
            // The group's entities were built before the status change, so the cached list under
            // the representative id keeps each row's stored status.
            getPageCache().put(dynamicObject.getString("id"), SerializationUtils.toJsonString(list));
        });

        // The partial-replacement cache entry is only written when at least one mixed group
        // produced a blank-wordcompcust row.
        if (!partialMap.isEmpty()) {
            getPageCache().put("partial_replaced_id", SerializationUtils.toJsonString(partialMap));
        }
        return idMap;
    }

    /**
     * Copies a loaded row into a TermWordCompEntity for caching; appid is optional, but a null
     * wordid reference fails on getLong.
     */
    private TermWordCompEntity dyToEntity(DynamicObject dynamicObject) {
        TermWordCompEntity entity = new TermWordCompEntity();
        entity.setId(dynamicObject.getLong("id"));
        entity.setLanid(dynamicObject.getString("lanid"));
        if (null != dynamicObject.getDynamicObject("appid")) {
            entity.setAppid(dynamicObject.getDynamicObject(APPID).getString("id"));
        }
        entity.setWordstatus(dynamicObject.getString("wordstatus"));
        entity.setSubjectid(dynamicObject.getString("subjectid"));
        entity.setCategory(dynamicObject.getString("category"));
        entity.setKey(dynamicObject.getString("key"));
        entity.setWordid(dynamicObject.getDynamicObject("wordid").getLong("id"));
        entity.setWordcomp(dynamicObject.getString("wordcomp"));
        entity.setWordcompcust(dynamicObject.getString("wordcompcust"));

        return entity;
    }

    /**
     * Opens cts_termwordcomp_form modally in edit status for the given primary key, passing
     * entityType as a custom parameter; its close fires closedCallBack with action id
     * "closeCompForm".
     */
    private void showCompForm(String pkId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("cts_termwordcomp_form");
        parameter.setPkId(pkId);
        parameter.setCloseCallBack(new CloseCallBack(this, "closeCompForm"));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityType", "cts_termwordcomp");
        getView().showForm(parameter);
    }
}
