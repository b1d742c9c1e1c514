/*
 * Handles saving a form where the user confirms a custom replacement name for a term's components.
 * An unedited form cancels the save and closes. After a successful save, the plugin reads the
 * component list that the parent view cached under the saved pk. It then marks those components
 * and their term pending replace, and closes the form.
 */
package kd.bos.formplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.enums.TermStatusEnum;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.helper.TermReplaceHelper;

/**
 * 术语确认替换修改名称
 */
public class TermWordCompFormPlugin extends AbstractFormPlugin {

    private static final String OPERATE_KEY = "save";

    private static final String WORD_COMP_CUST = "wordcompcust";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A model that is not dirty means nothing was edited, so the save is cancelled instead of
        // being run.
        if (!getModel().getDirty()) {
            args.setCancel(true);
            getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult().isSuccess() && OPERATE_KEY.equals(args.getOperateKey())) {
            // 保存成功后，设置列表中术语状态为待替换
            Object pkId = args.getOperationResult().getSuccessPkIds().get(0);
            String wordCompCust = (String) getModel().getValue(WORD_COMP_CUST);
            String compList = getView().getParentView().getPageCache().get(pkId.toString());
            List<TermWordCompEntity> objectList = SerializationUtils.fromJsonStringToList(compList, TermWordCompEntity.class);
            // 更新组件替换状态为待替换
            List<Long> compIds = objectList.stream().map(TermWordCompEntity::getId).collect(Collectors.toList());
            // The confirmed custom name is written onto every component in the cached list.
            TermReplaceHelper.updateTermWordComp(compIds, TermStatusEnum.PENDING_REPLACE.getCode(), wordCompCust);
            // 更新术语表状态为待替换
            TermReplaceHelper.updateTermWordStatus(objectList.get(0).getWordid(), TermStatusEnum.PENDING_REPLACE.getCode(), null);
            getView().close();
        }
    }
}
