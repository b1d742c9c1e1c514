/*
 * Stand-in for the Kingdee Cosmic platform: a shown form. Opened from a show parameter, it reads the form's
 * metadata (plugins, controls, fields or entity), creates the plug-ins and calls, as the platform does:
 * initialize, registerListener, afterCreateNewData (new data) or loads the row of BaseShowParameter.setPkId,
 * beforeBindData, binds its lists, afterBindData. The public methods without a platform counterpart are the
 * user's actions (click, clickItem, answerConfirm, close, ...) and what the view shows (notifications, confirms,
 * opened forms and urls, client actions, visible/enabled state, returned data).
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.impt.ImportView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    /**
     * A confirm the view shows until the user answers it.
     */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    protected final FormShowParameter parameter;
    protected final MainEntityType formMeta;
    private final FormView parent;
    private final Map<String, String> pageCache = new HashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();
    protected FormModel model;
    private final List<String> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.formMeta = meta(parameter.getFormId());
    }

    /**
     * Opens a form as the platform does when a user opens it from a menu.
     */
    public static FormView open(FormShowParameter parameter) {
        return show(parameter, null);
    }

    private static FormView show(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter, parent);
        } else if (ImportView.FORM_ID.equals(parameter.getFormId())) {
            view = new ImportView(parameter, parent);
        } else {
            view = new FormView(parameter, parent);
        }
        view.start();
        return view;
    }

    protected static MainEntityType meta(String number) {
        try {
            return number == null ? null : EntityMetadataCache.getDataEntityType(number);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    protected List<String> pluginClassNames() {
        return formMeta == null ? new ArrayList<>() : new ArrayList<>((List<String>) formMeta.getMeta().getOrDefault("plugins", new ArrayList<>()));
    }

    private void start() {
        for (String className : pluginClassNames()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        model = new FormModel(this, new DynamicObject(modelType()));
        EventObject evt = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(evt));
        Object pkId = parameter instanceof BaseShowParameter && !(parameter instanceof ListShowParameter)
                ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject row = pkId == null ? null : BusinessDataServiceHelper.loadSingle(pkId, modelType().getName());
        if (row != null) {
            model.setDataEntity(row);
        } else {
            plugins.forEach(p -> p.afterCreateNewData(evt));
        }
        beforeBind();
        plugins.forEach(p -> p.beforeBindData(evt));
        for (String key : controlKeys()) {
            if (getControl(key) instanceof BillList) {
                ((BillList) getControl(key)).refresh();
            }
        }
        plugins.forEach(p -> p.afterBindData(evt));
        model.clearDirty();
    }

    /**
     * What a list does before binding (its filter container).
     */
    protected void beforeBind() {
    }

    /**
     * The model's row type: the entity named by the custom param entityType or the form's "entity", else the form's own fields.
     */
    protected DynamicObjectType modelType() {
        Object entity = parameter.getCustomParam("entityType");
        if (entity == null && formMeta != null) {
            entity = formMeta.getMeta().get("entity");
        }
        if (entity != null) {
            return EntityMetadataCache.getDataEntityType(entity.toString());
        }
        return formMeta != null ? formMeta : new DynamicObjectType(String.valueOf(parameter.getFormId()));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, String> controlKinds() {
        Map<String, String> kinds = new LinkedHashMap<>();
        if (formMeta != null) {
            kinds.putAll((Map<String, String>) formMeta.getMeta().getOrDefault("controls", new LinkedHashMap<>()));
        }
        return kinds;
    }

    private List<String> controlKeys() {
        return new ArrayList<>(controlKinds().keySet());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key, controlKinds().getOrDefault(key, ""));
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key, String kind) {
        String[] parts = kind.split(":", 2);
        switch (parts[0]) {
            case "button":
                return new Button(key, this);
            case "toolbar":
                return new Toolbar(key, this);
            case "billlist":
                return new BillList(key, this, parts[1]);
            case "label":
                return new Label(key, this);
            case "progressbar":
                return new ProgressBar(key, this);
            case "tree":
                return new TreeView(key, this);
            case "image":
                return new Image(key, this);
            case "grid":
                return new AbstractGrid(key, this);
            default:
                DynamicProperty p = model == null ? null : model.getDataEntity().getDynamicObjectType().getProperty(key);
                return p != null && p.getKind() == DynamicProperty.Kind.REF ? new BasedataEdit(key, this, p) : new Control(key, this);
        }
    }

    /**
     * Registers a listener for the items of the toolbar with that key, or for the item with that key.
     */
    public void addItemClickListener(String key, ItemClickListener listener) {
        if ("toolbar".equals(controlKinds().get(key))) {
            ((Toolbar) getControl(key)).addItemClickListener(listener);
        } else {
            itemListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    // ---------------------------------------------------------------- user actions

    /**
     * The user clicks the control with that key.
     */
    public void click(String key) {
        ((Control) getControl(key)).click();
    }

    /**
     * The user clicks an item of the toolbar toolbarap: beforeItemClick, then itemClick unless cancelled.
     */
    public void clickItem(String itemKey) {
        Toolbar toolbar = getControl("toolbarap");
        Set<ItemClickListener> listeners = new LinkedHashSet<>(toolbar.getItemClickListeners());
        listeners.addAll(itemListeners.getOrDefault(itemKey, new ArrayList<>()));
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        listeners.forEach(listener -> listener.beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent evt = new ItemClickEvent(toolbar, itemKey);
            listeners.forEach(listener -> listener.itemClick(evt));
        }
    }

    /**
     * The user answers the confirm shown last (OK answers Yes).
     */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, confirm.listener.getCallBackId(), result, confirm.customValue);
        Object plugin = confirm.listener.getPlugin();
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).confirmCallBack(evt);
        } else {
            new ArrayList<>(plugins).forEach(p -> p.confirmCallBack(evt));
        }
    }

    /**
     * Calls the closedCallBack of this view's plug-in that the callback names.
     */
    public void callBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        plugins.stream().filter(p -> p.getClass().getName().equals(callBack.getClassName()))
                .forEach(p -> p.closedCallBack(evt));
    }

    // ---------------------------------------------------------------- what the view shows

    public List<String> getNotifications() {
        return notifications;
    }

    public String lastNotification() {
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public FormView lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public List<Object[]> getClientActions() {
        return clientActions;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        // The stub serves only IClientViewProxy and throws for any other type, while the
        // platform's view also serves other view services, such as IPageCache, through this
        // method.
        if (serviceType == IClientViewProxy.class) {
            IClientViewProxy proxy = (action, param) -> clientActions.add(new Object[]{action, param});
            return (T) proxy;
        }
        throw new IllegalArgumentException("No view service " + serviceType.getName());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(show(parameter, this));
    }

    @Override
    public void close() {
        BeforeClosedEvent evt = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(evt));
        if (evt.isCancel() || closed) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            parent.callBack(callBack, returnData);
        }
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // The stub acts only on save and importdata and reports success for any other key, while
        // the platform runs the operation configured for the form, with its validations, and can
        // fail.
        if ("save".equals(operateKey)) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
            model.clearDirty();
        } else if ("importdata".equals(operateKey)) {
            importData();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
    }

    /**
     * Operation importdata: opens the platform's import page for the form's entity.
     */
    protected void importData() {
        FormShowParameter importPage = new FormShowParameter();
        importPage.setFormId(ImportView.FORM_ID);
        importPage.setCustomParam(ImportView.ENTITY, modelType().getName());
        showForm(importPage);
    }

    private void notice(String kind, String message) {
        notifications.add(kind + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notice("tip", message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored in this stub, while the platform keeps the tip on screen for that
        // time.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notice("success", message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        // The delay is ignored here too, while the platform shows the message for that time.
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notice("error", message);
    }

    @Override
    public void showMessage(String message) {
        notice("message", message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        notice("error", title + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, confirmTypes, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        // The detail text, the confirm type and the button names are dropped in this stub, while
        // the platform uses them to build the message box.
        confirms.add(new Confirm(message, options, listener, customValue));
    }

    /**
     * The stub's body is empty, while the platform shows a loading mask with this text on the
     * client.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // The stub reloads only a list control and does nothing for any other key, while the
        // platform sends the control's current data to the client.
        Object control = getControl(key);
        if (control instanceof BillList) {
            ((BillList) control).refresh();
        }
    }

    /**
     * The stub's body is empty, while the platform sends the control's new metadata to the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }
}
