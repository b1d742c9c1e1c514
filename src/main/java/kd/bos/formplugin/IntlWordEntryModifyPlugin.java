/*
 * Shows the term entries configured for one form and lets the user rename them, then saves the new
 * names and applies them as form terms. When the view is created, enabled entries whose bill
 * number equals the formId custom parameter are loaded. They are grouped by item type and written
 * into the entry grid: list-related types come first when the view is opened from a list view, and
 * form fields come first otherwise. Each grid row keeps its source record's primary key in the
 * uuid field, which the OK click uses to map edited display names back to stored records. After
 * saving, a confirmation offers to reload the client page or close this view.
 */
package kd.bos.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.enums.AppWordTypeEnum;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.inte.api.EnabledLang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.MetadataUtil;
import kd.bos.util.StringUtils;

/**
 * @description 选择应用字段修改插件
 */
public class IntlWordEntryModifyPlugin extends AbstractFormPlugin {

    /**
     * This is the only control key that click handles.
     */
    private static final String BTN_OK = "btnok";

    /**
     * Custom parameter that carries the number of the form whose entries are edited. It is read
     * both when loading and when applying terms.
     */
    private static final String FORMID = "formId";

    private static final String CTS_WORDENTRY = "cts_wordentry";

    private static final String BILL_NUMBER = "billnumber";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String NAME = "name";

    private static final String TYPE = "type";

    private static final String FORM_ITEM_TYPE = "formitemtype";

    private static final String SHOW_NAME = "showname";

    private static final String NEW_NAME = "newname";

    private static final String UUID = "uuid";

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String FIELD_AP = "FieldAp";

    private static final String ENTRY_FIELD_AP = "EntryFieldAp";

    private static final String LIST_COLUMN_AP = "ListColumnAp";

    private static final String CARD_LIST_COLUMN_AP = "CardListColumnAp";

    /**
     * Group key for entries whose item type name matches none of the four known types.
     */
    private static final String OTHERS = "Others";

    private static final String URL = "url";

    private static final String OPEN_STYLE = "openStyle";

    private static final String OPEN_URL = "openUrl";

    private static final String ENABLE = "enable";

    /**
     * Entity that holds item types. Types are looked up here by number to get the names compared
     * during grouping.
     */
    private static final String CTS_WORD_ITEMTYPE = "cts_word_itemtype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
        MetadataUtil.extractMetadata(formId);
        // 拉取应用字段数据进行展示
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        QFilter billFilter = new QFilter(BILL_NUMBER, "=", formId);
        DynamicObject[] dyArray =
                BusinessDataServiceHelper.load(CTS_WORDENTRY, "id,name,newname,formitemtype", new QFilter[]{billFilter, enableFilter});
        // With no enabled entries, the grid stays empty and no item type lookups run.
        if (dyArray.length == 0) {
            return;
        }
        // 传入数据，生成相应数目的封装实体
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dyArray.length);

        // 进行分组排列
        String fieldApName = getItemTypeNameByNumber(FIELD_AP);
        String entryFieldApName = getItemTypeNameByNumber(ENTRY_FIELD_AP);
        String listColumnApName = getItemTypeNameByNumber(LIST_COLUMN_AP);
        String cardListColumnApName = getItemTypeNameByNumber(CARD_LIST_COLUMN_AP);
        Map<String, List<DynamicObject>> dyGroupMap = Arrays.stream(dyArray)
                .collect(Collectors.groupingBy((dy) -> {
                    String name = dy.getDynamicObject(FORM_ITEM_TYPE).getString(NAME);
                    if (!fieldApName.equals(name)
                            && !entryFieldApName.equals(name)
                            && !listColumnApName.equals(name)
                            && !cardListColumnApName.equals(name)) {
                        return OTHERS;
                    }
                    return name;
                }));
        // 判定为列表时优先列表包含的应用字段，为单据时为表单优先
        boolean isList = false;
        IFormView parentView = getView().getParentView();
        // Only a ListView parent switches to list-first order; any other parent, or no parent,
        // uses form order.
        if (parentView instanceof ListView) {
            isList = true;
        }
        List<DynamicObject> dyList = new ArrayList<>();
        // Groups are appended in a fixed order and missing groups are skipped. Within a group the
        // loaded order is kept. Every record sits in exactly one group, so dyList ends with the
        // same size as the rows created above and fills each row once.
        if (isList) {
            if (dyGroupMap.get(listColumnApName) != null) {
                dyList.addAll(dyGroupMap.get(listColumnApName));
            }
            if (dyGroupMap.get(cardListColumnApName) != null) {
                dyList.addAll(dyGroupMap.get(cardListColumnApName));
            }
            if (dyGroupMap.get(fieldApName) != null) {
                dyList.addAll(dyGroupMap.get(fieldApName));
            }
            if (dyGroupMap.get(entryFieldApName) != null) {
                dyList.addAll(dyGroupMap.get(entryFieldApName));
            }
            if (dyGroupMap.get(OTHERS) != null) {
                dyList.addAll(dyGroupMap.get(OTHERS));
            }
        } else {
            if (dyGroupMap.get(fieldApName) != null) {
                dyList.addAll(dyGroupMap.get(fieldApName));
            }
            if (dyGroupMap.get(entryFieldApName) != null) {
                dyList.addAll(dyGroupMap.get(entryFieldApName));
            }
            if (dyGroupMap.get(listColumnApName) != null) {
                dyList.addAll(dyGroupMap.get(listColumnApName));
            }
            if (dyGroupMap.get(cardListColumnApName) != null) {
                dyList.addAll(dyGroupMap.get(cardListColumnApName));
            }
            if (dyGroupMap.get(OTHERS) != null) {
                dyList.addAll(dyGroupMap.get(OTHERS));
            }
        }

        // 加载数据
        for (int i = 0; i < dyList.size(); i++) {
            DynamicObject dy = dyList.get(i);
            this.getModel().setValue(NAME, dy.getLocaleString(NAME), i);
            this.getModel().setValue(TYPE, dy.getDynamicObject(FORM_ITEM_TYPE), i);
            this.getModel().setValue(SHOW_NAME, dy.getLocaleString(NEW_NAME), i);
            // The primary key stored here is what click later reads back as uuid to find the
            // record to update.
            this.getModel().setValue(UUID, dy.getPkValue(), i);
        }
    }

    // 根据编号获取名称
    private String getItemTypeNameByNumber(String number) {
        DynamicObject dy =
                BusinessDataServiceHelper.loadSingleFromCache(CTS_WORD_ITEMTYPE, new QFilter[]{new QFilter(NUMBER, "=", number)});
        if (dy != null) {
            return dy.getString(NAME);
        }
        return StringUtils.getEmpty();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (((Control) evt.getSource()).getKey().equals(BTN_OK)) {
            DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            // 组装ID列表，组装DY列表，用于数据库查询
            List<String> idList = coll.stream().map((dy) -> {
                return dy.getString(UUID);
            }).collect(Collectors.toList());
            // Maps each primary key to its grid row, so loaded records can be matched by their id
            // regardless of load order.
            Map<String, DynamicObject> map = new HashMap<>();
            coll.forEach((dy) -> {
                map.put(dy.getString(UUID), dy);
            });
            // Records are loaded by primary key against the cts_wordentry entity type, so the save
            // writes the stored records rather than the grid rows.
            DynamicObject[] dyArray =
                    BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(CTS_WORDENTRY));
            // 涉及修改操作，暂不使用缓存
            for (DynamicObject dy : dyArray) {
                DynamicObject dyInfo = map.get(dy.getString(ID));
                if (dyInfo != null) {
                    // The whole localized display name replaces newname, so every language edited
                    // in the grid is saved.
                    dy.set(NEW_NAME, (dyInfo.getLocaleString(SHOW_NAME)));
                }
            }
            SaveServiceHelper.save(dyArray);
            // 重新查询并拼装应用字段配置，并设置应用字段名称
            QFilter idFilter = new QFilter(ID, "in", idList);
            QFilter enableFilter = new QFilter(ENABLE, "=", "1");
            List<EnabledLang> langList = InteServiceHelper.getMultiLangEnabledLang();
            DynamicObject[] savedDyArray =
                    BusinessDataServiceHelper.load(CTS_WORDENTRY, "id,name,newname", new QFilter[]{idFilter, enableFilter});
            // Terms are applied against the form's metadata id, resolved from the same formId
            // number used at load time.
            String id = MetadataDao.getIdByNumber((String) getView().getFormShowParameter().getCustomParam(FORMID), MetaCategory.Form);
            // Each enabled language gets its own map and its own helper call.
            for (EnabledLang lang : langList) {
                Map<String, String> entryMap = new HashMap<>();
                for (DynamicObject dy : savedDyArray) {
                    String name = dy.getLocaleString(NAME).get(lang.number);
                    String newname = dy.getLocaleString(NEW_NAME).get(lang.number);
                    // An entry counts as a term only when its name exists in this language and
                    // differs from its new name. Unchanged entries, and entries with no name in
                    // this language, are left out.
                    if (name != null && !name.equals(newname)) {
                        // The key is the id text after its first dot; for example, the id
                        // "bill.amount" gives the key "amount".
                        entryMap.put(dy.getString(ID).split("\\.", 2)[1], newname);
                    }
                }
                // Languages with no renamed entries skip the helper call.
                if (entryMap.size() > 0) {
                    TermReplaceHelper.applyTerms(AppWordTypeEnum.FORM, null, Collections.singletonMap(id, entryMap), lang.number, null);
                }
            }

            // 是否重新加载当前界面
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("reload", this);
            getView().showConfirm(ResManager.loadKDString("修改成功。是否刷新当前页面？", "IntlWordEntryModifyPlugin_0", "bos-intlterm-formplugin"),
                    MessageBoxOptions.YesNo, callBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // webContext-现当前界面刷新
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Map<String, String> mpURL = new HashMap<String, String>(2);
            RequestContext context = RequestContext.get();
            mpURL.put(URL, context.getClientFullContextPath());
            mpURL.put(OPEN_STYLE, "0");
            proxy.addAction(OPEN_URL, mpURL);
        } else if (MessageBoxResult.No == messageBoxClosedEvent.getResult()) {
            getView().close();
        }
    }
}
