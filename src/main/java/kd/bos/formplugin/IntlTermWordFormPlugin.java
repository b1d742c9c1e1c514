/*
 * Backs a dialog that adds a term with a custom replacement name, or edits that name for an
 * existing term. In edit mode the fields are filled from the opener's custom parameters and the
 * identifying fields are locked. In add mode only the language is preset, to the current one. The
 * OK button validates the input, then either saves a new cts_termword record or, for an edit,
 * looks up the cts_termwordcomp entries that contain the term and asks whether to update them,
 * with the answer handled in confirmCallBack. F7 filters and a property listener keep the language
 * and app choices in line with enabled languages and the chosen cloud.
 */
package kd.bos.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.enums.TermStatusEnum;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.helper.ExcelImExportUtil;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.BaseDataUtil;

public class IntlTermWordFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(IntlTermWordFormPlugin.class);

    private static final String ID = "id";
    private static final String LANID = "lanid";
    private static final String TERMWORD = "termword";
    private static final String TERMWORDCUST = "termwordcust";
    private static final String APPID = "appid";
    private static final String CLOUDID = "cloudid";

    private static final String WORDID = "wordid";
    private static final String CATEGORY = "category";
    private static final String WORDCOMP = "wordcomp";
    private static final String WORDSTATUS = "wordstatus";
    private static final String WORDCOMPCUST = "wordcompcust";
    private static final String MODIFIER = "modifier";
    private static final String MODIFYTIME = "modifytime";

    public static final String TERM_WORD_ENTITY = "cts_termword";
    /**
     * Callback id that ties the confirm box shown from click to the branch in confirmCallBack; any
     * other callback id is ignored there.
     */
    private static final String CONFIRM_CALLBACK_ID = "confirmCallback";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok gets a click listener. The three basedata fields send their F7 lookups to
        // beforeF7Select, which adds filters only for lanid and appid.
        this.addClickListeners(new String[]{"btnok"});
        BasedataEdit appid = this.getControl(APPID);
        appid.addBeforeF7SelectListener(this);
        BasedataEdit cloudid = this.getControl(CLOUDID);
        cloudid.addBeforeF7SelectListener(this);
        BasedataEdit lanid = this.getControl(LANID);
        lanid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // In edit mode every field is copied from the custom parameters the opener passed, so the
        // values come from the caller rather than from a stored record.
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            getModel().setValue(ID, parameter.getCustomParam(ID));
            getModel().setValue(TERMWORD, parameter.getCustomParam(TERMWORD));
            getModel().setValue(TERMWORDCUST, parameter.getCustomParam(TERMWORDCUST));
            getModel().setValue(APPID, parameter.getCustomParam(APPID));
            getModel().setValue(CLOUDID, parameter.getCustomParam(CLOUDID));
            getModel().setValue(LANID, parameter.getCustomParam(LANID));
            getModel().setValue(WORDSTATUS, parameter.getCustomParam(WORDSTATUS));
            // The incoming custom name is also kept in the page cache under the termwordcust key.
            this.getPageCache().put(TERMWORDCUST, (String) parameter.getCustomParam(TERMWORDCUST));
            // Locks the term, app, cloud and language fields, leaving the custom name as the value
            // an edit changes.
            this.getView().setEnable(Boolean.FALSE, new String[]{TERMWORD,APPID,CLOUDID,LANID});
        }
	    if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
		    // A new term defaults to the language of the current session, looked up by its
		    // language number; click relies on lanid being set when it reads the primary key.
		    this.getModel().setValue(LANID, BaseDataUtil.getLangIdByLanNum(Lang.get().name()));
	    }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            String term = (String) this.getModel().getValue(TERMWORD);
            String termwordcust = (String) this.getModel().getValue(TERMWORDCUST);
            // Edit path: validate, reject a name equal to the stored one, then either save
            // directly or ask the user. The prompt's answer is handled later in confirmCallBack,
            // so this branch ends without closing the dialog.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
                if (!checkTermEdit(term, termwordcust)){
                    return;
                }
                DynamicObject termWord = this.getModel().getDataEntity();
                DynamicObject savedTerm = null;
                String newTermWord = "";
                if (term != null){
                    // Reads the data entity's property at index 1. It is compared below with the
                    // termwordcust stored in the database, which is loaded fresh by id.
                    newTermWord = termWord.getString(1);
                    savedTerm = BusinessDataServiceHelper.loadSingle(TERM_WORD_ENTITY, "id, termword, termwordcust", new QFilter[]{new QFilter(ID, "=", termWord.getLong(ID))});
                }
                // Example: a stored termwordcust of Customer and an entity value of Customer shows
                // the error and keeps the dialog open. A null savedTerm (term null or no record
                // found) skips this check.
                if (savedTerm != null && newTermWord != null && newTermWord.equals(savedTerm.getString(TERMWORDCUST))){
                    this.getView().showErrorNotification(ResManager.loadKDString("修改后的“新名称”与原来的“新名称”不能相同，请修改。", "IntlTermWordFormPlugin_6", "bos-intlterm-formplugin", new Object[0]));
                    return;
                }
                String fid = this.getModel().getValue(ID).toString();
                DynamicObject[] comps = getDynamicObjectArrayById(fid);
                // With no dependent entries there is nothing to ask about, so only the term's
                // custom name is written, with null as the status, and the dialog closes.
                if (comps == null || comps.length == 0){
                    //没有包含术语的词条
                    TermReplaceHelper.updateTermWordStatus(Long.valueOf(fid), null, termwordcust);
                    this.getView().close();
                    return;
                }
                // The dialog stays open until the user answers; confirmCallBack looks up the
                // entries again and closes it.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_CALLBACK_ID, this);
                this.getView().showConfirm(ResManager.loadKDString("是否更新包含术语的词条？", "IntlTermWordFormPlugin_0", "bos-intlterm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
            }

            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                // Assumes a language is selected. The value is the language primary key as text,
                // parsed back to a long when saved and when checked.
                String lanId = ((DynamicObject) this.getModel().getValue(LANID)).getPkValue().toString();
                Object appid = this.getModel().getValue(APPID);
                // A missing app becomes an empty string while a missing cloud stays null. So
                // checkTermAdd always filters on appid, but filters on cloudid only when one was
                // chosen.
                String appidStr = "";
                if(appid != null){
                    appidStr = ((DynamicObject) this.getModel().getValue(APPID)).getPkValue().toString();
                }
                Object cloudid = this.getModel().getValue(CLOUDID);
                String cloudidStr = null;
                if (cloudid != null){
                    cloudidStr = ((DynamicObject) this.getModel().getValue(CLOUDID)).getPkValue().toString();
                }
                if (checkTermAdd(term, termwordcust, lanId, appidStr, cloudidStr)){
                    // New records are created enabled, with status C and the default word status,
                    // and saved directly. The dialog closes only when checkTermAdd passed;
                    // otherwise its tip leaves the dialog open.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TERM_WORD_ENTITY);
                    dynamicObject.set(TERMWORD, term);
                    dynamicObject.set(ENABLE, '1');
                    dynamicObject.set(STATUS, "C");
                    dynamicObject.set(TERMWORDCUST, termwordcust);
                    dynamicObject.set(LANID, Long.parseLong(lanId));
                    dynamicObject.set(APPID,appidStr);
                    dynamicObject.set(CLOUDID, cloudidStr);
                    dynamicObject.set(WORDSTATUS, TermStatusEnum.DEFAULT.getCode());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                    this.getView().close();
                }
            }
        }
    }
    //确认框回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (CONFIRM_CALLBACK_ID.equals(messageBoxClosedEvent.getCallBackId())) {
            // Id, term and name are read again from the model, so they must still be set. The
            // custom name is trimmed here, while the no-entries path in click passes it untrimmed.
            String fid = this.getModel().getValue(ID).toString();
            String term = this.getModel().getValue(TERMWORD).toString();
            String termwordcust = this.getModel().getValue(TERMWORDCUST).toString().trim();
            DynamicObject[] comps = getDynamicObjectArrayById(fid);
            // Any result other than Cancel, compared by enum name, rewrites the matching entries
            // and marks the term pending replacement. Cancel only saves the custom name.
            if (!MessageBoxResult.Cancel.name().equals(messageBoxClosedEvent.getResult().name())) {
                //更新词条
                TermReplaceHelper.updateTermWordComp(comps, term, termwordcust);
                //词条状态为“待替换”
                TermReplaceHelper.updateTermWordStatus(Long.valueOf(fid), TermStatusEnum.PENDING_REPLACE.getCode(), termwordcust);
            }else {
                //只更新词条的状态，不更新包含该词条的词条
                TermReplaceHelper.updateTermWordStatus(Long.valueOf(fid), null, termwordcust);
            }
            this.getView().close();
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing a tip: the new name is
     * present, differs from the term, and is no longer than
     * ExcelImExportUtil.CUST_NAME_LENGTH_LIMIT. Example: term Order with new name Order fails the
     * second check.
     */
    private Boolean checkTermEdit(String originalTerm, String newTerm){
        if (StringUtils.isEmpty(newTerm)){
            this.getView().showTipNotification(ResManager.loadKDString("请输入新名称", "IntlTermWordFormPlugin_1", "bos-intlterm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        if (StringUtils.equals(newTerm, originalTerm)){
            this.getView().showTipNotification(ResManager.loadKDString("新名称与原名称不能相同，请修改。", "IntlTermWordFormPlugin_2", "bos-intlterm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        if (!StringUtils.isEmpty(newTerm) && newTerm.length() > ExcelImExportUtil.CUST_NAME_LENGTH_LIMIT){
            this.getView().showTipNotification(ResManager.loadKDString("新名称长度超过80个字符，请修改。", "IntlTermWordFormPlugin_3", "bos-intlterm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Rejects a new name equal to the term or longer than the limit. It then does a cached lookup
     * and rejects a term already stored for the same language, term text and app, and for the same
     * cloud when one is given.
     */
    private Boolean checkTermAdd(String originalTerm, String newTerm, String lanId, String appid, String cloudid){

        if (StringUtils.equals(newTerm, originalTerm)){
            this.getView().showTipNotification(ResManager.loadKDString("新名称与原名称不能相同，请修改。", "IntlTermWordFormPlugin_2", "bos-intlterm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        if (!StringUtils.isEmpty(newTerm) && newTerm.length() > ExcelImExportUtil.CUST_NAME_LENGTH_LIMIT){
            this.getView().showTipNotification(ResManager.loadKDString("新名称长度超过80个字符，请修改。", "IntlTermWordFormPlugin_3", "bos-intlterm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        QFilter qFilter = new QFilter(LANID,"=",Long.parseLong(lanId));
        qFilter.and(TERMWORD,"=",originalTerm);
        // click never passes a null appid, so an empty string matches records that were saved with
        // an empty app.
        if (appid != null){
            qFilter.and(APPID,"=",appid);
        }
        if (cloudid != null){
            qFilter.and(CLOUDID,"=",cloudid);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(TERM_WORD_ENTITY,qFilter.toArray());
        if (dynamicObject != null){
            this.getView().showTipNotification(ResManager.loadKDString("保存失败。术语已存在。", "IntlTermWordFormPlugin_4", "bos-intlterm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    //根据术语id获取同语言下包含该术语、状态不为2、3、4的词条
    public static DynamicObject[] getDynamicObjectArrayById(String fid){

        // Loads the term by id to learn its language; fid must be the numeric id of a stored term,
        // since it is also parsed as a long below.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid,TERM_WORD_ENTITY);

        QFilter[] qFilters = new QFilter[]{
                new QFilter(LANID, "=", dynamicObject.getDynamicObject(LANID).getPkValue()),
                new QFilter(WORDID,"=",Long.valueOf(fid)),
                new QFilter(WORDSTATUS, "not in", Arrays.asList("2","3","4"))
        };

        String selectProperties = "id, wordcomp, wordid, wordcompcust, wordstatus, modifier, modifytime";

        // Returns the matching cts_termwordcomp rows with the listed properties. click uses their
        // count to decide whether to prompt, and confirmCallBack passes them to
        // TermReplaceHelper.updateTermWordComp.
        return BusinessDataServiceHelper.load("cts_termwordcomp", selectProperties, qFilters);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The selected cloud is read up front because the app filter depends on it.
        Object cloudId = this.getModel().getValue(CLOUDID);

        if (LANID.equals(name)){
            // Limits language choices to the ids of enabled languages, parsing each map key as a
            // long.
            Map<String, String> lanId2Name = BaseDataUtil.getEnabledLanguage();
            List<QFilter> filters = evt.getCustomQFilters();
            List<Long> lanIds = lanId2Name.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id","in",lanIds);
            filters.add(qFilter);
        }

        // Without a cloud the app lookup gets no extra filter. With one, it lists only apps whose
        // bizcloud is that cloud.
        if (cloudId != null){
            if (APPID.equals(name)){
                List<QFilter> filters = evt.getCustomQFilters();
                List<String> appIds = this.getBizIdsByCloudId(((DynamicObject)cloudId).getPkValue().toString());
                QFilter qFilter = new QFilter("id", "in", appIds);
                filters.add(qFilter);
            }
        }
    }
    /**
     * Returns the primary keys, as strings, of the cached bos_devportal_bizapp records whose
     * bizcloud equals the given id.
     */
    private List<String> getBizIdsByCloudId(String bizCloudId) {
        QFilter qFilter = new QFilter("bizcloud", "=", bizCloudId);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", qFilter.toArray());
        return dynamicObjectMap.keySet().stream().map(Object::toString).collect(Collectors.toList());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Clears appid when the cloud is cleared or replaced by a different one, compared by
        // primary key. Choosing a cloud where none was set keeps the current app. Example: old
        // cloud A and new cloud B clears appid; old null and new B leaves it.
        if("cloudid".equals(e.getProperty().getName())){
            Object oldCloudId = e.getChangeSet()[0].getOldValue();
            Object newCloudId = e.getChangeSet()[0].getNewValue();
            if(newCloudId == null || (oldCloudId != null && !((DynamicObject)oldCloudId).getPkValue().equals(((DynamicObject)newCloudId).getPkValue())))
                this.getModel().setValue("appid", null);
        }
    }
}
