/*
 * Runs the preset scheme list. Its donothing operation opens the selected preset's detail list in
 * a new main tab, and its preset_replace button starts a background preset replacement. The button
 * first needs a selected row and the user's confirmation. The confirm callback takes the current
 * row's id and checks the shared intl term cache for a running term rename or prompt rename task.
 * Only if neither is running does it launch TermWordPresetTask with the preset id. When the task
 * form closes, its feedback is checked for a failure message.
 */
package kd.bos.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.JobFormInfoHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class TermWordPresetListPlugin extends AbstractListPlugin {

	private static final String TASK_CLOSE_CALL_BACK = "taskCloseBack";
	private static final String REVERT_PROMPT_WORD = "revertPromptWord";
	private static final String CTS_TERM_PRESET_DETAIL = "cts_term_preset_detail";
	private static final String BOS_LIST = "bos_list";
	private static final String TERM_PRESET_ID = "termpresetid";
	private static final String PRESET_REPLACE = "preset_replace";
	private static final String DO_NOTHING = "donothing";

	/**
	 * The cache is static, so every instance reads the same entries. presetIndustryTerm only reads
	 * it and treats a non-null value under either task key as a running task.
	 */
	private static final DistributeSessionlessCache cache = CacheHelper.getIntlTermCache();

	private static final String TERM_WORD_COMP_TASK = "termWordCompTask";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This registration is what routes clicks on the preset_replace item to itemClick.
		this.addItemClickListeners(PRESET_REPLACE);
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (DO_NOTHING.equals(operateKey)) {
			ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
			// Only the first selected row is used to choose the preset.
			Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();

			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId(CTS_TERM_PRESET_DETAIL);
			parameter.setFormId(BOS_LIST);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			// The list filter limits the details to this preset. The same id is also passed as
			// termpresetid so TermWordPresetDetailListPlugin can fill its extra cells.
			listFilterParameter.setFilter(new QFilter(TERM_PRESET_ID, "=", primaryKeyValue));
			parameter.setListFilterParameter(listFilterParameter);
			parameter.setCustomParam(TERM_PRESET_ID, primaryKeyValue);
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if (PRESET_REPLACE.equals(evt.getItemKey())) {
			ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
			// An empty selection only shows a tip. Any non-empty selection goes on to the confirm
			// box, and the later step uses the current row rather than the whole selection.
			if (selectedRows.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条数据。", "TermWordPresetListPlugin_0", "bos-intlterm-formplugin"));
			} else {
				this.getView()
						.showConfirm(
								ResManager.loadKDString(
										"若存在已替换自定义术语， 预置替换将覆盖原有自定义新名称， 请查看详情，确定进行预置替换吗？",
										"TermWordPresetListPlugin_1", "bos-intlterm-formplugin"),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener(PRESET_REPLACE));
			}
		}
	}

	/**
	 * 预置替换按钮的回调事件
	 * 
	 * @param evt
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// The callback id ties this to the confirm box opened in itemClick; choosing Cancel does
		// not match Yes, so nothing runs.
		if (PRESET_REPLACE.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
			BillList billList = this.getControl("billlistap");
			// The preset id comes from the list control's current row, not from the selection
			// collection checked earlier.
			Object keyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			this.presetIndustryTerm(keyValue);
		}
	}

	/**
	 * 预置替换
	 * 
	 * @param keyValue 行业代码id
	 */
	private void presetIndustryTerm(Object keyValue) {
		//精准名称替换执行中
		if(cache.get(TERM_WORD_COMP_TASK) != null) {
			this.getView().showTipNotification(ResManager.loadKDString("有正在进行的术语重命名任务，请稍后再试。", "TermWordPresetListPlugin_2", "bos-intlterm-formplugin"));
			return;
		}
		//提示语重命名任务执行中
		if(cache.get(REVERT_PROMPT_WORD) != null) {
			this.getView().showTipNotification(ResManager.loadKDString("有正在进行的提示语重命名任务，请稍后再试。", "TermWordPresetListPlugin_3", "bos-intlterm-formplugin"));
			return;
		}
		Map<String,Object> params=new HashMap<>();
		// The preset id is passed to the background task under the key presetId.
		params.put("presetId",keyValue);
		// 系统任务中创建一个任务记录，发起一个后台任务，将任务标识返回给调用方
		JobFormInfoHelper.buildJobFormInfo(ResManager.loadKDString("预置替换", "TermWordPresetListPlugin_4", "bos-intlterm-formplugin"),
				"kd.bos.formplugin.task.TermWordPresetTask",
				new CloseCallBack(getPluginName(), TASK_CLOSE_CALL_BACK), getView(),params);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if(TASK_CLOSE_CALL_BACK.equals(e.getActionId())) {
			Map<String,Object> customData = JobFormInfoHelper.getFeedBackCustomData(e);
			// An error shows only when success is exactly the string "false"; an empty map or any
			// other value stays silent.
			if(!customData.isEmpty() && "false".equals(customData.get("success"))) {
				getView().showErrorNotification((String)customData.get("error"));
			}
		}
	}

}
