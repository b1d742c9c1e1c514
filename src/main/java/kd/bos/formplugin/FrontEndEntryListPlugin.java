/*
 * Lists front-end word entries (cts_frontend_entry) and keeps them in step with the language JSON
 * files the web client serves. The update button fetches the login and web files over HTTP for the
 * language id kept under the "lanid" page-cache key. It then merges each file into the entries of
 * the matching type. The revert button clears "newname" after a confirm dialog, writes
 * cts_rename_log rows, clears the account's in-memory i18n caches and asks the client to reload. A
 * custom list provider shows one row per distinct name plus newname and saves that row count in
 * page cache for getRealCount. beforeClosed and the PAGE_CLOSED confirm branch share a page-cache
 * flag so the refresh question is asked once per close attempt.
 */
package kd.bos.formplugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.common.constant.MetaDataConst;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.BaseDataUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.bos.utils.LocalMemroyCacheUtil;

/**
 * 前端词条抽取列表
 * 
 */
public class FrontEndEntryListPlugin extends AbstractListPlugin {

    Log logger = LogFactory.getLog(FrontEndEntryListPlugin.class);

    private static final String CTS_FRONTEND_ENTRY = "cts_frontend_entry";

    private static final String CTS_RENAME_LOG = "cts_rename_log";

    private static final String REVERT_NEW_NAME = "revertnewname";

    /**
     * Used both as the confirm callback id for the close dialog and as a page-cache key holding
     * "true" or "false"; a missing key counts as "true" in beforeClosed.
     */
    private static final String PAGE_CLOSED = "page_closed";

    private static final String BTN_UPDATE = "btnupdate";

    private static final String BTN_REVERT = "btnrevert";

    private static final String BTN_LOG = "btnlog";

    /**
     * Page-cache key for the selected language id; filterContainerInit and
     * filterContainerSearchClick write it and the update button reads it.
     */
    private static final String LAN_ID = "lanid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is not raised for these three toolbar keys.
        this.addItemClickListeners(BTN_UPDATE, BTN_REVERT, BTN_LOG);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billlist = this.getControl("billlistap");
        switch (evt.getItemKey()) {
            case BTN_UPDATE:
                RequestContext requestContext = RequestContext.get();
                String path = requestContext.getClientFullContextPath();
                long userId = UserServiceHelper.getCurrentUserId();
                String cachedLanId = this.getPageCache().get(LAN_ID);
                // Falls back to the zh_CN language id when no language has been stored yet;
                // Long.parseLong below needs the stored value to be a numeric id string.
                String lanId = cachedLanId != null ? cachedLanId : MetaDataConst.LAN_ZH_CN_FID;
                String lanNum = BaseDataUtil.getLangNumByLanId(lanId);
                // Login words are synced before web words; each call touches only entries of its
                // own type for this language.
                this.updateLoginWords(userId, Long.parseLong(lanId), lanNum, path);
                this.updateWebWords(userId, Long.parseLong(lanId), lanNum, path);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("抽取成功。", "FrontEndElementListPlugin_5",
                                "bos-intlterm-formplugin", new Object[] {}));
                // Refreshing makes the provider regroup the rows and recompute word_size.
                billlist.refresh();
                break;
                
            case BTN_REVERT:
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Set<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toSet());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(CTS_FRONTEND_ENTRY, "id, name, newname",
                        new QFilter("id", "in", pkIds).toArray());
                // With no row selected the array is empty and allMatch returns true, so the same
                // error is shown and no dialog opens.
                boolean allNewNamesEmpty = Arrays.stream(dynamicObjects).allMatch(e -> StringUtils.isEmpty(e.getString("newname")));
                if (allNewNamesEmpty) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请选择新名称不为空的数据。", "FrontEndElementListPlugin_0",
                                    "bos-intlterm-formplugin", new Object[] {}));
                    return;
                }
                // The callback id routes the user's answer to the REVERT_NEW_NAME branch of
                // confirmCallBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REVERT_NEW_NAME, this);
                this.getView().showConfirm(
                        ResManager.loadKDString("选中行“新名称”将清除，页面将自动刷新并恢复原名称。确定继续？",
                                "FrontEndElementListPlugin_1", "bos-intlterm-formplugin", new Object[] {}),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default , confirmCallBacks);
                break;
                
            case BTN_LOG:
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(CTS_RENAME_LOG);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
                
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (REVERT_NEW_NAME.equals(messageBoxClosedEvent.getCallBackId())) {
            // Anything other than a Yes result leaves the data unchanged.
            if (MessageBoxResult.Yes.name().equals(messageBoxClosedEvent.getResult().name())) {
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                List<String> nameList = new ArrayList<>(16);
                List<String> newNameList = new ArrayList<>(16);
                // Each selected row is reloaded one by one; only rows with a non-empty newname are
                // kept, and nameList and newNameList stay index-aligned so entry i of one pairs
                // with entry i of the other.
                selectedRows.forEach((ListSelectedRow e) -> {
                    DynamicObject d = BusinessDataServiceHelper.loadSingle(CTS_FRONTEND_ENTRY,
                            new QFilter("id", "=", e.getPrimaryKeyValue()).toArray());
                    if (StringUtils.isNotEmpty(d.getString("newname"))) {
                        nameList.add(d.getString("name"));
                        newNameList.add(d.getString("newname"));
                    }
                });
                // Matches by name with no id, language or type filter, so every entry sharing an
                // original name loses its newname, not only the selected rows.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(CTS_FRONTEND_ENTRY, "id, name, newname",
                        new QFilter("name", "in", nameList).toArray());
                List<DynamicObject> logList = new ArrayList<>(16);
                Arrays.stream(dynamicObjects).forEach(e -> e.set("newname", ""));
                // Writes one log row per reverted selected row: oldvalue is the cleared new name
                // and newvalue is empty.
                for (int i = 0; i < nameList.size(); i++) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(CTS_RENAME_LOG);
                    String userName = RequestContext.get().getUserName();
                    dynamicObject.set("username", userName);
                    dynamicObject.set("opname", ResManager.loadKDString("恢复", "FrontEndElementListPlugin_4",
                            "bos-intlterm-formplugin", new Object[] {}));
                    dynamicObject.set("opdesc", nameList.get(i));
                    dynamicObject.set("oldvalue", newNameList.get(i));
                    dynamicObject.set("newvalue", "");
                    dynamicObject.set("opdate", new Date());
                    logList.add(dynamicObject);
                }
                // Entries are updated before the log rows are saved.
                SaveServiceHelper.update(dynamicObjects);
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));

                BillList billlist = this.getControl("billlistap");
                billlist.refresh();
                RequestContext requestContext = RequestContext.get();
                String accountId = requestContext.getAccountId();
                // Drops this account's cached web and login i18n data before the client is told to
                // reload.
                LocalMemroyCacheUtil.clear(accountId + "_i18n_web");
                LocalMemroyCacheUtil.clear(accountId + "_i18n_login");
                this.refreshPage();
            }
        } else if (PAGE_CLOSED.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.name().equals(messageBoxClosedEvent.getResult().name())) {
                this.refreshPage();
            } else if (MessageBoxResult.No.name().equals(messageBoxClosedEvent.getResult().name())) {
                this.getView().close();
                this.getPageCache().put(PAGE_CLOSED, "true");
                this.getPageCache().remove("status");
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Assumes the first common filter column is the language column; its combo items are
        // replaced with the enabled languages, one item per id-to-name entry.
        CommonFilterColumn commonFilterColumn = (CommonFilterColumn) args.getCommonFilterColumns().get(0);
        Map<String, String> lanId2Name = BaseDataUtil.getEnabledLanguage();
        List<ComboItem> comboItems = new ArrayList<>(16);
        lanId2Name.entrySet().forEach(v ->{
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(v.getValue()));
            comboItem.setValue(v.getKey());
            comboItems.add(comboItem);
        });
        // The current UI language becomes both the default filter value and the stored "lanid", so
        // the update button works before any search is made.
        String lanId = BaseDataUtil.getLangIdByLanNum(Lang.get().name());
        commonFilterColumn.setDefaultValue(lanId);
        commonFilterColumn.setComboItems(comboItems);
        this.getPageCache().put(LAN_ID, lanId);
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // When the search has no language value, the previously stored id is kept.
        if(null != args.getSearchClickEvent().getFilterValue("langid.id")) {
            this.getPageCache().put(LAN_ID, args.getSearchClickEvent().getFilterValue("langid.id").toString());
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new FrontEndElementProvider());
    }

    /**
     * Each getData call reloads the filtered entries, groups them and stores the group count for
     * getRealCount.
     */
    class FrontEndElementProvider extends ListDataProvider {

        /**
         * Group key is name followed by newname; two entries named "OK" with the same newname fall
         * into one group.
         */
        private String fetchGroupKey(DynamicObject object) {
            return object.getString("name") + object.getString("newname");
        }

        /**
         * Returns 0 until getData has stored a count.
         */
        public int getRealCount() {
            return FrontEndEntryListPlugin.this.getPageCache().get("word_size") == null ? 0 : Integer.parseInt(FrontEndEntryListPlugin.this.getPageCache().get("word_size"));
        }

        @SuppressWarnings("unchecked")
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            List<QFilter> qFilters = this.getQFilters();
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(CTS_FRONTEND_ENTRY,
                    "id,number,name,newname", qFilters.toArray(new QFilter[0]));
            Collection<DynamicObject> elements = map.values();
            if (elements.size() == 0) {
                // With no matching entries the count is reset to "0" and an empty collection of
                // the entry type is returned without calling the base provider.
                FrontEndEntryListPlugin.this.getPageCache().put("word_size", "0");
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(CTS_FRONTEND_ENTRY), null);
            }
            Map<String, List<DynamicObject>> listMap = elements.stream()
                    .collect(Collectors.groupingBy(this::fetchGroupKey));
            List<Object> ids = new ArrayList<>(16);

            for (Map.Entry<String, List<DynamicObject>> stringListEntry : listMap.entrySet()) {
                List<DynamicObject> dynamicObjects = stringListEntry.getValue();
                // Keeps the first entry of each group, so duplicates collapse to one row; e.g.
                // five entries in three groups give three ids and word_size "3".
                ids.add(dynamicObjects.get(0).getPkValue());
            }

            // Adds an id restriction to the filter list from getQFilters before the base provider
            // pages with start and limit.
            qFilters.add(new QFilter("id", "in", ids));
            FrontEndEntryListPlugin.this.getPageCache().put("word_size", String.valueOf(ids.size()));
            return super.getData(start, limit);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A close is stopped only when the flag is "true" (or absent) and the page cache holds
        // status "modified".
        String pageClosed = this.getPageCache().get(PAGE_CLOSED) == null ? "true" : this.getPageCache().get(PAGE_CLOSED);
        String returnData = this.getView().getPageCache().get("status");
        if ("true".equals(pageClosed) && "modified".equals(returnData)) {
            e.setCancel(true);
            // Flipping the flag to "false" keeps a second close attempt from raising another
            // dialog while this one is open.
            this.getPageCache().put(PAGE_CLOSED, "false");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(PAGE_CLOSED, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("页面刷新后将生效，是否立即刷新？",
                            "FrontEndElementListPlugin_3", "bos-intlterm-formplugin", new Object[] {}),
                    MessageBoxOptions.YesNo, confirmCallBacks);
        }

    }

    private void updateLoginWords(Long userId, Long lanId, String lanNum, String path) {
        // Login files come from "<context path>login/lang/<language number>.json" for every
        // language.
        String url = path + "login/lang/" + lanNum + ".json";
        String result = "";
        try {
            // On an HTTP failure the error is logged and result stays empty.
            result = HttpClientUtils.get(url, 60000, 60000);
        } catch (Exception e) {
            logger.info("更新类型为login的前端词条失败", e);
        }
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> wordMap = new HashMap<>();
        try {
            // An empty body makes readValue fail, so wordMap stays empty and updateAllWords
            // inserts nothing and skips deletion.
            wordMap = mapper.readValue(result, Map.class);
        } catch (JsonProcessingException e) {
            logger.info("json格式转换失败", e);
        }
        this.updateAllWords(wordMap, userId, lanId, "login");
    }

    private void updateWebWords(Long userId, Long lanId, String lanNum, String path) {
        String result = "";
        String url;
        // zh_CN is read from public/lang/zh_CN.json; other languages come from
        // languages/<number>.json.
        if ("zh_CN".equals(lanNum)) {
            url = path + "public/lang/zh_CN.json";
        } else {
            url = path + "languages/" + lanNum + ".json";
        }
        try {
            result = HttpClientUtils.get(url, 60000, 60000);
        } catch (Exception e) {
            logger.info("更新类型为web的前端词条失败", e);
        }
        if (StringUtils.isNotEmpty(result) && !"zh_CN".equals(lanNum)) {
            // Non-zh_CN bodies are cut from the first '{' to the last '}' so that only the object
            // is parsed; e.g. "x={"a":"b"};" becomes {"a":"b"}.
            result = result.substring(result.indexOf('{'), result.lastIndexOf('}') + 1);
        }
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> wordMap = new HashMap<>();
        try {
            wordMap = mapper.readValue(result, Map.class);
        } catch (JsonProcessingException e) {
            logger.info("json格式转换失败", e);
        }
        this.updateAllWords(wordMap, userId, lanId, "web");
    }

    @SuppressWarnings("unchecked")
    private void updateAllWords(Map<String, String> wordMap, Long userId, Long langId, String type) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // Loads every entry of this language and type once; all later matching is done in memory
        // against this array.
        QFilter[] qFilters = {new QFilter("langid", "=", langId), new QFilter("type", "=", type)};
        DynamicObject[] load = BusinessDataServiceHelper.load(CTS_FRONTEND_ENTRY,
                "number,name, newname, modifytime, modifier", qFilters);
        for (Map.Entry<String, String> entry : wordMap.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            List<DynamicObject> numberEQList = Arrays.stream(load).filter(e -> e.getString("number").equals(k))
                    .collect(Collectors.toList());
            List<DynamicObject> nameEQList = Arrays.stream(load).filter(e -> e.getString("name").equals(v))
                    .collect(Collectors.toList());
            if (numberEQList.size() > 0) {
                DynamicObject dynamicObject = numberEQList.get(0);
                // Entries whose text is unchanged are left untouched, so their modifier and modify
                // time stay as they were.
                if (!dynamicObject.getString("name").equals(v)) {
                    // A renamed entry without its own newname takes the newname of another entry
                    // already holding the new text.
                    if (nameEQList.size() > 0 && StringUtils.isEmpty(dynamicObject.getString("newname"))
                            && StringUtils.isNotEmpty(nameEQList.get(0).getString("newname"))) {
                        dynamicObject.set("newname", nameEQList.get(0).getString("newname"));
                    }
                    dynamicObject.set("name", v);
                    dynamicObject.set("modifytime", new Date());
                    dynamicObject.set("modifier", userId);
                    // Changed entries are saved one at a time here, while new entries are
                    // collected and saved together below.
                    SaveServiceHelper.update(dynamicObject);
                }
            } else {
                DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject(CTS_FRONTEND_ENTRY);
                newDy.set("number", k);
                newDy.set("name", v);
                if (nameEQList.size() > 0) {
                    // A new key takes the newname of an existing entry with the same text; e.g.
                    // new key btn.save with text "Save" takes newname "Store" from entry btn.ok
                    // whose text is "Save".
                    newDy.set("newname", nameEQList.get(0).getString("newname"));
                }
                newDy.set("type", type);
                newDy.set("langid", langId);
                newDy.set("creator", userId);
                newDy.set("modifier", userId);
                newDy.set("createtime", new Date());
                newDy.set("modifytime", new Date());
                dynamicObjects.add(newDy);
            }
        }
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

        // The size check keeps a failed fetch or parse, which yields an empty map, from deleting
        // every loaded entry.
        if (wordMap.size() > 0) {
            Arrays.stream(load).forEach(e -> {
                // Any loaded entry whose number is not a key in the file is deleted; in the
                // example above btn.ok goes if the file no longer has it.
                if (!wordMap.containsKey(e.getString("number"))) {
                    DeleteServiceHelper.delete(CTS_FRONTEND_ENTRY,
                            new QFilter("id", "=", e.get("id")).toArray());
                }
            });
        }
    }

    /**
     * Sends the client an openUrl action pointing at the client context path with openStyle "0".
     */
    private void refreshPage() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>(2);
        RequestContext context = RequestContext.get();
        mpURL.put("url", context.getClientFullContextPath());
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }
}
