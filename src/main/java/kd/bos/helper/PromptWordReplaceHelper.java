/*
 * Pushes custom prompt text to the apps that own it, or reverts it, and stores prompt records for
 * one term. applyPromptWord groups the requested component ids by app through getResTermMaps and
 * marks them all as replacing. It then calls ApplyPromptWordService once per app and sets either
 * the final status or, for the ids of any failed app, the previous one. getResTermMaps reads the
 * component rows joined to their language and builds delete and insert parameter rows for each
 * app. savePromptWords compares an incoming key-to-text map with the stored records: changed keys
 * are updated and reset, new keys are created and keys that are no longer present are deleted.
 */
package kd.bos.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.common.builder.FilterConditionBuilder;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.enums.AppWordTypeEnum;
import kd.bos.enums.TermStatusEnum;
import kd.bos.inte.service.helper.ApplyPromptWordService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 提示词替换与回退
 */
public class PromptWordReplaceHelper {

	private static final Log logger = LogFactory.getLog(PromptWordReplaceHelper.class);
	private static final String WORD_COMP = "wordcomp";

	/**
	 * 应用提示词
	 *
	 * @return 应用失败的id
	 */
	public static List<Long> applyPromptWord(List<Long> ids, boolean isRevert) {
		//应用失败的id
		List<Long> failIds = new ArrayList<>();
		// Empty input changes no status and reports no failures.
		if (ids.isEmpty()) {
			return failIds;
		}
		Map<String, List<Long>> appId2CompIds = new HashMap<>();
		// 根据提示词组件id查询提示词数据
		Map<String, Map<String, List<Object[]>>> resTermMaps = getResTermMaps(ids, appId2CompIds);
		// When no requested component has custom text, nothing is marked or sent.
		if (resTermMaps.isEmpty()) {
			return failIds;
		}
		logger.info(String.format("PromptWordReplaceHelper.applyPromptWord resTermMaps: %s", resTermMaps));
		// 已发起替换，替换中
		TermReplaceHelper.updateTermWordCompStatus(ids, TermStatusEnum.REPLACING.getCode());
		ApplyPromptWordService applyPromptWordService = new ApplyPromptWordService();
		// Each app runs in its own try, so one app's failure does not stop the rest; the exception
		// shows up only as its ids in failIds.
		for (Map.Entry<String, Map<String, List<Object[]>>> next : resTermMaps.entrySet()) {
			String appId = next.getKey();
			try {
				// true: 撤回， false: 替换
				if (isRevert) {
					applyPromptWordService.revertPromptWord(next.getValue());
				} else {
					applyPromptWordService.replacePromptWord(next.getValue());
				}
			} catch (Exception e) {
				// 该应用处理失败，记录此应用中所有组件id
				failIds.addAll(appId2CompIds.get(appId));
			}
		}
		// 移除失败的id
		ids.removeAll(failIds);
		// 更新成功的组件状态
		TermReplaceHelper.updateTermWordCompStatus(ids, isRevert ? TermStatusEnum.DEFAULT.getCode() : TermStatusEnum.REPLACED.getCode());
		// The caller's ids list has already been reduced in place to the successes. A failed
		// revert goes back to REPLACED and a failed replace goes back to PENDING_REPLACE.
		if (!failIds.isEmpty()) {
			// 失败的组件恢复为处理前的状态
			TermReplaceHelper.updateTermWordCompStatus(failIds, isRevert ? TermStatusEnum.REPLACED.getCode() : TermStatusEnum.PENDING_REPLACE.getCode());
		}
		return failIds;
	}

	/**
	 * 根据提示词组件id查询提示词数据
	 *
	 * @param appId2CompIds 为空时不收集，否则按appid收集提示词组件id
	 * @return key是appid，value是删除和插入参数
	 */
	public static Map<String, Map<String, List<Object[]>>> getResTermMaps(List<Long> ids, Map<String, List<Long>> appId2CompIds) {
		Map<String, Map<String, List<Object[]>>> resTermMaps = new HashMap<>(16);
		final Object[] params;
		// 根据提示词组件id查询提示词数据
		StringBuilder sql = new StringBuilder();
		// Column order used below: 1 resource key, 2 custom text, 3 language number, 4 project, 5
		// app id, 6 component id.
		sql.append(" SELECT c.fkey resId, c.FWORDCOMPCUST wordcompcust, l.FNUMBER langNum, c.FSUBJECTID projectNum, c.fappid appid, c.fid ");
		sql.append(" FROM t_cts_termwordcomp c ");
		sql.append(" LEFT JOIN t_int_language l ON l.fid = c.flanid WHERE c.FCATEGORY='PROMPT' ");
		// With null or empty ids there is no id filter, so every PROMPT component is read.
		if (ids != null && !ids.isEmpty()) {
			sql.append(FilterConditionBuilder.in("c.fid", ids.size()));
			params = ids.toArray();
		} else {
			params = null;
		}

		DB.query(DBRoute.basedata, sql.toString(), params, rs -> {
			while (rs.next()) {
				// Rows without custom text are skipped entirely, so neither parameters nor ids are
				// collected for them.
				if (StringUtils.isBlank(rs.getString(2))) {
					continue;
				}
				// key是appid，value是表名，资源id、语言、提示
				Map<String, List<Object[]>> maps = resTermMaps.get(rs.getString(5));
				// The first row of an app creates both parameter lists.
				if (maps == null) {
					maps = new HashMap<>(16);
					ArrayList<Object[]> deleteParams = new ArrayList<>();
					ArrayList<Object[]> insertParams = new ArrayList<>();
					// A delete row is (project, resource key, language); an insert row is (new
					// Uuid16 id, resource key, language, custom text, project).
					deleteParams.add(new Object[]{rs.getString(4), rs.getString(1), rs.getString(3)});
					insertParams.add(new Object[]{Uuid16.create().toString(), rs.getString(1), rs.getString(3), rs.getString(2), rs.getString(4)});
					maps.put("deleteParams", deleteParams);
					maps.put("insertParams", insertParams);
					resTermMaps.put(rs.getString(5), maps);
				} else {
					List<Object[]> existingDeletes = maps.get("deleteParams");
					existingDeletes.add(new Object[]{rs.getString(4), rs.getString(1), rs.getString(3)});
					List<Object[]> existingInserts = maps.get("insertParams");
					existingInserts.add(new Object[]{Uuid16.create().toString(), rs.getString(1), rs.getString(3), rs.getString(2), rs.getString(4)});
				}
				// key是appid，复用方法，提示词组件id
				if (appId2CompIds != null) {
					List<Long> compIds = appId2CompIds.get(rs.getString(5));
					if (compIds == null) {
						compIds = new ArrayList<>();
					}
					compIds.add(rs.getLong(6));
					appId2CompIds.put(rs.getString(5), compIds);
				}
			}
			// The handler's return value is not used; the result lives in resTermMaps.
			return resTermMaps;
		});

		return resTermMaps;
	}

	/**
	 * 保存处理过的提示词
	 */
	public static void savePromptWords(Map<String, String> promptWords, String termId, String lanId, String projectNum, String appId) {
		// 待新增的提示词
		DynamicObjectCollection collection = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("cts_term_promptword"), null);
		List<DynamicObject> lists = new ArrayList<>(16);
		List<QFilter> qFilters = new ArrayList<>(16);
		qFilters.add(new QFilter("lanid", "=", Long.parseLong(lanId)));
		// 按术语、语言、项目和应用过滤
		qFilters.add(new QFilter("wordid", "=", Long.parseLong(termId)));
		qFilters.add(new QFilter("subjectid", "=", projectNum));
		qFilters.add(new QFilter("appid", "=", appId));
		// Stored records for this term, language, project and app.
		DynamicObject[] load = BusinessDataServiceHelper.load("cts_term_promptword", "id, key, wordcomp, wordcompcust, wordstatus, modifier, modifytime", qFilters.toArray(new QFilter[0]));
		// 词库已经关联的提示词
		Map<String, DynamicObject> map = Arrays.stream(load).collect(Collectors.toMap(e -> e.getString("key"), e -> e));
		// keys is a live view of map, so the removeAll below leaves only stored keys that the new
		// map no longer has.
		Set<String> keys = map.keySet();
		Set<Map.Entry<String, String>> entrySet = promptWords.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (keys.contains(key)) {
				DynamicObject object = map.get(key);
				// 已更新过的部分不需要处理
				if (value.equals(object.getString(WORD_COMP))) {
					continue;
				}
				// 自定义翻译清空
				object.set("wordcompcust", "");
				// 更新提示词组件内容
				object.set(WORD_COMP, value);
				// 重置状态
				object.set("wordstatus", String.valueOf(TermStatusEnum.DEFAULT.getCode()));
				// Changed records are stamped with the current user and time.
				object.set("modifier", RequestContext.get().getCurrUserId());
				object.set("modifytime", TimeServiceHelper.now());
				lists.add(object);
			} else {
				// A key with no stored record becomes a new enabled record with status "C".
				DynamicObject promptWord = BusinessDataServiceHelper.newDynamicObject("cts_term_promptword");
				promptWord.set("wordid", Long.parseLong(termId));
				promptWord.set("lanid", Long.parseLong(lanId));
				promptWord.set(WORD_COMP, value);
				promptWord.set("key", key);
				promptWord.set("category", AppWordTypeEnum.PROMPT);
				promptWord.set("subjectid", projectNum);
				promptWord.set("appid", appId);
				promptWord.set("enable", "1");
				promptWord.set("status", "C");
				promptWord.set("creatorid", RequestContext.get().getCurrUserId());
				promptWord.set("createtime", TimeServiceHelper.now());
				collection.add(promptWord);
			}
		}
		// 删除剩下的
		keys.removeAll(promptWords.keySet());
		// 提示词的map中的key在 生成的map中没有，就要删掉一批
		if (!keys.isEmpty()) {
			// Reuses the four filters above and narrows them to the leftover keys, so only this
			// term's stale keys are deleted.
			qFilters.add(new QFilter("key", "in", keys));
			DeleteServiceHelper.delete("cts_term_promptword", qFilters.toArray(new QFilter[0]));
		}
		// 已经装载在单据collection中的数据需要save， 精准更新部分的数据需要update
		SaveServiceHelper.update(lists.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(collection.toArray(new DynamicObject[0]));
	}

}
