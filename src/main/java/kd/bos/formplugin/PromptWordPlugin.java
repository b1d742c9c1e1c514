/*
 * Drives a list of prompt-word records and its toolbar actions. A custom data provider loads every
 * matching record, groups the records by app and by word component, and shows one representative
 * row per group. Each whole group is cached as JSON in the page cache under that row's key, so the
 * toolbar actions can expand a selected row back into its group. Extraction runs in a background
 * thread and reports progress through a shared distributed cache. Fill edits records directly,
 * while replace and revert hand the expanded groups to a job form task; revert asks for
 * confirmation first. Button actions depend on getData having already filled the group cache.
 */
package kd.bos.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.common.constant.MetaDataConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.enums.AppWordTypeEnum;
import kd.bos.enums.TermStatusEnum;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.JobFormInfoHelper;
import kd.bos.helper.PromptWordReplaceHelper;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.BaseDataUtil;

@Deprecated
public class PromptWordPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(PromptWordPlugin.class);
    /**
     * Distributed, sessionless cache, so its keys are seen outside this page; the progress key and
     * the task key below are read as busy flags before an extraction or a rename is started.
     */
    private final DistributeSessionlessCache cache = CacheHelper.getIntlTermCache();

    /**
     * The progress value has the form "index_count", so "2_5" means the second of five projects is
     * being processed; while it exists, the extract button reopens the progress form instead of
     * starting again.
     */
    private static final String PROMPT_PROGRESS = "promptProgress";
    private static final String PROMPT_WORD_TASK = "promptWordTask";
    
    /**
     * Callback ids that route confirm and close events back to confirmCallBack and closedCallBack.
     */
    private static final String REVERT_PROMPT_WORD = "revertPromptWord";
    private static final String EXTRACT_PROMPT_WORD = "extractPromptWord";
    private static final String LIST_REFRESH = "listRefresh";
    private static final String TASK_CLOSE_CALL_BACK = "taskCloseBack";

    //button key
    private static final String BTN_EXTRACT = "btn_extract";
    private static final String BTN_REPLACE = "btn_replace";
    private static final String BTN_REVERT = "btn_revert";
    private static final String BTN_FILL = "btn_fill";

    //field
    private static final String APPID = "appid";
    private static final String WORD_COMP = "wordcomp";
    private static final String LAN_ID = "lanid";
    private static final String TERM_WORD = "termword";
    private static final String WORD_STATUS = "wordstatus";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        // Routes list data creation through beforeCreateListDataProvider, so the list is built by
        // PromptWordProvider instead of the default provider.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);

        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    /**
     * Only a click on the sequence column is taken over: the default link action is cancelled and
     * the row's record opens in an edit form.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListSelectedRow row = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
        if ("fseq".equals(args.getFieldName())) {
            args.setCancel(true);
            showCompForm(row.getPrimaryKeyValue());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        BillList billList = this.getView().getControl("billlistap");
        // Dispatches on the id given when each child form was opened.
        switch (e.getActionId()) {
            case LIST_REFRESH:
                billList.refresh();
                break;
            case EXTRACT_PROMPT_WORD:
                // The range tree form returns the chosen app ids; a null or empty set means
                // nothing was chosen, so no extraction starts.
                Set<String> appIds = (Set<String>) e.getReturnData();
                if (appIds != null && !appIds.isEmpty()) {
                    extractPromptWord(appIds);
                }
                break;
            case TASK_CLOSE_CALL_BACK:
                Map<String, Object> customData = JobFormInfoHelper.getFeedBackCustomData(e);
                // The task reports failure as the string "false" under "success", with the text
                // under "errMsg"; the list is refreshed whether the task failed or not.
                if (!customData.isEmpty() && "false".equals(customData.get("success"))) {
                    getView().showErrMessage((String) customData.get("errMsg"), ResManager.loadKDString("提示语重命名", "PromptWordPlugin_18", "bos-intlterm-formplugin", new Object[0]));
                }
                billList.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if (REVERT_PROMPT_WORD.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            List<TermWordCompEntity> entityList = getPromptWordEntityList(pkIds);
            executeReplace(true, entityList);
        }
    }

    private void extractPromptWord(Set<String> appIds) {
        // Falls back to the Chinese language id when the language filter has not yet stored a
        // value in the page cache.
        String lanId = getPageCache().get(LAN_ID) != null ? getPageCache().get(LAN_ID) : MetaDataConst.LAN_ZH_CN_FID;

        // Only apps that have a term project record can be extracted; with none, an error is shown
        // and neither the progress form nor the background thread is started.
        DynamicObjectCollection promptProjects = QueryServiceHelper.query("cts_termproject", "id, number, appid", new QFilter[]{new QFilter(APPID, "in", appIds)});
        if (promptProjects == null || promptProjects.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("更新失败，请预置应用下工程信息。", "PromptWordPlugin_0", "bos-intlterm-formplugin", new Object[0]));
            return;
        }

        // The progress form is opened before the background work is queued, so it is already
        // showing when the first progress value is written.
        showProgressForm();
        extractPromptWord(lanId, promptProjects, appIds);
    }

    private void extractPromptWord(String lanId, DynamicObjectCollection promptProjects, Set<String> appIds) {
        // Work runs once on a pool thread inside a required transaction. On any exception the
        // progress key is removed so the button stops reporting a running extraction, the
        // transaction is marked for rollback and the error is rethrown. On success the key is not
        // removed here and lapses only after the timeout passed to put.
        ThreadPools.executeOnce("extractPromptWord", () -> {
            try (final TXHandle tx = TX.required()) {
                try {
                    extractPromptWord(promptProjects, lanId, appIds);
                } catch (Exception e) {
                    cache.remove(PROMPT_PROGRESS);
                    logger.error("extractPromptWord failed, e: ", e);
                    tx.markRollback();
                    throw e;
                }
            }
        });
    }

    private void extractPromptWord(DynamicObjectCollection promptProjects, String lanId, Set<String> appIds) {
        List<QFilter> qFilters = new ArrayList<>();
        // Every term word of the chosen language is loaded once and reused for each project, so
        // the service is called up to projects times terms times.
        qFilters.add(new QFilter(LAN_ID, "=", Long.parseLong(lanId)));
        DynamicObject[] load = BusinessDataServiceHelper.load("cts_termword", "id, termword, appid, cloudid", qFilters.toArray(new QFilter[0]));

        String lanNum = BaseDataUtil.getLangNumByLanId(lanId);
        Map<String, String> appId2CloudId = BaseDataUtil.getCloudIdByAppIds(appIds);
        int count = promptProjects.size();
        for (int i = 0; i < count; i++) {
            // Progress is written before a project is processed, so it counts the project now
            // being worked on.
            cache.put(PROMPT_PROGRESS, (i + 1) + "_" + count, 1000);

            String appId = promptProjects.get(i).getString("appid");
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp");
            // The app number selects which app's service is dispatched to; an app missing from the
            // business app cache gives an empty number.
            String appNumber = object != null ? object.getString("number") : "";

            String number = promptProjects.get(i).getString("number");

            for (DynamicObject termObject : load) {
                DynamicObject appid = termObject.getDynamicObject(APPID);
                DynamicObject cloudid = termObject.getDynamicObject("cloudid");
                // A term applies to a project when it has no app or the same app; if it also has a
                // cloud, that cloud must equal the project app's cloud. For example, a term with
                // no app and cloud X applies to app A only when A maps to X.
                if (appid == null || appid.getPkValue().toString().equals(appId)) {
                    if (cloudid != null && !cloudid.getPkValue().toString().equals(appId2CloudId.get(appId))) {
                        continue;
                    }

                    String id = termObject.getString("id");
                    String termWord = termObject.getString("termword");
                    Map<String, String> promptWords = (Map<String, String>)
                            DispatchServiceHelper.invokeBOSService(appNumber, "GetPromptWordService",
                                    "getPromptWordByTerm", new Object[]{number, termWord, lanNum});
                    // Prompt words are saved only when the service returned at least one.
                    if (promptWords != null && promptWords.size() > 0) {
                        PromptWordReplaceHelper.savePromptWords(promptWords, id, lanId, number, appId);
                    }

                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new PromptWordProvider());
    }

    /**
     * Paged provider that shows one row per group of prompt words sharing an app and word
     * component, and fills the page cache that later button actions read.
     */
    class PromptWordProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            List<QFilter> qFilters = getQFilters();
            // The category filter is appended to the list's current filters so that only
            // prompt-word records are loaded.
            qFilters.add(new QFilter("category", "=", AppWordTypeEnum.PROMPT));

            // All matching records are loaded without paging, because grouping needs every row
            // before a page can be chosen.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cts_term_promptword",
                    "id, lanid, wordid, wordstatus, wordcomp, wordcompcust," +
                            " key, category, appid, subjectid", qFilters.toArray(new QFilter[0]));
            // With no records, an empty collection of the prompt-word entity type is returned and
            // the paged query is skipped.
            if (dynamicObjects.length == 0) {
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("cts_term_promptword"), null);
            }

            // The id filter is appended to the same filter list before the paged call, which
            // narrows the page to the group representatives.
            qFilters.add(new QFilter("id", "in", groupPromptWordComps(dynamicObjects)));

            DynamicObjectCollection data = super.getData(start, limit);
            for (DynamicObject object : data) {
                // Records still in the default status show a blank status cell rather than the
                // default code.
                if (TermStatusEnum.DEFAULT.getCode() == object.getInt(WORD_STATUS)) {
                    object.set(WORD_STATUS, "");
                }
            }
            return data;
        }

        /**
         * Records with an empty app are dropped. The rest are grouped by app and then by word
         * component, the first record of each group supplies the row id, and the whole group is
         * cached as JSON under that id. For example, three records of app A, two with component
         * "X", give two ids, and the cache entry for the "X" id holds two entities.
         */
        private List<Object> groupPromptWordComps(DynamicObject[] data) {
            Map<String, List<DynamicObject>> app2Object = Arrays.stream(data)
                    .filter(e -> !StringUtils.isEmpty(e.getString(APPID)))
                    .collect(Collectors.groupingBy(e -> e.getString(APPID)));
            ArrayList<Object> ids = new ArrayList<>();
            for (Map.Entry<String, List<DynamicObject>> objectListEntry : app2Object.entrySet()) {
                List<DynamicObject> dynamicObjects = objectListEntry.getValue();
                Map<String, List<DynamicObject>> promptWord = dynamicObjects.stream()
                        .collect(Collectors.groupingBy(e -> e.getString(WORD_COMP)));
                for (Map.Entry<String, List<DynamicObject>> listEntry : promptWord.entrySet()) {
                    List<DynamicObject> entryValue = listEntry.getValue();
                    ids.add(entryValue.get(0).getPkValue());
                    List<TermWordCompEntity> entityList = new ArrayList<>();
                    entryValue.forEach(v -> entityList.add(createPromptWordEntity(v)));
                    PromptWordPlugin.this.getPageCache().put(entryValue.get(0).getPkValue().toString(), SerializationUtils.toJsonString(entityList));
                }
            }
            return ids;
        }

        /**
         * Copies a record into an entity, storing referenced language, app and word by their ids.
         */
        private TermWordCompEntity createPromptWordEntity(DynamicObject dynamicObject) {
            TermWordCompEntity entity = new TermWordCompEntity();
            entity.setId(dynamicObject.getLong("id"));
            entity.setLanid(dynamicObject.getString("lanid.id"));
            entity.setAppid(dynamicObject.getString("appid.id"));
            entity.setWordcomp(dynamicObject.getString("wordcomp"));
            entity.setWordid(dynamicObject.getLong("wordid.id"));
            entity.setWordcompcust(dynamicObject.getString("wordcompcust"));
            return entity;
        }
    }

    /**
     * The selected keys are collected for every button, though only fill, replace and revert use
     * them.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        switch (evt.getItemKey()) {
            case BTN_EXTRACT:
                // A progress value means an extraction is still running, so its progress form is
                // shown instead of the range tree.
                if (cache.get(PROMPT_PROGRESS) != null) {
                    showProgressForm();
                    return;
                }
                showTreeForm();
                break;
            case BTN_FILL:
                fillPromptWord(pkIds);
                break;
            case BTN_REPLACE:
                // Replace and revert are both refused while a rename task flag is present in the
                // shared cache.
                if (cache.get(PROMPT_WORD_TASK) != null) {
                    getView().showTipNotification(ResManager.loadKDString("有正在进行的提示语重命名任务，请稍后再试。", "TermWordPresetListPlugin_3", "bos-intlterm-formplugin", new Object[0]));
                    return;
                }
                applyPromptWordTerm(pkIds, false);
                break;
            case BTN_REVERT:
                if (cache.get(PROMPT_WORD_TASK) != null) {
                    getView().showTipNotification(ResManager.loadKDString("有正在进行的提示语重命名任务，请稍后再试。", "TermWordPresetListPlugin_3", "bos-intlterm-formplugin", new Object[0]));
                    return;
                }
                applyPromptWordTerm(pkIds, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //设置默认过滤条件
        String lanId = BaseDataUtil.getLangIdByLanNum(Lang.get().name());
        args.getFilterColumn("lanid.name").setDefaultValue(lanId);
        getPageCache().put(LAN_ID, lanId);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Only a search that carries a language value updates the stored language; otherwise the
        // previous value is kept.
        if (null != args.getSearchClickEvent().getFilterValue("lanid.id")) {
            getPageCache().put(LAN_ID, args.getSearchClickEvent().getFilterValue("lanid.id").toString());
        }
    }

    /**
     * Each selected row is expanded to its cached group, and only entities whose new prompt text
     * is blank are filled, so existing custom text is never overwritten.
     */
    private void fillPromptWord(List<Object> pkIds) {
        if (pkIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要填充的数据。", "PromptWordPlugin_6", "bos-intlterm-formplugin", new Object[0]), 3000);
            return;
        }
        List<TermWordCompEntity> entityList = getPromptWordEntityList(pkIds);
        List<Long> mergePkIds = entityList.stream()
                .filter(e -> StringUtils.isBlank(e.getWordcompcust()))
                .map(TermWordCompEntity::getId)
                .collect(Collectors.toList());
        if (mergePkIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择新提示语为空的词条。", "PromptWordPlugin_19", "bos-intlterm-formplugin", new Object[0]), 3000);
            return;
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cts_term_promptword",
                "id, wordid, wordcomp, wordcompcust, wordstatus", new QFilter[]{new QFilter("id", "in", mergePkIds)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Every occurrence of the term's factory word inside the component is replaced with
            // the term's custom word, and the record becomes pending replacement. For example,
            // component "Save order" with word "order" and custom word "bill" becomes "Save bill".
            String originalComp = dynamicObject.getString("wordid.termword");
            String newCompCust = dynamicObject.getString("wordid.termwordcust");
            if (StringUtils.isNotBlank(newCompCust)) {
                dynamicObject.set("wordcompcust", dynamicObject.getString("wordcomp").replace(originalComp, newCompCust));
                dynamicObject.set(WORD_STATUS, TermStatusEnum.PENDING_REPLACE.getCode());
            }
        }

        // Records whose term has no custom word are saved unchanged and keep their status.
        SaveServiceHelper.update(dynamicObjects);
        this.getView().showSuccessNotification(ResManager.loadKDString("填充术语成功。", "PromptWordPlugin_9", "bos-intlterm-formplugin", new Object[0]), 3000);
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * Only the statuses of the selected representative rows are checked, not those of every member
     * of their groups.
     */
    private void applyPromptWordTerm(List<Object> pkIds, boolean isRevert) {
        if (pkIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "PromptWordPlugin_20", "bos-intlterm-formplugin", new Object[0]), 3000);
            return;
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cts_termwordcomp", "id, wordstatus", new QFilter[]{new QFilter("id", "in", pkIds)});
        // Revert needs every selected row to be replaced and waits for the confirm dialog; the
        // count shown is the number of selected rows rather than the size of their groups.
        if (isRevert) {
            if (anyNotMatch(TermStatusEnum.REPLACED.getCode(), dynamicObjects)) {
                getView().showTipNotification(ResManager.loadKDString("请选择“已替换”状态的提示语。", "PromptWordPlugin_11", "bos-intlterm-formplugin", new Object[0]));
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REVERT_PROMPT_WORD, this);
            getView().showConfirm(String.format(ResManager.loadKDString("选中的%s条记录将会清除新名称并恢复至出厂名称，确定恢复？", "PromptWordPlugin_12", "bos-intlterm-formplugin", new Object[0]), pkIds.size()), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            return;
        }

        // Replace needs every selected row to be pending and starts the task at once, without
        // confirmation.
        if (anyNotMatch(TermStatusEnum.PENDING_REPLACE.getCode(), dynamicObjects)) {
            getView().showTipNotification(ResManager.loadKDString("请选择“待替换”状态的提示语。", "PromptWordPlugin_14", "bos-intlterm-formplugin", new Object[0]));
            return;
        }

        List<TermWordCompEntity> entityList = getPromptWordEntityList(pkIds);
        executeReplace(false, entityList);
    }

    /**
     * Returns true as soon as one row has a different status; an empty collection gives false.
     */
    private boolean anyNotMatch(int statusCode, DynamicObjectCollection dynamicObjects) {
        return dynamicObjects.stream().anyMatch(e -> statusCode != e.getInt(WORD_STATUS));
    }

    /**
     * The named task class runs in a job form with the revert flag and the entities as parameters;
     * its closing returns through the task callback id.
     */
    private void executeReplace(boolean isRevert, List<TermWordCompEntity> entityList) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("isRevert", isRevert);
        params.put("entityList", entityList);

        JobFormInfoHelper.buildJobFormInfo(ResManager.loadKDString("提示语重命名", "PromptWordPlugin_18", "bos-intlterm-formplugin", new Object[0]),
                "kd.bos.formplugin.task.ReplacePromptWordTask",
                new CloseCallBack(getPluginName(), TASK_CLOSE_CALL_BACK),
                this.getView(),
                params);
    }

    /**
     * Expands row keys into their cached groups; keys with nothing cached are skipped, so the
     * result can be empty if the list has not loaded them.
     */
    private List<TermWordCompEntity> getPromptWordEntityList(List<Object> pkIds) {
        List<TermWordCompEntity> entityList = new ArrayList<>();
        for (Object pkId : pkIds) {
            String compsJson = getPageCache().get(pkId.toString());
            if (compsJson != null) {
                List<TermWordCompEntity> objectList = SerializationUtils.fromJsonStringToList(compsJson, TermWordCompEntity.class);
                entityList.addAll(objectList);
            }
        }
        return entityList;
    }

    /**
     * Opens the record in a modal edit form; closing it refreshes the list through the refresh
     * callback id.
     */
    private void showCompForm(Object pkId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("cts_termwordcomp_form");
        parameter.setPkId(pkId);
        parameter.setCaption(ResManager.loadKDString("自定义提示语", "PromptWordPlugin_16", "bos-intlterm-formplugin", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, LIST_REFRESH));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityType", "cts_term_promptword");
        getView().showForm(parameter);
    }

    /**
     * Opens the modal range tree, whose returned app ids start extraction in closedCallBack.
     */
    private void showTreeForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_term_choosetree");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> map = new HashMap<>();
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, EXTRACT_PROMPT_WORD));
        parameter.setCaption(ResManager.loadKDString("更新提示语范围", "PromptWordPlugin_17", "bos-intlterm-formplugin", new Object[0]));
        getView().showForm(parameter);
    }

    /**
     * The progress form refreshes the list when closed, so records saved by extraction become
     * visible.
     */
    private void showProgressForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_promptprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, LIST_REFRESH));
        getView().showForm(parameter);
    }
}
