/*
 * Runs a list page for managing terms. The main grid "billlistap" lists records of cts_termword,
 * and the sub grid "billlistap1" lists their matching entries from cts_termwordcomp. Each toolbar
 * click goes to beforeItemClick. That handler checks the selection and then does one of three
 * things: opens a dialog, asks for confirmation (the answer comes back through confirmCallBack),
 * or starts a background job (its result comes back through closedCallBack). The page cache holds
 * state between these steps: the chosen language id, filter values, entry lists keyed by sub-row
 * id, and the entry ids waiting to be reverted. A distributed cache holds the flags for running
 * imports and rename tasks.
 */
package kd.bos.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.common.constant.MetaDataConst;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.enums.AppWordTypeEnum;
import kd.bos.enums.TermStatusEnum;
import kd.bos.enums.TermWordLogTypeEnum;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.ExcelUtil;
import kd.bos.helper.JobFormInfoHelper;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.BaseDataUtil;
import kd.bos.util.PermitemVerifyUtil;

/**
 * Listens to the toolbar only. Every toolbar key reaches beforeItemClick before the platform runs
 * its own operation for that key.
 */
public class IntlTermWordPlugin extends AbstractListPlugin implements ClickListener, RowClickEventListener {
    private static final String ID = "id";
    private static final String LANID = "lanid";
    private static final String WORDID = "wordid";
    private static final String CATEGORY = "category";
    private static final String PKIDS = "pkIds";
    private static final String LANG_ID = "lanId";
    private static final String TERMWORD = "termword";
    private static final String TERMWORDCUST = "termwordcust";
    private static final String APPID = "appid";
    private static final String CLOUDID = "cloudid";
    private static final String ENABLE = "enable";
    private static final String IS_SYSTEM = "issystem";
    private static final String CTS_TERM_PROMPTWORD = "cts_term_promptword";
    private static final String CTS_TERMWORD = "cts_termword";
    /**
     * Entity holding the per-entry matches of a term. Entries carry a wordid reference to their
     * term, a language, a status, and both the original and the new name.
     */
    private static final String CTS_TERMWORDCOMP= "cts_termwordcomp";
    private static final String WORDCOMP = "wordcomp";
    public static final String BTN_PRESET = "btn_preset";
    private static final String WORDSTATUS = "wordstatus";
    private static final String WORDCOMPCUST = "wordcompcust";
    private static final String CUSTOM_ACTION_ID = "closeForm";
    private static final String FIELD_NAME = "FieldName";
    private static final String VALUE = "Value";

    /**
     * Action id shared by the background jobs for extract, replace and revert. closedCallBack uses
     * it to read the job's feedback and refresh the main grid.
     */
    private static final String TASK_CLOSE_CALL_BACK = "taskCloseBack";

    /**
     * While this key is present in the distributed cache, matching, replacing and reverting are
     * all refused with a "task running" tip.
     */
    private static final String TERM_WORD_COMP_TASK = "termWordCompTask";

    /**
     * Cache shared across sessions, not tied to this page. It holds the import progress flag, the
     * running-task key, and the per-term "replacing" markers that are checked in
     * billListHyperLinkClick.
     */
    private final DistributeSessionlessCache cache = CacheHelper.getIntlTermCache();

    /**
     * Cache key for the import progress JSON. btn_import reads it, showProgressForm passes it on,
     * and it is removed before a new import dialog opens.
     */
    private String importCTSTermwordProcessFlag = "importCTSTermwordProcessFlag";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, beforeItemClick would never see the toolbar keys handled
        // below.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Empties the sub grid when the page data is first created, so no entries show before a term
     * is chosen.
     */
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getControl("billlistap1");
        billList.clearData();
    }

    /**
     * 工具栏按钮点击事件
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        BillList subList = getView().getControl("billlistap1");
        ListSelectedRowCollection subSelectedRows = subList.getSelectedRows();
        // Primary keys are cast to Long, so both grids must carry Long ids. If nothing is
        // selected, both lists are empty, and each branch decides whether an empty list is
        // acceptable.
        List<Long> termIds = listSelectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        List<Long> selectCompIds = subSelectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        // Keys not listed here are not cancelled, so the platform runs its default operation for
        // them. Only btn_fill cancels the event explicitly.
        switch (evt.getItemKey()) {
            case "btn_new": {
                // 新增
                FormShowParameter newShowParameter = new FormShowParameter();
                newShowParameter.setFormId("cts_termwordform");
                newShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 回调
                newShowParameter.setCloseCallBack(new CloseCallBack(this, CUSTOM_ACTION_ID));
                getView().showForm(newShowParameter);
                break;
            }
            case "delete": {
                if (termIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "IntlTermWordPlugin_41", "bos-intlterm-formplugin", new Object[0]));
                    return;
                }
                // Deletion itself does not happen here. deleteTermwordCheck shows a confirm box,
                // and deleteTermword runs from confirmCallBack only after the user accepts.
                deleteTermwordCheck(termIds);
                break;
            }
            case "btn_check_log": {
                showCheckLogPage(termIds, selectCompIds);
                break;
            }
            case "btn_import_add": {
                // 导入+
                importAdd();
                break;
            }
            case "btn_import": {
                // Guards against starting a second import. "{}" means the import has started but
                // reported no progress yet. Any importProgress value other than "100" or "-1" also
                // means it is still running, so both cases reopen the progress form. For example,
                // {"importProgress":40} reopens progress. {"importProgress":100},
                // {"importProgress":-1}, or JSON without that key fall through to a fresh import.
                String processCacheStr = (String) cache.get(importCTSTermwordProcessFlag);
                if (processCacheStr != null) {
                    if ("{}".equals(processCacheStr)) {
                        // 导入尚未完成，显示导入进度
                        showProgressForm(importCTSTermwordProcessFlag);
                        return;
                    } else {
                        // 缓存中取值
                        JSONObject importProgress = JSON.parseObject(processCacheStr);
                        Object progress = importProgress.get("importProgress");
                        if (progress != null
                                && (!progress.toString().equals("100") && !progress.toString().equals("-1"))) {
                            showProgressForm(importCTSTermwordProcessFlag);
                            return;
                        }
                    }
                }
                // 缓存处理完，弹出导入界面
                cache.remove(importCTSTermwordProcessFlag);

                // 导入
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cts_termwordimport");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // When the import dialog closes with return data, closedCallBack opens the
                // progress form under the same cache key.
                showParameter.setCloseCallBack(new CloseCallBack(this, "import"));
                getView().showForm(showParameter);
                break;
            }
            case "btn_export": {
                // 导出
                String url = ExcelUtil.exportTermAndWord(getView(), getPageCache());
                getView().openUrl(url);
                break;
            }
            case "btn_fill": {
                if (termIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要填充的数据。", "IntlTermWordPlugin_35", "bos-intlterm-formplugin", new Object[0]));
                    return;
                }
                // 校验术语新名称
                QFilter termQFilter = new QFilter(ID, "in", termIds);
                // Only id and termwordcust are loaded for this check. A single selected term with
                // a blank new name aborts the fill for the whole selection.
                DynamicObject[] terms = BusinessDataServiceHelper.load(CTS_TERMWORD, "id,termwordcust", termQFilter.toArray());
                for (DynamicObject term : terms) {
                    if (StringUtils.isBlank(term.getString(TERMWORDCUST))) {
                        getView().showTipNotification(ResManager.loadKDString("填充失败，请输入术语新名称后重试。", "IntlTermWordPlugin_28", "bos-intlterm-formplugin", new Object[0]));
                        return;
                    }
                }
                // 确认填充
                StringJoiner joiner = new StringJoiner(",");
                termIds.forEach(id -> joiner.add(id.toString()));
                String fillTermIds = joiner.toString();
                // Cancels the platform's own handling so that only the confirm box below runs for
                // this key.
                evt.setCancel(true);
                // Custom button captions keyed by button code. confirmCallBack treats Yes as
                // "overwrite existing new names", No as "fill only blank ones", and any other
                // answer as doing nothing.
                Map<Integer, String> map = new HashMap<>();
                map.put(6, ResManager.loadKDString("覆盖", "IntlTermWordPlugin_3", "bos-intlterm-formplugin", new Object[0]));
                map.put(7, ResManager.loadKDString("不覆盖", "IntlTermWordPlugin_4", "bos-intlterm-formplugin", new Object[0]));

                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("btn_fill", this);
                getView().showConfirm(ResManager.loadKDString("是否覆盖已有“新名称”？", "IntlTermWordPlugin_36", "bos-intlterm-formplugin", new Object[0]), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Save, confirmCallBackListener, map, fillTermIds);
                break;
            }
            case "btn_matching": {
                // The running-task check comes before the selection check. While a rename task is
                // active, even an empty selection gets the "task running" tip.
                if (cache.get(TERM_WORD_COMP_TASK) != null) {
                    getView().showTipNotification(ResManager.loadKDString("有正在进行的术语重命名任务，请稍后再试。", "TermWordPresetListPlugin_2", "bos-intlterm-formplugin", new Object[0]));
                    return;
                }
                if (termIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "IntlTermWordPlugin_41", "bos-intlterm-formplugin", new Object[0]));
                    return;
                }
                asyncExtractTermWordComp(termIds);
                break;
            }
            case "btn_replace": {
                asyncReplaceTerms(termIds, selectCompIds);
                break;
            }
            case "btn_revert": {
                // Returns null after showing its own tip, and returns an empty list when no
                // selected entry qualifies. In both cases the branch stops silently.
                List<Long> compIds = validReplaceOrRevertTerms(termIds, selectCompIds, true);
                if (compIds == null || compIds.isEmpty()) {
                    break;
                }
                // The confirm callback carries no payload here. The entry ids are parked in the
                // page cache under "compIds", and asyncRevertTermWord reads them back after the
                // user agrees.
                getPageCache().put("compIds", SerializationUtils.toJsonString(compIds));
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_revert", this);
                // The count in the message is the number of selected sub rows.
                getView().showConfirm(String.format(ResManager.loadKDString("选中的%s条记录将会清除新名称并恢复至出厂名称，确定恢复？", "IntlTermWordPlugin_2", "bos-intlterm-formplugin", new Object[0]), selectCompIds.size()), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                break;
            }
            case BTN_PRESET: {
                ListShowParameter para = new ListShowParameter();
                para.setBillFormId("cts_termword_preset");
                para.setFormId("bos_list");
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(para);
                break;
            }
            case "btn_refresh": {
                // Resets both grids and drops the cached PKIDS value so later actions do not use
                // entries from the previous selection.
                billList.refresh();
                billList.clearSelection();
                subList.clearData();
                getPageCache().remove(PKIDS);
                break;
            }
        }
    }

    /**
     * 删除术语前校验
     *
     * @param termwordIds 所选词条
     */
    private void deleteTermwordCheck(List<Long> termwordIds) {
        // Checks the delete permission item on list "cts_termword_list", using the app id the form
        // was opened with. Without it, nothing is queried.
        if (!PermitemVerifyUtil.hasRight(getView().getFormShowParameter().getAppId(), "cts_termword_list", MetaDataConst.PERMITEM_DELETE)) {
            getView().showErrorNotification(ResManager.loadKDString("没有删除术语权限，请联系管理员。", "IntlTermWordPlugin_8",
                    "bos-intlterm-formplugin", new Object[] {2000}));
            return;
        }
        // 系统预置的术语不允许删除
        QFilter isSystemFilter = new QFilter(IS_SYSTEM, "=", '1');
        Set<Long> systemTermwordIdSet = QueryServiceHelper.query(CTS_TERMWORD, ID, new QFilter[] {isSystemFilter})
                .stream().map(dy -> dy.getLong(ID)).collect(Collectors.toSet());
        // Checks run per term in this order: preset, replace/revert log, active entry status. The
        // first offending term stops the whole batch, so nothing is deleted unless every selected
        // term passes.
        for (Long termwordId : termwordIds) {
            if (systemTermwordIdSet.contains(termwordId)) {
                getView().showTipNotification(ResManager.loadKDString("预置数据不允许删除。", "IntlTermWordPlugin_10",
                        "bos-intlterm-formplugin", new Object[0]));
                return;
            }
            String msg = ResManager.loadKDString("术语词条已替换或曾被替换过，不能删除。", "IntlTermWordPlugin_11", "bos-intlterm-formplugin", new Object[0]);
            if (hasTermwordLog(termwordId)) {
                getView().showTipNotification(msg);
                return;
            }
            // Blocks deletion while any enabled entry of the term has status "2", "3" or "4".
            QFilter qFilter = new QFilter(WORDID, "=", termwordId).and(WORDSTATUS, "in", new String[]{"2", "3", "4"}).and(ENABLE, "=", '1');
            if (QueryServiceHelper.exists(CTS_TERMWORDCOMP, qFilter.toArray())) {
                getView().showTipNotification(msg);
                return;
            }
        }

        // 删除确认
        StringJoiner joiner = new StringJoiner(",");
        termwordIds.forEach(id -> joiner.add(id.toString()));
        String deleteTermwordIds = joiner.toString();
        // The ids go to the "delete" branch of confirmCallBack as a comma-joined custom value.
        ConfirmCallBackListener deleteConfirmCallBack = new ConfirmCallBackListener("delete", this);
        getView().showConfirm(ResManager.loadKDString("术语删除后将无法恢复，确定删除？", "IntlTermWordPlugin_13", "bos-intlterm-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, deleteConfirmCallBack, new HashMap<>(), deleteTermwordIds);
    }

    /**
     * Deletes terms together with their entries and prompt words inside one required transaction.
     * Any throwable marks the transaction for rollback and is rethrown, so a failure leaves all
     * three entities as they were and the grid refresh below is skipped.
     */
    private void deleteTermword(List<Long> termwordIds) {
        try (TXHandle h = TX.required()) {
            try {
                QFilter wordIdFilter = new QFilter(WORDID, "in", termwordIds);
                // 删除术语词条
                IDataEntityType termwordEntityType = EntityMetadataCache.getDataEntityType(CTS_TERMWORD);
                // Deletes the term records by primary key. The related rows below are found
                // through their wordid reference instead.
                DeleteServiceHelper.delete(termwordEntityType, termwordIds.toArray());
                // 删除术语替换词条
                String[] compTypeArray = {AppWordTypeEnum.ENTITY.name(), AppWordTypeEnum.FORM.name(), AppWordTypeEnum.MENU.name()};
                QFilter compFilter = new QFilter(CATEGORY, "in", compTypeArray);
                // Only entries whose category is ENTITY, FORM or MENU are removed. Entries of
                // other categories with the same wordid are kept.
                DeleteServiceHelper.delete(CTS_TERMWORDCOMP, new QFilter[]{compFilter, wordIdFilter});
                // 删除术语提示词条
                QFilter promptFilter = new QFilter(CATEGORY, "=", AppWordTypeEnum.PROMPT.name());
                // Prompt words are a separate entity, filtered to category PROMPT and to the same
                // term ids.
                DeleteServiceHelper.delete(CTS_TERM_PROMPTWORD, new QFilter[]{promptFilter, wordIdFilter});

                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "IntlTermWordPlugin_14", "bos-intlterm-formplugin", new Object[0]));
            } catch (Throwable deleteException) {
                h.markRollback();
                throw deleteException;
            }
        }
        // Runs only after the transaction block has closed without an exception.
        BillList billList = this.getView().getControl("billlistap");
        //删除成功后刷新列表即可
        billList.refresh();
        billList.clearSelection();
        BillList subList = getView().getControl("billlistap1");
        subList.clearData();
        getPageCache().remove(PKIDS);
    }


    /**
     * Returns true when the log holds at least one REPLACE or REVERT record for the term. The enum
     * codes are turned into strings because the log's type column is compared against string
     * values.
     */
    private boolean hasTermwordLog(Long termwordId) {
        QFilter termwordFilter = new QFilter(WORDID, "=", termwordId);
        ArrayList<String> typeList = new ArrayList<>();
        typeList.add(String.valueOf(TermWordLogTypeEnum.REPLACE.getCode()));
        typeList.add(String.valueOf(TermWordLogTypeEnum.REVERT.getCode()));
        QFilter typeFilter = new QFilter("type", "in", typeList);
        return QueryServiceHelper.exists("cts_termwordlog", new QFilter[]{termwordFilter, typeFilter});
    }

    private void importAdd() {
        // Runs the platform's "importdata" operation configured on this list instead of opening a
        // custom dialog.
        getView().invokeOperation("importdata");
    }

    /**
     * Requires the check-log permission item. The log list opens in a new main tab and receives
     * the selected term ids as custom parameter "selectedTermwordIdList", passed as-is even when
     * empty.
     */
    private void showCheckLogPage(List<Long> termwordIds, List<Long> selectCompIds) {
        if (!PermitemVerifyUtil.hasRight(getView().getFormShowParameter().getAppId(), "cts_termword_list", MetaDataConst.PERMITEM_CHECK_LOG)) {
            getView().showErrorNotification(ResManager.loadKDString("没有查看日志权限，请联系管理员。", "IntlTermWordPlugin_15",
                    "bos-intlterm-formplugin", new Object[] {2000}));
            return;
        }
        ListShowParameter logListShowParameter = new ListShowParameter();
        logListShowParameter.setBillFormId("cts_termwordlog");
        logListShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        logListShowParameter.setCustomParam("selectedTermwordIdList", termwordIds);
        getView().showForm(logListShowParameter);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer counts as acceptance. The btn_fill branch also checks for No
        // separately.
        boolean result = MessageBoxResult.Yes.equals(evt.getResult());
        switch (evt.getCallBackId()) {
            case "btn_revert": {
                if (result)
                    asyncRevertTermWord();
                break;
            }
            case "delete": {
                if (result) {
                    // The comma-joined id string set by deleteTermwordCheck, parsed back into
                    // Longs.
                    String deleteTermwordIds = (String) evt.getCustomVaule();
                    List<Long> termwordIds = Arrays.stream(deleteTermwordIds.split(","))
                            .map(Long::parseLong)
                            .collect(Collectors.toList());
                    deleteTermword(termwordIds);
                }
                break;
            }
            case "btn_fill": {
                // Yes overwrites every entry's new name, No fills only blank ones, and any other
                // answer leaves the data untouched.
                String fillTermIds = (String) evt.getCustomVaule();
                if (result) {
                    // 覆盖
                    fillTerm(fillTermIds, Boolean.TRUE);
                } else if (MessageBoxResult.No.equals(evt.getResult())) {
                    // 不覆盖，仅填充新名称为空的词条
                    fillTerm(fillTermIds, Boolean.FALSE);
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the new names of entries from their term's new name. It loads the chosen terms that
     * have a non-empty termwordcust in the current language. It then loads those terms' entries in
     * the same language whose status is not "2", "3" or "4", and groups them by term id. Each
     * entry that gets a new name is set to pending-replace and saved in one batch.
     */
    private void fillTerm(String fillTermIds, Boolean isYes) {
        List<Long> fillTermIdList = Arrays.stream(fillTermIds.split(","))
                .map(Long::parseLong)
                .collect(Collectors.toList());
        // 词条的语言
        String lanId = getPageCache().get(LANG_ID) == null ? MetaDataConst.LAN_ZH_CN_FID : getPageCache().get(LANG_ID);
        // The btn_fill branch already rejects blank new names. This filter also drops terms whose
        // language differs from the current one, and those terms are then skipped silently.
        QFilter qFilter = new QFilter(ID, "in", fillTermIdList).and(LANID, "=", Long.parseLong(lanId)).and(TERMWORDCUST, "!=", "");
        DynamicObject[] objects = BusinessDataServiceHelper.load(CTS_TERMWORD, "id, termword, termwordcust, appid, lanid,wordstatus", qFilter.toArray());
        List<Object> termIds = Arrays.stream(objects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter compFilter = new QFilter(WORDID, "in", termIds).and(LANID, "=", Long.parseLong(lanId)).and(WORDSTATUS, "not in", Arrays.asList("2", "3", "4"));
        DynamicObject[] compObjects = BusinessDataServiceHelper.load(CTS_TERMWORDCOMP, "id, wordid, wordcomp, wordcompcust, wordstatus", compFilter.toArray());
        Map<Object, List<DynamicObject>> map = Arrays.stream(compObjects)
                .collect(Collectors.groupingBy(v -> v.getDynamicObject("wordid").getPkValue()));
        String partialMapString = getPageCache().get("partial_replaced_id");
        // Optional map from "partial_replaced_id", with entry ids as strings for keys and a stored
        // new name as values. It is looked up with String.valueOf(pk), so keys must be strings.
        Map<Object, String> partialMap = partialMapString == null ? new HashMap<>() : SerializationUtils.fromJsonString(partialMapString, HashMap.class);
        Set<Object> refreshTermIds = new HashSet<>();
        List<DynamicObject> comps = new ArrayList<>();
        Arrays.stream(objects).forEach(term -> {
            String status = term.getString(WORDSTATUS);
            String termWord = term.getString(TERMWORD);
            String termWordCust = term.getString(TERMWORDCUST);
            List<DynamicObject> oldComps = map.get(term.getPkValue());
            if (oldComps != null) {
                oldComps.forEach(dynamicObject -> {
                    String wordCompCust = dynamicObject.getString(WORDCOMPCUST);
                    // An entry listed in the partial map takes that stored name ahead of both fill
                    // modes, regardless of isYes.
                    String partialWordCompCust = partialMap.get(String.valueOf(dynamicObject.getPkValue()));
                    // 部分没有替换
                    if (partialWordCompCust != null) {
                        dynamicObject.set(WORDCOMPCUST, partialWordCompCust);
                        dynamicObject.set(WORDSTATUS, TermStatusEnum.PENDING_REPLACE.getCode());
                        comps.add(dynamicObject);
                        // A term whose own status is "2", "3" or "4" keeps its status. Only other
                        // terms are queued for a status recalculation.
                        if (!Arrays.asList("2", "3", "4").contains(status)) {
                            refreshTermIds.add(term.getPkValue());
                        }
                    } else if (isYes) {
                        // 覆盖所有词条的新名称
                        String wordComp = dynamicObject.getString(WORDCOMP);
                        // Overwrite mode replaces every literal occurrence of the term in the
                        // original name, even if the entry already has a new name. For example,
                        // with term "Customer", new name "Client", and original "Customer list",
                        // the result is "Client list".
                        dynamicObject.set(WORDCOMPCUST, wordComp.replace(termWord, termWordCust));
                        dynamicObject.set(WORDSTATUS, TermStatusEnum.PENDING_REPLACE.getCode());
                        comps.add(dynamicObject);
                        if (!Arrays.asList("2", "3", "4").contains(status)) {
                            refreshTermIds.add(term.getPkValue());
                        }
                    } else if (StringUtils.isEmpty(wordCompCust)) {// 不覆盖，新名称为空时才填充
                        String wordComp = dynamicObject.getString(WORDCOMP);
                        dynamicObject.set(WORDCOMPCUST, wordComp.replace(termWord, termWordCust));
                        dynamicObject.set(WORDSTATUS, TermStatusEnum.PENDING_REPLACE.getCode());
                        comps.add(dynamicObject);
                        if (!Arrays.asList("2", "3", "4").contains(status)) {
                            refreshTermIds.add(term.getPkValue());
                        }
                    }
                });
            }
        });
        // When no entry changed, nothing is saved and no term status is recalculated. Both grids
        // are refreshed either way.
        if (!comps.isEmpty()) {
            SaveServiceHelper.update(comps.toArray(new DynamicObject[0]));
            TermReplaceHelper.refreshTermWordStatus(refreshTermIds.toArray());
        }
        BillList billList = this.getView().getControl("billlistap");
        BillList subList = this.getView().getControl("billlistap1");
        billList.refresh();
        subList.refresh();
    }

    /**
     * Starts RevertTermWordCompTask in the background. It passes the language number (for example
     * "en" or "zh_CN") derived from the cached language id, the term ids currently selected in the
     * main grid, and the entry ids parked under "compIds" by the btn_revert branch. The selection
     * is read again here, not taken from the confirm box.
     */
    private void asyncRevertTermWord() {
        // 词条的语言
        String lanId = getPageCache().get(LANG_ID) == null ? MetaDataConst.LAN_ZH_CN_FID : getPageCache().get(LANG_ID);
        // 匹配语言的编码，如英文标识en,简中标识zh_CN等
        String lanNum = BaseDataUtil.getLangNumByLanId(lanId);
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Set<Object> selectTermWordIds = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        String compIdsJson = getPageCache().get("compIds");
        List<Long> compIds = SerializationUtils.fromJsonStringToList(compIdsJson, Long.class);

        Map<String, Object> params = new HashMap<>();
        params.put("selectTermWordIds", selectTermWordIds);
        params.put("compIds", compIds);
        params.put("lanNum", lanNum);
        String taskClassName = "kd.bos.formplugin.task.RevertTermWordCompTask";
        // The close callback is addressed by plugin name. When the job form closes, closedCallBack
        // handles TASK_CLOSE_CALL_BACK.
        JobFormInfoHelper.buildJobFormInfo(ResManager.loadKDString("恢复术语词条", "IntlTermWordPlugin_37", "bos-intlterm-formplugin", new Object[0]), taskClassName, new CloseCallBack(getPluginName(),TASK_CLOSE_CALL_BACK), getView(), params);
    }

    /**
     * Opens the import progress dialog and tells it which distributed-cache key to poll. When the
     * dialog closes, the "listRefresh" callback reloads the main grid.
     */
    public void showProgressForm(String key) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_importprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "listRefresh"));

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("key", key);
        map.put("title", ResManager.loadKDString("1_术语导入进度", "IntlTermWordPlugin_20", "bos-intlterm-formplugin", new Object[0])
        );
        map.put("className", this.getClass().getName());
        parameter.setCustomParams(map);
        getView().showForm(parameter);
    }

    @Override
    public void setFilter(SetFilterEvent e){
        // 增加一个默认的过滤，只显示启用的词条
        e.getQFilters().add(new QFilter(ENABLE, "=", '1'));
        super.setFilter(e);
    }




    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = this.getControl("billlistap");
        // With no current row, nothing ties the sub grid to a term, so its entries are cleared.
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        if(currentSelectedRowInfo==null){
            BillList subList = getControl("billlistap1");
            subList.clearData();
        }
    }

    /**
     * The checks are separate ifs rather than an else chain. Each action id triggers only its own
     * refresh step.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (CUSTOM_ACTION_ID.equals(event.getActionId())) {
            // 关闭界面刷新列表
            getView().updateView("billlistap", 0);
        }

        if ("import".equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                showProgressForm(importCTSTermwordProcessFlag);
            }
        }
        if ("listRefresh".equals(event.getActionId())) {
            ((BillList) this.getView().getControl("billlistap")).refresh();
        }
        // 任务返回值处理
        if (TASK_CLOSE_CALL_BACK.equals(event.getActionId())) {
            Map<String, Object> customData = JobFormInfoHelper.getFeedBackCustomData(event);
            // The task reports failure as the string "false" under "success", with its message
            // under "error". Success shows nothing extra, but the main grid is refreshed in both
            // cases.
            if (!customData.isEmpty() && "false".equals(customData.get("success"))) {
                getView().showErrorNotification(ResManager.loadKDString("任务异常:%s，请重试。", "IntlTermWordPlugin_40", "bos-intlterm-formplugin", new Object[]{customData.get("error")}));
            }
            BillList billList = getView().getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * 列表单元格超链接回调
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the termword column is handled. Clicks on other hyperlink columns are not cancelled
        // and keep the platform's default behavior.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow selectedRowInfo = billList.getCurrentSelectedRowInfo();
        if (TERMWORD.equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            String appId = getView().getFormShowParameter().getAppId();
            if (!PermitemVerifyUtil.hasRight(appId, "cts_termword_list", MetaDataConst.PERMITEM_EDIT)) {
                getView().showErrorNotification(ResManager.loadKDString("没有编辑权限", "IntlTermWordPlugin_21", "bos-intlterm-formplugin", new Object[]{2000}));
                return;
            }
            String fid = selectedRowInfo.getPrimaryKeyValue().toString();
            // The cache key is the REPLACING status followed by the term id. A stored value equal
            // to that id means a replace is still running for this term, so editing is blocked.
            String value = (String) cache.get(TermStatusEnum.REPLACING + fid);
            if (fid.equals(value)) {
                getView().showTipNotification(ResManager.loadKDString("术语正在应用，请稍后查看消息中心提示。", "IntlTermWordPlugin_22", "bos-intlterm-formplugin", new Object[0]), 3000);
                return;
            }

            // 打开术语form
            showTermWordForm(fid);
        }
    }

    @Override
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        super.filterContainerSetFlat(args);
        args.setNewFilter(false);
    }


    /**
     * Builds three common filters: language (defaulting to the user's current language and
     * required), owning app, and preset flag. It also seeds the page cache with the user's
     * language id, so actions run before any search use it. Each column is added only if the list
     * does not already contain it.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 语言列表
        Map<String, String> lanId2Name = BaseDataUtil.getEnabledLanguage();
        List<ComboItem> combos = lanId2Name.keySet().stream().map(s -> new ComboItem(new LocaleString(lanId2Name.get(s)), s)).collect(Collectors.toList());
        // 当前系统的用户语言
        String langIdByLanNum = BaseDataUtil.getLangIdByLanNum(Lang.get().name());
        CommonFilterColumn languageColumn  = BaseDataUtil.customCommonFilterColumn(LANID,
                ResManager.loadKDString("语言种类", "IntlTermWordPlugin_23", "bos-intlterm-formplugin", new Object[0]),combos, langIdByLanNum,true,false);
        getPageCache().put(LANG_ID, langIdByLanNum);
        if (!commonFilterColumns.contains(languageColumn)){
            commonFilterColumns.add(languageColumn);
        }
        // 所属应用
        Map<String, LocaleString> appId2AppName = getTermWordApp();
        // The app options come from the distinct app ids of enabled terms. An app whose record is
        // not found has no option.
        List<ComboItem> appCombos = appId2AppName.keySet().stream().map(localeString -> new ComboItem(appId2AppName.get(localeString), localeString)).collect(Collectors.toList());
        CommonFilterColumn applicationColumn = BaseDataUtil.customCommonFilterColumn(APPID,
                ResManager.loadKDString("所属应用", "IntlTermWordPlugin_24", "bos-intlterm-formplugin", new Object[0]),appCombos, "",false,true);
        if (!commonFilterColumns.contains(applicationColumn)){
            commonFilterColumns.add(applicationColumn);
        }
        // 系统预置
        List<ComboItem> sysCombos = new ArrayList<>();
        // "" means any, "1" means preset only, and "0" means user-created only. These match the
        // values stored in the issystem column.
        sysCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "IntlTermWordPlugin_31", "bos-intlterm-formplugin", new Object[0])), ""));
        sysCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("是", "IntlTermWordPlugin_32", "bos-intlterm-formplugin", new Object[0])), "1"));
        sysCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("否", "IntlTermWordPlugin_33", "bos-intlterm-formplugin", new Object[0])), "0"));
        CommonFilterColumn sysColumn = BaseDataUtil.customCommonFilterColumn(IS_SYSTEM,
                ResManager.loadKDString("系统预置", "IntlTermWordPlugin_34", "bos-intlterm-formplugin", new Object[0]),sysCombos, "",false,true);
        if (!commonFilterColumns.contains(sysColumn)){
            commonFilterColumns.add(sysColumn);
        }
    }

    /**
     * 查询按钮点击后保存当前快捷过滤条件，重新刷新界面则根据条件进行重新过滤
     *
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Saves the values of every search filter into the page cache as a JSON list under its
        // property name, for example "appid" mapped to ["123"]. A single value is wrapped in a
        // one-element list. appid is removed first, so a search without an app filter leaves no
        // stale app value.
        super.filterContainerSearchClick(args);
        getPageCache().remove(APPID);
        List<QFilter> qFilters = args.getSearchClickEvent().getFilterParameter().getQFilters();
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            Object value = qFilter.getValue();
            List<String> values = new ArrayList<>(10);
            if (value instanceof List) {
                // A list value is assumed to hold strings and is stored as-is.
                values = (List<String>) value;
            } else {
                values.add(value == null ? null : value.toString());
            }
            getPageCache().put(property, SerializationUtils.toJsonString(values));
        }

        // 词条的语言
        String lanId = MetaDataConst.LAN_ZH_CN_FID;
        for (QFilter qFilter : qFilters) {
            if("lanid.id".equals(qFilter.getProperty()) && qFilter.getValue() != null) {
                lanId = qFilter.getValue().toString();
            }
        }
        // 设置全局变量-用户选的“语言”
        getPageCache().put(LANG_ID, lanId);

        // 保存快捷过滤条件
        List<Map<String, List<Object>>> fastFilterValues = args.getFastFilterValues();
        // An empty fast filter clears both saved keys. Otherwise each key is overwritten only when
        // the map supplies a non-empty list for it.
        if (CollectionUtils.isEmpty(fastFilterValues)) {
            getPageCache().remove(FIELD_NAME);
            getPageCache().remove(VALUE);
        }
        for (Map<String, List<Object>> map : fastFilterValues) {
            if (!CollectionUtils.isEmpty(map.get(FIELD_NAME))) {
                getPageCache().put(FIELD_NAME, SerializationUtils.toJsonString(map.get(FIELD_NAME)));
            }
            if (!CollectionUtils.isEmpty(map.get(VALUE))) {
                getPageCache().put(VALUE, SerializationUtils.toJsonString(map.get(VALUE)));
            }
        }
        // 记录过滤条件
        ExcelUtil.filterInfoAddToCache(getPageCache(), args);
    }



    /**
     * Starts ExtractTermWordCompTask in the background with the selected term ids and the cached
     * language id (not its number). Completion comes back through TASK_CLOSE_CALL_BACK.
     */
    private void asyncExtractTermWordComp(List<Long> termIds) {
        // 词条的语言
        String lanId = getPageCache().get(LANG_ID) == null ? MetaDataConst.LAN_ZH_CN_FID : getPageCache().get(LANG_ID);
        Map<String, Object> params = new HashMap<>();
        params.put("termIds", termIds);
        params.put(LANG_ID, lanId);
        String taskClassName = "kd.bos.formplugin.task.ExtractTermWordCompTask";
        JobFormInfoHelper.buildJobFormInfo(ResManager.loadKDString("检索包含术语的词条", "IntlTermWordPlugin_38", "bos-intlterm-formplugin", new Object[0]), taskClassName, new CloseCallBack(getPluginName(),TASK_CLOSE_CALL_BACK), getView(),params);

    }

    /**
     * Opens the term form in edit mode, pre-filled with the stored values. App, cloud and language
     * are passed as their primary keys, not as objects. If the term no longer exists, the click
     * does nothing.
     */
    private void showTermWordForm(String fid) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, CTS_TERMWORD, " termword, termwordcust,cloudid, lanid, appid, wordstatus ");
        if (dynamicObject == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cts_termwordform");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, CUSTOM_ACTION_ID));
        Map<String, Object> map = new HashMap<>(16);
        map.put(ID, fid);
        map.put(TERMWORD, dynamicObject.get(TERMWORD));
        map.put(TERMWORDCUST, dynamicObject.get(TERMWORDCUST));
        map.put(WORDSTATUS, dynamicObject.get(WORDSTATUS));
        if (dynamicObject.get(APPID) != null) {
            map.put(APPID, ((DynamicObject) dynamicObject.get(APPID)).getPkValue());
        }
        if (dynamicObject.get(CLOUDID) != null) {
            map.put(CLOUDID, ((DynamicObject) dynamicObject.get(CLOUDID)).getPkValue());
        }
        if (dynamicObject.get(LANID) != null) {
            map.put(LANID, ((DynamicObject) dynamicObject.get(LANID)).getPkValue());
        }
        parameter.setCustomParams(map);
        // 编辑（状态不为新增）
        parameter.setStatus(OperationStatus.EDIT);
        getView().showForm(parameter);
    }

    /**
     * 替换、恢复术语前校验
     *
     * @param termwordIds    选择的术语词条
     * @param selectCompIds  选择的术语词条替换条目
     * @param isRevert       是否为恢复操作
     */
    private List<Long> validReplaceOrRevertTerms(List<Long> termwordIds, List<Long> selectCompIds, boolean isRevert) {
        // 当存在任务在执行时，不允许重复点击
        if (cache.get(TERM_WORD_COMP_TASK) != null) {
            getView().showTipNotification(ResManager.loadKDString("有正在进行的术语重命名任务，请稍后再试。", "TermWordPresetListPlugin_2", "bos-intlterm-formplugin", new Object[0]));
            return null;
        }
        // 校验提交数据
        if (termwordIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "IntlTermWordPlugin_41", "bos-intlterm-formplugin", new Object[0]));
            return null;
        }
        if (selectCompIds.isEmpty()) {
            if (isRevert) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要恢复的词条。", "IntlTermWordPlugin_30", "bos-intlterm-formplugin", new Object[0]), 2000);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择需要替换的词条。","IntlTermWordPlugin_29", "bos-intlterm-formplugin", new Object[0]), 2000);
            }
            return null;
        }
        List<Long> compIds = new ArrayList<>(10);
        for (Object pkId : selectCompIds) {
            // Each selected sub-row id is used as a page-cache key for the JSON list of entries
            // behind that row.
            List<TermWordCompEntity> compList = SerializationUtils.fromJsonStringToList(getPageCache().get(pkId.toString()), TermWordCompEntity.class);
            // 替换：选择的词条替换状态不为 待替换或部分替换 则不允许执行替换操作
            // 恢复：选择的词条替换状态不为 已替换或部分替换 则不允许执行恢复操作
            int wordStatus = isRevert ? TermStatusEnum.REPLACED.getCode() : TermStatusEnum.PENDING_REPLACE.getCode();
            boolean noneMatch = compList.stream().noneMatch(e -> String.valueOf(wordStatus).equals(e.getWordstatus()));
            if (noneMatch) {
                if (isRevert) {
                    getView().showTipNotification(ResManager.loadKDString("请选择“已替换”或“部分替换”状态的词条。","IntlTermWordPlugin_19", "bos-intlterm-formplugin", new Object[0]), 2000);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择“待替换或部分替换”状态的词条。","IntlTermWordPlugin_27", "bos-intlterm-formplugin", new Object[0]), 2000);
                }
                return null;
            }
            compIds.addAll(compList.stream()
                    .filter(e -> StringUtils.isNotBlank(e.getWordcompcust()) && String.valueOf(wordStatus).equals(e.getWordstatus()))
                    .map(TermWordCompEntity::getId)
                    .collect(Collectors.toList()));
        }
        // Drops the cached PKIDS value once the ids have been collected.
        getPageCache().remove(PKIDS);
        return compIds;
    }

    /**
     * Validates the selection, then starts ReplaceTermWordCompTask with the language number, the
     * selected term ids and the eligible entry ids. If nothing qualifies, no job starts. Unlike
     * the other jobs, the close callback here targets this plugin instance.
     */
    private void asyncReplaceTerms(List<Long> termIds, List<Long> selectCompIds) {
        List<Long> compIds = validReplaceOrRevertTerms(termIds, selectCompIds, false);
        if (compIds == null || compIds.isEmpty()) {
            return;
        }
        // 异步替换
        String lanId = getPageCache().get(LANG_ID) == null ? MetaDataConst.LAN_ZH_CN_FID : getPageCache().get(LANG_ID);
        String lanNumber = BaseDataUtil.getLangNumByLanId(lanId);
        Map<String, Object> params = new HashMap<>();
        params.put("lanNumber", lanNumber);
        params.put("termIds", termIds);
        params.put("compIds", compIds);
        String taskClassName = "kd.bos.formplugin.task.ReplaceTermWordCompTask";
        JobFormInfoHelper.buildJobFormInfo(ResManager.loadKDString("替换术语词条", "IntlTermWordPlugin_39", "bos-intlterm-formplugin", new Object[0]), taskClassName,new CloseCallBack(this, TASK_CLOSE_CALL_BACK), getView(), params);
    }

    // 获取所有的术语的应用
    private Map<String, LocaleString> getTermWordApp() {
        // Raw SQL on the basedata route returns each app id that has at least one enabled term,
        // once per app.
        String sql = "SELECT fappid FROM t_cts_termword WHERE fenable = '1' GROUP BY fappid";
        Map<String, LocaleString> appId2AppName = new HashMap<>(16);
        List<String> appIds = new ArrayList<>();
        // The handler fills appIds directly. ResultSet's checked exceptions are rethrown unchecked
        // through sneakyThrow.
        DB.query(DBRoute.basedata, sql, rs -> {
            try {
                while (rs.next()) {
                    appIds.add(rs.getString(1));
                }
                return appIds;
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        });
        // App names are loaded through the cache. Ids with no bizapp record drop out of the
        // result.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "name", new QFilter[]{new QFilter("id", "in", appIds)});
        for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
            appId2AppName.put(entry.getKey().toString(), new LocaleString(entry.getValue().getString("name")));
        }
        return appId2AppName;
    }

    /**
     * 词条模型中，词条替换状态，数据库中为’0‘存在清空词条替换状态操作，此为兼容性处理
     *
     * @param e 列表打包前置事件
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Rows whose status equals the DEFAULT code are shown with an empty status. Only the page
        // data about to be packaged changes, and this happens before the base class packages it.
        DynamicObjectCollection pageData = e.getPageData();
        if (pageData != null) {
            pageData.forEach(row -> {
                String wordStatus = row.getString(WORDSTATUS);
                if (String.valueOf(TermStatusEnum.DEFAULT.getCode()).equals(wordStatus)) {
                    row.set(WORDSTATUS, "");
                }
            });
        }
        super.beforePackageData(e);
    }

    // 在不声明受检异常的回调中原样抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
