/*
 * Runs a preset term replacement as a background task. It marks the run in the shared term cache,
 * loads the preset and refreshes its industry term translations. It then finds the preset's
 * enabled terms, and their enabled components in the preset's language, and passes both to
 * TermReplaceHelper for extraction and application, handing itself to those calls.
 * feedbackApplyTermResProgress maps an index and count pair into the 40 to 80 progress band. The
 * finally block sends the outcome map and then removes the cache flags, on early returns as well
 * as on errors.
 */
package kd.bos.formplugin.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.exception.KDException;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.helper.TermWordPresetHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TermWordPresetTask extends AbstractTermWordTask {
	private static final Log logger = LogFactory.getLog(TermWordPresetTask.class);
	public static final String PRESETDETAILID_TERMPRESETID_ID = "presetdetailid.termpresetid.id";
	private static final String CTS_TERMWORD_PRESET = "cts_termword_preset";
	private static final String ENABLE = "enable";
	private static final String LANID = "lanid";
	/**
	 * Static, so one value is shared by every instance in the JVM. execute sets it to the distinct
	 * component count before applying, and the progress callback scales against it.
	 */
	private static long compCount = 1L;
	/**
	 * Last scaled count that was reported. Progress messages and stop checks happen only when the
	 * newly computed count differs from this one.
	 */
	private long currentCount = 0L;
	private final DistributeSessionlessCache cache = CacheHelper.getIntlTermCache();

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Object presetId = map.get("presetId");
		Map<String,Object> result = new HashMap<>();
		try {
			// 标记预置替换任务正在执行
			cache.put("termWordCompTask", "preset_replace", 3000 );
			// Both flags are stored with a timeout of 3000 and removed in the finally block, so
			// they mark the run only while this method is active or until the timeout lapses.
			cache.put("revertPromptWord", "preset_replace", 3000 );
			String processingTaskMsg = ResManager.loadKDString("开始预置替换任务。", "TermWordPresetTask_0", "bos-intlterm-formplugin", new Object[0]);
			// 进度，0%
			feedbackProgress(0, processingTaskMsg,null);
			// 加载覆盖词条预置
			DynamicObject preset = BusinessDataServiceHelper.loadSingleFromCache(presetId, CTS_TERMWORD_PRESET);
			//更新预设行业术语翻译
			TermWordPresetHelper.updateIndustryTerm(preset);
			// 查询预置下启用的覆盖词条
			QFilter qFilter = new QFilter(PRESETDETAILID_TERMPRESETID_ID, "=", preset.getPkValue()).and(ENABLE, "=",'1');
			DynamicObject lan = preset.getDynamicObject(LANID);
			Map<Object, DynamicObject> terms = BusinessDataServiceHelper.loadFromCache("cts_termword","id, termword, termwordcust, cloudid, appid, lanid",qFilter.toArray());
			// Returning here still runs the finally block, which then sends a result map with no
			// success or error entry.
			if (CollectionUtils.isEmpty(terms)) {
				return;
			}
			// The language's primary key filters components and goes to extraction, while its
			// number is what applyCompAndPrompt receives.
			Object lanId = lan.getPkValue();
			String lanNum = lan.getString("number");
			// Extraction covers every loaded term and runs before the component lookup below.
			TermReplaceHelper.extractCompAndPrompt(terms,lanId.toString(),40,true,this);
			// 查询词条下存在的词条组件
			Object[] termIds = terms.keySet().toArray(new Object[0]);
			// Keeps only components of the loaded terms in the preset's language whose wordstatus
			// and enable are both '1'.
			QFilter compQFilter = new QFilter("wordid", "in", termIds).and(LANID, "=", lanId)
					.and("wordstatus", "=",'1')
					.and(ENABLE, "=", '1');
			List<TermWordCompEntity> compEntities = TermReplaceHelper.getWordCompsByTermId(compQFilter.toArray());
			if (compEntities.isEmpty()) {
				return;
			}
			// 查询组件所属应用
			Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache(compEntities.stream()
					.map(TermWordCompEntity::getAppid).filter(Objects::nonNull).distinct().toArray(),
					"bos_devportal_bizapp");
			// Counts distinct pairs of component text and app name, using an empty name when the
			// app id is null or not loaded. For example, component A twice in app X plus component
			// A with no app gives AX and A, so 2. It must be set before applyCompAndPrompt runs.
			compCount = compEntities.stream().map(e -> {
				return e.getWordcomp() + (e.getAppid() == null ? "" : appMap.get(e.getAppid()) == null ? "" : appMap.get(e.getAppid()).getString("name"));
			}).distinct().count();
			TermReplaceHelper.applyCompAndPrompt(compEntities,lanNum,termIds,this,false);
			result.put("success","true");
			result.put("error","");
		} catch (Exception e) {
			logger.error("TermWordPreset failed:", e);
			result.put("success","false");
			// A user stop is recognized by the error code TASK_STOPED_BY_USER and gets its own
			// message instead of the generic failure text.
			if (e instanceof KDException && "TASK_STOPED_BY_USER"
					.equals(((KDException) e).getErrorCode().getCode())) {
				result.put("error",ResManager.loadKDString("预置替换任务被终止。", "TermWordPresetTask_1", "bos-intlterm-formplugin", new Object[0]));
				return;
			}
			result.put("error",ResManager.loadKDString("预置替换任务失败。", "TermWordPresetTask_2", "bos-intlterm-formplugin", new Object[0]));
			return;
		}finally {
			feedbackCustomdata(result);
			cache.remove("termWordCompTask");
			cache.remove("revertPromptWord");
		}
	}

	@Override
	public void feedbackApplyTermResProgress(int index, int allCount) {
		// Maps index/allCount into 40 to 80 with integer division. For index 5 of 10 this gives
		// 5*40/10+40 = 60.
		int progress = index * 40 / allCount +40;
		// Scales index to the distinct component count in long arithmetic. With compCount 3 and
		// allCount 10, indexes 0 to 3 give 0 and index 4 gives 12/10 = 1, so the message advances
		// only at such steps.
		long i = (index * compCount) / allCount;
		if (currentCount != i){
			currentCount = i;
			String msg = ResManager.loadKDString("已替换（%1$s/%2$s）包含术语的词条。", "ReplaceTermWordCompTask_4", "bos-intlterm-formplugin", new Object[0]);
			String desc = String.format(msg, currentCount, compCount);
			// A feedback failure is logged and swallowed, so it does not end the replacement, and
			// checkIsStop still runs afterwards.
			try {
				feedbackTaskProgress(progress,desc,null);
			} catch (Exception e) {
				logger.error("feedbackTaskProgressException", e);
			}
			checkIsStop();
		}
	}
	
}
