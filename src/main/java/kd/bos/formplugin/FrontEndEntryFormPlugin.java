/*
 * Keeps same-named front-end entries in step when one of them is renamed and logs the rename.
 * Before a save it loads every entry sharing the record's name and caches each entry's current
 * newname under its id in the page cache. After a successful save it compares the record's saved
 * newname with the cached value. If they differ it writes a rename log row, copies the new name to
 * the other same-name entries and clears two per-account i18n caches. After every successful save
 * it flags the parent page as modified and closes, so the before-save step must run for the old
 * value to be known.
 */
package kd.bos.formplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.utils.LocalMemroyCacheUtil;

public class FrontEndEntryFormPlugin extends AbstractFormPlugin {

    private static final String CTS_FRONTEND_ENTRY = "cts_frontend_entry";
    private static final String CTS_RENAME_LOG = "cts_rename_log";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnsave");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        if ("save".equals(operateKey)) {
            // Loads the persisted record, so the name used for the lookup is the one stored before
            // this save.
            Object pkValue = getModel().getDataEntity().getPkValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, CTS_FRONTEND_ENTRY);
            DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load(CTS_FRONTEND_ENTRY, "id, name, newname",
                            new QFilter("name", "=", dynamicObject.getString("name")).toArray());
            // Every same-name entry is cached by id, but only the current record's value is read
            // after the save.
            Arrays.stream(dynamicObjects).forEach(e -> {
                getPageCache().put(e.getString("id"), e.getString("newname"));
            });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult().isSuccess() && "save".equals(args.getOperateKey())) {
            Object pkValue = getModel().getDataEntity().getPkValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, CTS_FRONTEND_ENTRY);
            // If the before-save step cached nothing for this id, the old value is null and the
            // record counts as changed.
            String oldValue = getPageCache().get(pkValue.toString());
            if (!dynamicObject.getString("newname").equals(oldValue)) {
                DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject(CTS_RENAME_LOG);
                String userName = RequestContext.get().getUserName();
                logDy.set("username", userName);
                logDy.set("opname", ResManager.loadKDString("修改", "FrontEndEntryFormPlugin_0", "bos-intlterm-formplugin"));
                logDy.set("opdesc", dynamicObject.getString("name"));
                logDy.set("oldvalue", oldValue);
                logDy.set("newvalue", dynamicObject.getString("newname"));
                logDy.set("opdate", new Date());
                // The log row is saved before the new name is copied to the other entries.
                SaveServiceHelper.save(new DynamicObject[]{logDy});

                // 其它名称一致的同步修改保存
                DynamicObject[] dynamicObjects =
                        BusinessDataServiceHelper.load(CTS_FRONTEND_ENTRY, "id, name, newname",
                                new QFilter("name", "=", dynamicObject.getString("name")).toArray());
                // The current record is excluded because the save has already stored its new name;
                // every other same-name entry is updated one at a time.
                Arrays.stream(dynamicObjects).filter(e -> !e.getString("id").equals(pkValue.toString()))
                        .forEach(e -> {
                            e.set("newname", dynamicObject.getString("newname"));
                            SaveServiceHelper.update(e);
                        });

                // 清除缓存
                RequestContext requestContext = RequestContext.get();
                String accountId = requestContext.getAccountId();
                // Both cache keys are the account id plus a fixed suffix, so only the current
                // account's entries are cleared.
                LocalMemroyCacheUtil.clear(accountId + "_i18n_web");
                LocalMemroyCacheUtil.clear(accountId + "_i18n_login");
            }
            // The parent sees status "modified" after every successful save, even when the name
            // did not change.
            getView().getParentView().getPageCache().put("status", "modified");
            getView().close();
        }
    }
}
