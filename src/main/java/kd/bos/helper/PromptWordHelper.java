/*
 * Syncs stored prompt-word records for a batch of terms in one language. extractPromptWord
 * resolves each term's app, or every app of its cloud, to the prompt projects registered for those
 * apps. For each project it calls that app's GetPromptWordService for key to prompt-text pairs,
 * and generatePromptWords reuses a stored record with the same composite key or creates a new one.
 * promptKeyMap is shared: reused records are removed from it, and the records left over, together
 * with records lacking a term or app, are deleted. savePromptWord applies the deletes and saves in
 * one transaction.
 */
package kd.bos.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.enums.AppWordTypeEnum;
import kd.bos.enums.TermStatusEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 提示词处理类
 */
public class PromptWordHelper {

	private static final Log logger = LogFactory.getLog(PromptWordHelper.class);

	private static final String CLOUD_ID = "cloudid";
	private static final String APP_ID = "appid";
	private static final String WORD_COMP = "wordcomp";

	/**
	 * 更新提示词，事务处理
	 */
	private static void savePromptWord(List<DynamicObject> saveList, List<Object> deleteList) {
		// Deletes run before saves under one transaction handle. Any exception is logged, marks
		// the transaction for rollback and is rethrown, so partial changes are not kept.
		try (TXHandle tx = TX.required()) {
			try {
				if (!deleteList.isEmpty()) {
					IDataEntityType iDataEntityType = EntityMetadataCache.getDataEntityType("cts_term_promptword");
					DeleteServiceHelper.delete(iDataEntityType, deleteList.toArray());
				}
				if (!saveList.isEmpty()) {
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				}
			} catch (Exception ex) {
				logger.error("extractPromptWord failed,", ex);
				tx.markRollback();
				throw ex;
			}
		}
	}

	/**
	 * 提取提示词
	 *
	 * @param isFill 是否自动填补
	 */
	public static void extractPromptWord(Map<Object, DynamicObject> terms, String lanId, String lanNum, boolean isFill) {
		// term查询云,再查询应用
		List<String> cloudIds = terms.values().stream()
				.map(v -> v.getDynamicObject(CLOUD_ID).getPkValue().toString()).collect(Collectors.toList());
		// Loads every app of the terms' clouds, so a term bound only to a cloud can reach each
		// app's projects.
		QFilter qFilter = new QFilter("bizcloud", "in", cloudIds);
		Map<Object, DynamicObject> appMap =
				BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", qFilter.toArray());
		Map<String, String> appId2CloudId = appMap.values().stream()
				.collect(Collectors.toMap(v -> v.getString("id"),
						v -> v.getDynamicObject("bizcloud").getPkValue().toString()));
		// 根据appids查询提示词分类
		DynamicObjectCollection promptProjects = QueryServiceHelper.query("cts_termproject", "id, number, appid",
				new QFilter[]{new QFilter(APP_ID, "in", appId2CloudId.keySet())});
		// key是app id, value是提示词分类
		Map<String, List<DynamicObject>> appProjects = promptProjects.stream()
				.collect(Collectors.groupingBy(v -> v.getString(APP_ID)));
		// key是云id,value是提示词分类
		Map<String, List<DynamicObject>> cloudProjects = promptProjects.stream()
				.collect(Collectors.groupingBy(v -> appId2CloudId.get(v.getString(APP_ID))));
		List<DynamicObject> saveList = new ArrayList<>(16);
		// 相同的term、语言、提示词词条不处理
		QFilter filter = new QFilter("lanid", "=", Long.parseLong(lanId))
				.and("wordid", "in", terms.keySet())
				.and("category", "=", AppWordTypeEnum.PROMPT.name());
		// Existing PROMPT records of these terms in this language, keyed by primary key.
		Map<Object, DynamicObject> prompts =
				BusinessDataServiceHelper.loadFromCache("cts_term_promptword", filter.toArray());
		// key是应用id，术语id，分类，项目，key组装成key
		Map<String, DynamicObject> promptKeyMap = new HashMap<>(16);
		// 主键是提示词id
		List<Object> deleteList = new ArrayList<>(10);
		// appid,wordid,category,subjectid,key相同的都不处理，问题数据需要删除
		prompts.forEach((k, v) -> {
			// Records whose term or app reference does not resolve are queued for deletion and are
			// never reused.
			if (v.getDynamicObject("wordid") == null || v.getDynamicObject(APP_ID) == null) {
				deleteList.add(k);
			} else {
				// Reuse in generatePromptWords works only when this key equals the index it builds
				// from app, term, PROMPT, project number and key.
				promptKeyMap.put(TermReplaceHelper.buildCompKey(v), v);
			}
		});

		// 循环本次需要处理的术语
		for (DynamicObject term : terms.values()) {
			String cloudId = term.getDynamicObject("cloudid").getPkValue().toString();
			DynamicObject app = term.getDynamicObject(APP_ID);
			// A term bound to an app uses only that app's projects. A term without one uses every
			// project of its cloud, each with the project's own app id.
			if (app != null) {
				String appId = app.getPkValue().toString();
				List<DynamicObject> projects = appProjects.get(appId);
				// 循环术语、应用、分类,到临时方法中转换为提示词对象添加到list中
				if (projects != null) {
					for (DynamicObject promptProject : projects) {
						// The app number selects whose service is invoked and falls back to "bos"
						// when the app was not loaded.
						String appNumber = appMap.get(appId) != null ? appMap.get(appId).getString("number") : "bos";
						// 项目需要取number
						String projectNumber = promptProject.getString("number");
						saveList.addAll(generatePromptWords(lanId, lanNum, appId, appNumber, projectNumber, term, isFill, promptKeyMap));
					}
				}
			} else {
				List<DynamicObject> projects = cloudProjects.get(cloudId);
				if (projects != null) {
					for (DynamicObject promptProject : projects) {
						String appId = promptProject.getString(APP_ID);
						String appNumber = appMap.get(appId) != null ? appMap.get(appId).getString("number") : "bos";
						// 项目需要取number
						String projectNumber = promptProject.getString("number");
						saveList.addAll(generatePromptWords(lanId, lanNum, appId, appNumber, projectNumber, term, isFill, promptKeyMap));
					}
				}
			}
		}

		// promptKeyMap删完剩下的都是历史数据
		deleteList.addAll(promptKeyMap.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));

		// 更新提示词表
		savePromptWord(saveList, deleteList);
	}

	/**
	 * 生成提示词对象
	 */
	private static List<DynamicObject> generatePromptWords(String lanId, String lanNum, String appId, String appNumber, String projectNumber,
	                                                       DynamicObject termObject, boolean isFill, Map<String, DynamicObject> promptKeyMap) {
		// If the remote call throws or returns nothing, the list is empty. Stored records for that
		// project then stay in promptKeyMap and are deleted later.
		List<DynamicObject> lists = new ArrayList<>(16);
		String termId = termObject.getString("id");
		String termWord = termObject.getString("termword");
		String termwordcust = termObject.getString("termwordcust");
		Map<String, String> promptWords;
		try {
			promptWords = (Map<String, String>) DispatchServiceHelper
					.invokeBOSService(appNumber, "GetPromptWordService",
							"getPromptWordByTerm", new Object[]{projectNumber, termWord, lanNum});
		} catch (Exception e) {
			logger.error("GetPromptWordService error", e);
			return lists;
		}
		if (promptWords == null || promptWords.isEmpty()) {
			return lists;
		}

		Set<Map.Entry<String, String>> entrySet = promptWords.entrySet();
		DynamicObject object;
		String value, key;
		for (Map.Entry<String, String> entry : entrySet) {
			key = entry.getKey();
			value = entry.getValue();
			// 已存在的词条复用
			String index = appId + termId + AppWordTypeEnum.PROMPT + projectNumber + key;
			object = promptKeyMap.get(index);
			if (object != null) {
				// Removing the entry marks the record as kept, so it is not deleted with the
				// leftovers.
				promptKeyMap.remove(index);
			} else {
				// A new record starts enabled with status "C"; the prompt text is set below for
				// both new and reused records.
				object = BusinessDataServiceHelper.newDynamicObject("cts_term_promptword");
				object.set("wordid", Long.parseLong(termId));
				object.set("lanid", Long.parseLong(lanId));
				object.set("key", key);
				object.set("category", AppWordTypeEnum.PROMPT);
				object.set("subjectid", projectNumber);
				object.set(APP_ID, appId);
				object.set("enable", "1");
				object.set("status", "C");
			}

			object.set(WORD_COMP, value);
			// 需要自动修改,提示词修改 状态为 待替换
			if (isFill && StringUtils.isNotBlank(termwordcust)) {
				object.set("wordcompcust", object.getString(WORD_COMP).replace(termWord, termwordcust));
				object.set("wordstatus", TermStatusEnum.PENDING_REPLACE.getCode());
			}
			// 需要收集在list中更新
			lists.add(object);
		}
		return lists;
	}
}
