/*
 * Extracts where each term word occurs in the design metadata of forms, entities and app menus,
 * stores every occurrence as a cts_termwordcomp row, writes customized text back into that
 * metadata, and keeps the status fields of cts_termword and cts_termwordcomp consistent.
 * Extraction runs extractCompAndPrompt → extractTermWordComp → getResourceWithTerms, which fans
 * matching out to a shared 10-thread pool; buildTermWordCompObject then merges the matches with
 * the stored rows before save and delete. Applying runs applyCompAndPrompt → applyTermsAsync →
 * doResTermComps → applyTermsAsyncSubmit, called twice so that failures get one retry, then
 * updates statuses. Both entry points end with refreshTermWordStatus, which derives each term's
 * status from its comps. Both run inside TX.required and mark the transaction for rollback when
 * anything throws.
 */
package kd.bos.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.enums.AppWordTypeEnum;
import kd.bos.enums.TermStatusEnum;
import kd.bos.enums.TermWordLogTypeEnum;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.formplugin.task.AbstractTermWordTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.mulilang.LocaleMetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.MatchLocaleMetaFunction;
import kd.bos.thread.Worker;
import kd.bos.threads.ThreadPools;
import kd.bos.util.BaseDataUtil;
import kd.bos.util.LogUtil;

/**
 * 术语替换工具
 */
public class TermReplaceHelper {

    private final static Log logger = LogFactory.getLog(TermReplaceHelper.class);
    private static final String CLOUD_ID = "cloudid";
    private static final String APP_ID = "appid";
    private static final String LAN_ID = "lanid";
    private static final String WORD_ID = "wordid";
    /**
     * Joins the cloud pk and the app pk in the grouping key built by extractTermWordComp. With no
     * app the key ends in the separator, and String.split drops that trailing empty part, so a
     * one-element split means "all business apps of the cloud".
     */
    public static final String DELIMITER = "__";
    private final static String WORDCOMP = "wordcomp";
    private final static String WORDSTATUS = "wordstatus";
    private final static String WORDCOMPCUST = "wordcompcust";
    private final static String MODIFIER = "modifier";
    private final static String MODIFYTIME = "modifytime";

    /**
     * Holder class, so the pool is created on first use. The pool is shared by the
     * resource-matching tasks and the apply tasks, and it caps them at 10 concurrent threads.
     */
    private static class MatchTermWordCompThreadPool {
        private static final ExecutorService executorService =
                ThreadPools.newExecutorService("matchTermWordCompThreadPool", 10);
    }

    /**
     * Returns the string pks of every cached bos_devportal_bizapp row whose bizcloud equals the
     * given id, or an empty set if there are none.
     */
    public static Set<String> getBizIdsByCloudId(String bizCloudId) {
        QFilter qFilter = new QFilter("bizcloud", "=", bizCloudId);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", qFilter.toArray());
        return dynamicObjectMap.keySet().stream().map(Object::toString).collect(Collectors.toSet());
    }

    /**
     * 单据-术语及提示抽取
     */
    public static void extractCompAndPrompt(Map<Object, DynamicObject> words, String lanId, int weight, boolean isFill, AbstractTermWordTask task) {
        //事务开启
        try (TXHandle h = TX.required()) {
            // Any exception marks the surrounding transaction for rollback. The term comps, the
            // prompt words and the status refresh are then committed together or not at all.
            try {
                long start = System.currentTimeMillis();
                logger.info("TermReplaceHelper extractCompAndPrompt execute start:" + start);
                // The language pk is turned into a language number, because metadata reading and
                // matching work with numbers while the stored rows keep the pk.
                String lanNum = BaseDataUtil.getLangNumByLanId(lanId);
                //抽取术语
                extractTermWordComp(words, lanId, lanNum, weight, isFill, task);
                // Elapsed milliseconds are divided by 1000 to 4 decimals, rounding down. For
                // example, 12345 ms logs as 12.3450.
                long mid = System.currentTimeMillis();
                logger.info("TermReplaceHelper extractCompAndPrompt execute,抽取词条耗时（秒） = " +
                        new BigDecimal(mid - start)
                                .divide(new BigDecimal(1000), 4, RoundingMode.DOWN));
                //抽取提示
                PromptWordHelper.extractPromptWord(words, lanId, lanNum, isFill);
                //术语、单据状态更新:单据中可能引用此术语的
                refreshTermWordStatus(words.keySet().toArray(new Object[0]));
                // The total time is measured from the same start, so it includes prompt extraction
                // and the status refresh.
                long end = System.currentTimeMillis();
                logger.info("TermReplaceHelper extractCompAndPrompt execute end,抽取总耗时（秒） = " +
                        new BigDecimal(end - start)
                                .divide(new BigDecimal(1000), 4, RoundingMode.DOWN));
            } catch (Exception e) {
                logger.error("MatchTermWordComp failed", e);
                h.markRollback();
                // The rethrow compiles without a throws clause because the try body throws only
                // unchecked exceptions. Closing the handle then performs the rollback.
                throw e;
            }
        }
    }

    /**
     * 单据-术语抽取
     */
    private static void extractTermWordComp(Map<Object, DynamicObject> words,
                                            String lanId, String lanNum,
                                            int weight, boolean isFill,
                                            AbstractTermWordTask task) {
        //根据云、应用分类词条
        Map<String, List<DynamicObject>> objectMap = words.values().stream()
                .collect(Collectors.groupingBy(e -> e.getDynamicObject("cloudid").getPkValue().toString()
                        + DELIMITER + (e.getDynamicObject("appid") == null ? "" : e.getDynamicObject("appid").getPkValue().toString())));
        //查询录入的最新数据
        QFilter qFilter = new QFilter("lanid", "=", Long.parseLong(lanId))
                .and("wordid", "in", words.keySet()).and("category", "in",
                        Arrays.asList(AppWordTypeEnum.FORM.name(), AppWordTypeEnum.ENTITY.name(), AppWordTypeEnum.MENU.name()));
        // Loads the stored comps of these words in this language for FORM, ENTITY and MENU only.
        // PROMPT rows are handled by PromptWordHelper.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("cts_termwordcomp", qFilter.toArray());
        // Holds stored comps keyed by buildCompKey. Matched entries are removed in
        // buildTermWordCompObject, and whatever remains at the end is deleted. So any stored comp
        // of these words that is not matched again in this run is removed, including comps of apps
        // outside the processed groups.
        Map<String, DynamicObject> oldKeyMap = new HashMap<>(16);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        List<Object> deleteList = new ArrayList<>(10);
        // Rows without a word or an app are queued for deletion, so buildCompKey, which
        // dereferences both, only sees complete rows.
        map.forEach((k, v) -> {
            //避免脏数据，仅保留存在应用的
            if (v.getDynamicObject(WORD_ID) == null || v.getDynamicObject(APP_ID) == null) {
                deleteList.add(k);
            } else {
                oldKeyMap.put(buildCompKey(v), v);
            }
        });
        // 任务：各个应用计数器
        int appCount = 0;
        //计算总任务数
        for (Map.Entry<String, List<DynamicObject>> entry : objectMap.entrySet()) {
            String appIdStr = entry.getKey();
            String[] split = appIdStr.split(DELIMITER);
            //指定应用
            Set<String> appIds = new HashSet<>();
            // Two parts mean the words name a specific app. One part means every business app of
            // the cloud.
            if (split.length > 1) {
                appIds.add(split[1]);
            } else {
                //所有业务数据应用
                appIds = TermReplaceHelper.getBizIdsByCloudId(split[0]);
            }
            appCount += appIds.size();
        }
        //任务：各个应用计数器
        int index = 0;
        // Reused across groups and cleared at the end of each iteration. In the cloud-wide branch
        // it is replaced by the set returned from getBizIdsByCloudId.
        Set<String> appIds = new HashSet<>(10);
        // The parent-id maps do not depend on the group, so they are read once for the whole run.
        Map<String, Set<String>> formParentIdMap = MetadataReaderHelper.getFormParentIdMap();
        Map<String, Set<String>> entityParentIdMap = MetadataReaderHelper.getEntityParentIdMap();
        for (Map.Entry<String, List<DynamicObject>> entry : objectMap.entrySet()) {
            String appIdStr = entry.getKey();
            List<DynamicObject> entries = entry.getValue();
            String[] split = appIdStr.split(DELIMITER);
            //指定应用
            if (split.length > 1) {
                appIds.add(split[1]);
            } else {
                //所有业务数据应用
                appIds = TermReplaceHelper.getBizIdsByCloudId(split[0]);
            }

            // Metadata numbers are kept per app and also pooled for the whole group. Form and
            // entity metadata can then be read in one call per group and narrowed per app
            // afterwards.
            Map<String, List<String>> metaNumbersMap = new HashMap<>();
            List<String> cloudMetaNumbers = new ArrayList<>();
            appIds.forEach(v -> {
                List<String> metaNumbersByAppId = TermReplaceHelper.getMetaIdsByAppId(v);
                metaNumbersMap.put(v, metaNumbersByAppId);
                cloudMetaNumbers.addAll(metaNumbersByAppId);
            });
            // A group whose apps have no design metadata at all produces no comps.
            if (cloudMetaNumbers.isEmpty()) {
                continue;
            }
            Set<String> termWords = entries.stream().map(v -> v.getString("termword")).collect(Collectors.toSet());
            // Reads only the form and entity metadata of the pooled numbers in this language that
            // relate to the group's term words. The result is reused for every app of the group.
            Map<String, String> allFormMeta = MetadataReaderHelper.getAllFormMeta(lanNum, termWords, cloudMetaNumbers);
            Map<String, String> allEntityMeta = MetadataReaderHelper.getAllEntityMeta(lanNum, termWords, cloudMetaNumbers);

            for (String appId : appIds) {
                List<String> metaNumbers = metaNumbersMap.get(appId);
                if (!metaNumbers.isEmpty()) {
                    // Narrows the group-wide metadata to the ids belonging to this app's numbers,
                    // using the parent maps.
                    Set<String> formIds = MetadataReaderHelper.getMetaIdsByNumbersAndWords(allFormMeta, formParentIdMap, metaNumbers);
                    Set<String> entityIds = MetadataReaderHelper.getMetaIdsByNumbersAndWords(allEntityMeta, entityParentIdMap, metaNumbers);
                    //抽取各应用下的资源
                    Map<String, DynamicObject> matchKeyMap = TermReplaceHelper.getResourceWithTerms(entries, appId, formIds, entityIds, lanNum, isFill);
                    // Also removes every matched key from oldKeyMap, which keeps that stored row
                    // from being deleted below.
                    dynamicObjects.addAll(TermReplaceHelper.buildTermWordCompObject(oldKeyMap, matchKeyMap));
                }

                index++;
                if (task != null) {
                    // Reports the app-level fraction index/appCount, scaled by the caller-supplied
                    // weight.
                    task.feedbackTermResProgress(index, appCount, weight);
                }
            }
            appIds.clear();
        }
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // One save covers both newly matched rows and changed stored rows.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
        //删除应用、词条等删除后无效的数据
        if (!CollectionUtils.isEmpty(deleteList) || !oldKeyMap.isEmpty()) {
            // Leftover oldKeyMap entries are occurrences no longer found in metadata. They are
            // deleted together with the incomplete rows.
            deleteList.addAll(oldKeyMap.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            IDataEntityType iDataEntityType = EntityMetadataCache.getDataEntityType("cts_termwordcomp");
            DeleteServiceHelper.delete(iDataEntityType, deleteList.toArray());
        }
    }

    /**
     * 批量应用术语
     */
    public static void applyTerms(AppWordTypeEnum type, Object termId, Map<String, Map<String, String>> resTermMap, String lanNumber,
                                  Map<String, Object> taskInfoMap) {
        // A blank language or an empty map is logged and ignored.
        if (StringUtils.isBlank(lanNumber) || resTermMap == null || resTermMap.size() == 0) {
            logger.info(String.format("参数为空,【restermmap: %s】,【lannumber: %s】", resTermMap, lanNumber));
            return;
        }
        AbstractTermWordTask task = null;
        int initCount = 0;
        int allCount = 0;
        // When the map is given, it must hold the task and the Integer values initCount and
        // allCount. Unboxing a missing count would throw.
        if (taskInfoMap != null) {
            task = (AbstractTermWordTask) taskInfoMap.get("task");
            initCount = (Integer) taskInfoMap.get("initCount");
            allCount = (Integer) taskInfoMap.get("allCount");
        }
        // Only FORM, ENTITY and MENU resolve to a metadata type. For any other type nothing is
        // applied and no progress is reported.
        IDataEntityType metaType = getDataEntityType(type);
        if (metaType != null) {
            int index = initCount;
            for (Map.Entry<String, Map<String, String>> entry : resTermMap.entrySet()) {
                // A failure on one subject is logged and the loop moves on, so one bad resource
                // does not stop the batch. Progress still advances for it.
                try {
                    LocaleMetadataServiceHelper.applyTermRes(metaType, entry.getKey(), lanNumber, entry.getValue());
                } catch (Exception e) {
                    logger.error(String.format("术语应用失败,【type:%1s】,【type:%2s】,【masterid:%3s】,【keymap:%4s】,【termId:%5s】", lanNumber, type, entry.getKey(), entry.getValue(), termId), e);
                }
                // Counting from initCount lets successive calls for different types share one
                // progress bar that ends at allCount.
                index++;
                if (task != null) {
                    task.feedbackApplyTermResProgress(index, allCount);
                }
            }
        }
    }

    /**
     * Submits one pool task per category and subject, then waits for all of them. It returns the
     * failed key maps in the same category → subject → keys shape, so the result can be passed
     * straight back in as a retry.
     */
    private static Map<String, Map<String, Map<String, String>>> applyTermsAsyncSubmit(
            Map<String, Map<String, Map<String, String>>> resTermMap, String lanNumber,
            int allCount, AtomicInteger index, AbstractTermWordTask task) throws ExecutionException, InterruptedException {
        Map<String, Map<String, Map<String, String>>> failMap = new HashMap<>();
        Map<String, Map<String, Future<Map<String, String>>>> failFutureMap = new HashMap<>();
        resTermMap.forEach((category, categoryValue) ->
                categoryValue.forEach((subjectId, keyMap) -> {
                    // valueOf throws IllegalArgumentException for a category that is not an
                    // AppWordTypeEnum name. That exception escapes from inside the forEach.
                    AppWordTypeEnum typeEnum = AppWordTypeEnum.valueOf(category);
                    IDataEntityType metaType = getDataEntityType(typeEnum);
                    // Subjects whose category has no metadata type are neither submitted nor
                    // reported as failed.
                    if (metaType != null) {
                        // The task's return value encodes the outcome: the key map when applying
                        // failed, null when it succeeded.
                        Future<Map<String, String>> future = MatchTermWordCompThreadPool.executorService.submit(() -> {
                            try {
                                LocaleMetadataServiceHelper.applyTermRes(metaType, subjectId, lanNumber, keyMap);
                            } catch (Exception e) {
                                logger.error(String.format("术语应用失败,【metaType:%1s】,【fsubjectid:%2s】,【lanNumber:%3s】,【keymap:%4s】", typeEnum.name(), subjectId, lanNumber, keyMap), e);
                                return keyMap;
                            }
                            // The counter moves only on success. A subject that fails and then
                            // succeeds on retry is counted once, during the retry.
                            index.getAndIncrement();
                            if (task != null) {
                                task.feedbackApplyTermResProgress(index.get(), allCount);
                            }
                            return null;
                        });
                        // Get-or-create for the per-category map of futures.
                        Map<String, Future<Map<String, String>>> subjectFutures = failFutureMap.get(category);
                        if (subjectFutures == null) {
                            subjectFutures = new HashMap<>();
                        }
                        subjectFutures.put(subjectId, future);
                        failFutureMap.put(category, subjectFutures);
                    }
                }));
        for (Map.Entry<String, Map<String, Future<Map<String, String>>>> futureEntry : failFutureMap.entrySet()) {
            String category = futureEntry.getKey();
            for (Map.Entry<String, Future<Map<String, String>>> futureMap : futureEntry.getValue().entrySet()) {
                String key = futureMap.getKey();
                // Blocks until that task ends. An exception escaping the task body, such as one
                // from progress feedback, surfaces here as an ExecutionException and aborts the
                // remaining collection.
                Map<String, String> value = futureMap.getValue().get();
                if (value != null) {
                    Map<String, Map<String, String>> subjectFails = failMap.get(category);
                    if (subjectFails == null) {
                        subjectFails = new HashMap<>();
                    }
                    subjectFails.put(key, value);
                    failMap.put(category, subjectFails);
                }
            }
        }
        return failMap;
    }

    /**
     * Replaces, or with isRevert restores, the given occurrences in metadata in a single
     * transaction. Afterwards it refreshes term statuses and logs every entity whose id is not
     * reported as failed.
     */
    public static void applyCompAndPrompt(List<TermWordCompEntity> compEntities, String lanNum, Object[] termIds,
                                          AbstractTermWordTask task, boolean isRevert) throws Exception {
        //事务开启
        try (TXHandle h = TX.required()) {
            try {
                List<Long> promptIds = new ArrayList<>();
                List<TermWordCompEntity> comps = new ArrayList<>();
                // With isRevert, every entity's wordcompcust becomes null. The key maps built by
                // doResTermComps therefore carry null values to applyTermRes.
                compEntities.forEach(v -> {
                    // 恢复默认值、需设置wordcompcust值为null
                    if (isRevert) {
                        v.setWordcompcust(null);
                    }
                    // PROMPT entities go to PromptWordReplaceHelper by id. All other categories go
                    // through the metadata apply.
                    if ("PROMPT".equals(v.getCategory())) {
                        promptIds.add(v.getId());
                    } else {
                        comps.add(v);
                    }
                });
                long start = System.currentTimeMillis();
                logger.info("TermReplaceHelper applyCompAndPrompt execute start:" + start);
                //开始替换，更改状态
                TermReplaceHelper.updateStatus(termIds, null, TermStatusEnum.REPLACING.getCode());
                // 替换术语
                List<Long> failIds = TermReplaceHelper.applyTermsAsync(task, comps, lanNum, compEntities.size(), isRevert);
                long mid = System.currentTimeMillis();
                logger.info("TermReplaceHelper applyCompAndPrompt execute,替换/恢复词条耗时（秒） = " +
                        new BigDecimal(mid - start)
                                .divide(new BigDecimal(1000), 4, RoundingMode.DOWN));
                // 替换提示词条
                failIds.addAll(PromptWordReplaceHelper.applyPromptWord(promptIds, isRevert));
                long end = System.currentTimeMillis();
                logger.info("TermReplaceHelper applyCompAndPrompt execute end,替换/恢复总耗时（秒） = " +
                        new BigDecimal(end - start)
                                .divide(new BigDecimal(1000), 4, RoundingMode.DOWN));
                //更新状态
                refreshTermWordStatus(termIds);
                //日志
                List<TermWordCompEntity> successList = compEntities.stream().filter(v -> !failIds.contains(v.getId())).collect(Collectors.toList());
                LogUtil.saveTermWordLogForReplaceOrRevert(successList,
                        isRevert ? TermWordLogTypeEnum.REVERT : TermWordLogTypeEnum.REPLACE);
            } catch (Exception e) {
                logger.error("applyCompAndPrompt failed", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 批量应用术语（多线程方式）
     */
    private static List<Long> applyTermsAsync(AbstractTermWordTask task, List<TermWordCompEntity> comps,
                                              String lanNumber, int allCount, boolean isRevert) throws Exception {
        List<Long> failIds = new ArrayList<>();
        // Nothing to apply. An empty list means no failures.
        if (comps.isEmpty()) {
            return failIds;
        }
        Map<String, Map<String, Map<String, String>>> resTermMap = TermReplaceHelper.doResTermComps(comps);
        List<Long> wordCompIds = comps.stream().map(TermWordCompEntity::getId).collect(Collectors.toList());
        // Maps category+subjectid, concatenated with no separator, to the comp ids inside that
        // subject. The failure lookup below builds the same concatenation to turn a failed subject
        // back into comp ids.
        Map<String, List<Long>> subjectCompIds = comps.stream().collect(Collectors.groupingBy(
                v -> v.getCategory() + v.getSubjectid(),
                Collectors.mapping(TermWordCompEntity::getId, Collectors.toList())));
        //更新 词条 为替换中 状态
        TermReplaceHelper.updateTermWordCompStatus(wordCompIds, TermStatusEnum.REPLACING.getCode());
        // Progress is reported once per subject, not once per comp, so the total is scaled by
        // subjects/comps. For example, allCount 100 with 40 comps in 10 subjects gives 100*10/40 =
        // 25, using integer division.
        int realCount = allCount * subjectCompIds.size() / comps.size();
        AtomicInteger index = new AtomicInteger();
        // The first call tries every subject and returns only the failures.
        resTermMap = TermReplaceHelper.applyTermsAsyncSubmit(resTermMap, lanNumber, realCount, index, task);
        // 若有失败任务，将失败数据再提交一次重试
        resTermMap = TermReplaceHelper.applyTermsAsyncSubmit(resTermMap, lanNumber, realCount, index, task);
        //收集失败数据的词条id
        resTermMap.forEach((category, categoryValue) -> categoryValue.forEach((key, value) -> failIds.addAll(subjectCompIds.get(category + key))));
        wordCompIds.removeAll(failIds);
        //成功的改为已替换（恢复默认的改为默认），失败的改为待替换（恢复默认的改为已替换）
        TermReplaceHelper.updateTermWordCompStatus(wordCompIds,
                isRevert ? TermStatusEnum.DEFAULT.getCode() : TermStatusEnum.REPLACED.getCode());
        TermReplaceHelper.updateTermWordCompStatus(failIds,
                isRevert ? TermStatusEnum.REPLACED.getCode() : TermStatusEnum.PENDING_REPLACE.getCode());
        return failIds;
    }

    /**
     * Maps a word category to the design-metadata ORM type used to read and write that resource.
     * Categories other than FORM, ENTITY and MENU return null, and callers skip them.
     */
    private static IDataEntityType getDataEntityType(AppWordTypeEnum type) {
        switch (type) {
            case FORM:
                return OrmUtils.getDataEntityType(DesignFormMeta.class);
            case ENTITY:
                return OrmUtils.getDataEntityType(DesignEntityMeta.class);
            case MENU:
                return OrmUtils.getDataEntityType(DesignAppMeta.class);
            default:
                return null;
        }
    }

    /**
     * Asks BizAppService for the design-time form ids of an app. Any exception is logged and an
     * empty list is returned, so the app is treated as having no metadata.
     */
    private static List<String> getMetaIdsByAppId(String appId) {
        List<String> formNumbers = new ArrayList<>();
        try {
            BizAppService bizAppService = (BizAppService) ServiceFactory.getService(BizAppService.class);
            formNumbers = bizAppService.getDesigntimeAllFormIdsByAppId(appId);
        } catch (Exception e) {
            logger.error(String.format("getMetaIdsByAppId failed, appId = %s,", appId), e);
        }
        return formNumbers;
    }

    /**
     * For each word, submits matching tasks against every form, every entity and the app's own
     * menu. It then waits for all of them and turns each returned resource-key → text pair into an
     * unsaved cts_termwordcomp row.
     */
    private static Map<String, DynamicObject> getResourceWithTerms(List<DynamicObject> wordList, String appId,
                                                                   Set<String> formIds, Set<String> entityIds, String lanNum, boolean isFill) {
        IDataEntityType formType = OrmUtils.getDataEntityType(DesignFormMeta.class);
        IDataEntityType entityType = OrmUtils.getDataEntityType(DesignEntityMeta.class);
        IDataEntityType menuType = OrmUtils.getDataEntityType(DesignAppMeta.class);
        //key = 应用 + 词条id + 类型 + 主题标识 + 资源key
        Map<String, DynamicObject> matchKeyMap = new HashMap<>(64);

        // An empty word list yields an empty map and submits nothing.
        if (!CollectionUtils.isEmpty(wordList)) {
            Set<Long> wordIds = new HashSet<>(16);
            Set<String> appIds = new HashSet<>(16);
            // Menu metadata is matched with the app itself as the subject, so the menu id set
            // holds just this app.
            appIds.add(appId);
            //反馈的包含词条的资源集
            Map<String, Future<Map<String, String>>> indexMap = new HashMap<>(64);
            Map<String, DynamicObject> indexWordMap = new HashMap<>(64);
            Map<String, String> indexTypeMap = new HashMap<>(64);
            Map<String, String> indexSubjectMap = new HashMap<>(64);
            try {
                // All tasks are submitted before any get, so matching for every word and resource
                // runs concurrently on the pool.
                wordList.forEach(v -> {
                    Long wordId = v.getLong("id");
                    wordIds.add(wordId);
                    String term = v.getString("termword");
                    Map<String, Future<Map<String, String>>> formMap = getResourceWithTerms(formIds, formType, term, lanNum);
                    Map<String, Future<Map<String, String>>> entityMap = getResourceWithTerms(entityIds, entityType, term, lanNum);
                    Map<String, Future<Map<String, String>>> appMap = getResourceWithTerms(appIds, menuType, term, lanNum);
                    formMap.forEach((subjectId, future) -> {
                        indexWordMap.put(wordId + AppWordTypeEnum.FORM.name() + subjectId, v);
                        indexTypeMap.put(wordId + AppWordTypeEnum.FORM.name() + subjectId, AppWordTypeEnum.FORM.name());
                        indexSubjectMap.put(wordId + AppWordTypeEnum.FORM.name() + subjectId, subjectId);
                        indexMap.put(wordId + AppWordTypeEnum.FORM.name() + subjectId, future);
                    });
                    entityMap.forEach((subjectId, future) -> {
                        indexWordMap.put(wordId + AppWordTypeEnum.ENTITY.name() + subjectId, v);
                        indexTypeMap.put(wordId + AppWordTypeEnum.ENTITY.name() + subjectId, AppWordTypeEnum.ENTITY.name());
                        indexSubjectMap.put(wordId + AppWordTypeEnum.ENTITY.name() + subjectId, subjectId);
                        indexMap.put(wordId + AppWordTypeEnum.ENTITY.name() + subjectId, future);
                    });
                    appMap.forEach((subjectId, future) -> {
                        indexWordMap.put(wordId + AppWordTypeEnum.MENU.name() + subjectId, v);
                        indexTypeMap.put(wordId + AppWordTypeEnum.MENU.name() + subjectId, AppWordTypeEnum.MENU.name());
                        indexSubjectMap.put(wordId + AppWordTypeEnum.MENU.name() + subjectId, subjectId);
                        indexMap.put(wordId + AppWordTypeEnum.MENU.name() + subjectId, future);
                    });
                });
                for (Map.Entry<String, Future<Map<String, String>>> entry : indexMap.entrySet()) {
                    // Blocks for one match result. An empty map means the term does not occur in
                    // that resource.
                    Map<String, String> m = entry.getValue().get();
                    if (!CollectionUtils.isEmpty(m)) {
                        //包含词条的符合应用、领域的应用资源
                        DynamicObject wordObj = indexWordMap.get(entry.getKey());
                        String type = indexTypeMap.get(entry.getKey());
                        String subjectId = indexSubjectMap.get(entry.getKey());
                        m.forEach((key, wordComp) -> {
                            DynamicObject termWordComp = newTermWord(wordObj, appId, type, subjectId, key, wordComp, isFill);
                            // The app is prefixed to the index key, so the result matches
                            // buildCompKey. With app A1 and key k, "42FORMF1" becomes
                            // "A142FORMF1k".
                            matchKeyMap.put(appId + entry.getKey() + key, termWordComp);
                        });
                    }
                }
                logger.info(String.format("wordIds = %s, matchKeyMap = %s", wordIds, matchKeyMap.keySet()));
            } catch (Exception e) {
                logger.error("getResourceWithTerms failed,", e);
                // Interruption or any task failure aborts extraction for all apps. The caller's
                // transaction is then rolled back.
                throw new KDException(e, new ErrorCode("getResourceWithTerms", e.getMessage()));
            }
        }
        return matchKeyMap;
    }

    /**
     * Builds an unsaved cts_termwordcomp row for one occurrence of a word in a resource key, with
     * the word's language, the matched text and enable "1", status "C", the current user and the
     * current time.
     */
    private static DynamicObject newTermWord(DynamicObject word, String appId, String type, String subjectId, String key, String wordComp, boolean isFill) {
        long fid = word.getLong("id");
        Object lanId = word.getDynamicObject("lanid").getPkValue();
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("cts_termwordcomp");
        object.set("wordid", fid);
        object.set("lanid", lanId);
        object.set("wordcomp", wordComp);

        String termword = word.getString("termword");
        String termwordcust = word.getString("termwordcust");
        // When filling is requested and the word already has a customized term, every literal
        // occurrence is replaced to prefill the custom text, and the row is marked pending. For
        // example, "Sales Order" with term "Order" and custom "Bill" becomes "Sales Bill".
        // Otherwise wordcompcust and wordstatus keep their defaults.
        if (isFill && StringUtils.isNotBlank(termwordcust)) {
            object.set("wordcompcust", wordComp.replace(termword, termwordcust));
            object.set("wordstatus", TermStatusEnum.PENDING_REPLACE.getCode());
        }
        object.set("appid", appId);
        object.set("key", key);
        object.set("category", type);
        object.set("subjectid", subjectId);
        object.set("subjectcategory", "");

        object.set("enable", "1");
        object.set("status", "C");
        object.set("creatorid", RequestContext.get().getCurrUserId());
        object.set("createtime", TimeServiceHelper.now());
        return object;
    }

    /**
     * Submits one MatchLocaleMetaFunction worker per non-blank resource id, passing masterId, term
     * and lanNumber in its parameter map. It returns the futures keyed by resource id. Blank ids
     * are skipped.
     */
    private static Map<String, Future<Map<String, String>>> getResourceWithTerms(Set<String> ids, IDataEntityType iDataEntityType, String term, String lanNum) {
        //为每个资源提交一个匹配任务，按资源标识返回结果
        Map<String, Future<Map<String, String>>> formIdMap = new HashMap<>(64);
        if (!CollectionUtils.isEmpty(ids)) {
            ids.forEach(formId -> {
                if (StringUtils.isNotBlank(formId)) {
                    // 参数map初始值，其中key存储masterID,
                    final Map<String, String> map = new HashMap<String, String>(64);
                    map.put("masterId", formId);
                    map.put("term", term);
                    map.put("lanNumber", lanNum);
                    formIdMap.put(formId, MatchTermWordCompThreadPool.executorService.submit(new Worker(new MatchLocaleMetaFunction()
                            , iDataEntityType, map)));
                }
            });
        }
        return formIdMap;
    }

    /**
     * Groups comps as category → subjectid → resource key → wordcompcust, the shape
     * applyTermsAsyncSubmit consumes. A later comp with the same category, subject and key
     * overwrites an earlier one. Null custom text is kept as a null value.
     */
    public static Map<String, Map<String, Map<String, String>>> doResTermComps(List<TermWordCompEntity> comps) {
        //构造map结果分类：类型，主题标识，替换术语内容
        Map<String, Map<String, Map<String, String>>> resTermComps = new HashMap<>(64);
        Map<String, Map<String, String>> resTermCompsMaps = null;
        Map<String, String> termCompsMaps = null;
        for (TermWordCompEntity comp : comps) {
            String category = comp.getCategory();
            String subjectid = comp.getSubjectid();
            String key = comp.getKey();
            String wordcompcust = comp.getWordcompcust();
            Map<String, Map<String, String>> subjectComps = resTermComps.get(category);
            if (subjectComps != null) {
                Map<String, String> keyComps = subjectComps.get(subjectid);
                if (keyComps != null) {
                    keyComps.put(key, wordcompcust);
                } else {
                    termCompsMaps = new HashMap<>(16);
                    termCompsMaps.put(key, wordcompcust);
                    subjectComps.put(subjectid, termCompsMaps);
                }
            } else {
                resTermCompsMaps = new HashMap<>(16);
                termCompsMaps = new HashMap<>(16);
                termCompsMaps.put(key, wordcompcust);
                resTermCompsMaps.put(subjectid, termCompsMaps);
                resTermComps.put(category, resTermCompsMaps);
            }
        }
        return resTermComps;
    }

    /**
     * Merges new matches with stored rows and returns the rows to save. It mutates oldKeyMap,
     * removing every matched key, which is how the caller knows which stored rows are still valid.
     */
    public static List<DynamicObject> buildTermWordCompObject(Map<String, DynamicObject> oldKeyMap, Map<String, DynamicObject> matchKeyMap) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(matchKeyMap)) {
            return dynamicObjects;
        }
        matchKeyMap.forEach((index, newWordComp) -> {
            DynamicObject oldWordComp = oldKeyMap.get(index);
            if (oldWordComp != null) {
                oldKeyMap.remove(index);
            }
            DynamicObject dynamicObject = generateTermWordCompObject(newWordComp, oldWordComp);
            // A null result means the stored row already has identical text and custom text, so
            // nothing is saved for it.
            if (dynamicObject != null) {
                dynamicObjects.add(dynamicObject);
            }
        });
        return dynamicObjects;
    }

    /**
     * Decides which row to persist for one match. With no stored row, the new one is inserted.
     */
    private static DynamicObject generateTermWordCompObject(DynamicObject newWordComp, DynamicObject oldWordComp) {
        String wordcomp = newWordComp.getString("wordcomp");
        String wordcompcust = newWordComp.getString("wordcompcust");
        if (oldWordComp != null) {
            //更新原始内容
            if (wordcomp.equals(oldWordComp.get("wordcomp")) && wordcompcust.equals(oldWordComp.get("wordcompcust"))) {
                return null;
            } else {
                //存在客户化录入内容 且 本地客户化录入内容不一致时才更新
                if (!StringUtils.isBlank(wordcompcust) && !wordcompcust.equals(oldWordComp.get("wordcompcust"))) {
                    oldWordComp.set("wordcomp", wordcomp);
                    oldWordComp.set("wordcompcust", wordcompcust);
                    oldWordComp.set("wordstatus", TermStatusEnum.PENDING_REPLACE.getCode());
                }
                return oldWordComp;
            }
        }
        return newWordComp;
    }

    /**
     * Queries comps with the given filters and keeps only those with custom text. It converts them
     * to TermWordCompEntity through a JSON round trip of the flat query rows.
     */
    public static List<TermWordCompEntity> getWordCompsByTermId(QFilter[] qFilters) {
        String selectFields = "id,wordid,appid,lanid, wordcomp, wordcompcust, key, category, subjectid, wordstatus";
        DynamicObjectCollection wordComps = QueryServiceHelper.query("cts_termwordcomp", selectFields, qFilters);
        // 自定义的字段名称为空时，不需要进行后续动作
        wordComps = wordComps.stream().filter(dy -> StringUtils.isNotBlank((dy.getString(WORDCOMPCUST))))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        String toJsonString = SerializationUtils.toJsonString(wordComps);
        return SerializationUtils.fromJsonStringToList(toJsonString, TermWordCompEntity.class);
    }

    /**
     * 更改所有状态
     */
    public static void updateStatus(Object[] termIds, List<Long> pkIds, int code) {
        // A null or empty termIds skips the term update. pkIds are still handled below.
        if (termIds != null && termIds.length > 0) {
            List<DynamicObject> list = new ArrayList<>();
            Map<Object, DynamicObject> termword = BusinessDataServiceHelper.loadFromCache(
                    termIds, "cts_termword");
            termword.forEach((k, v) -> {
                // Rows already at the target code are left out, so they are not saved again.
                if (code != v.getInt("wordstatus")) {
                    // 恢复默认值、需设置termwordcust值为空
                    if (code == TermStatusEnum.DEFAULT.getCode()) {
                        v.set("termwordcust", "");
                    }
                    v.set(WORDSTATUS, code);
                    list.add(v);
                }
            });
            if (!list.isEmpty()) {
                SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
            }
        }
        if (pkIds != null && !pkIds.isEmpty()) {
            // Comp rows are delegated to updateTermWordCompStatus with the same code and the same
            // rules.
            TermReplaceHelper.updateTermWordCompStatus(pkIds, code);
        }
    }

    /**
     * 更改指定状态
     */
    public static void updateTermWordCompStatus(List<Long> pkIds, int code) {
        // A null or empty list does nothing.
        if (pkIds == null || pkIds.isEmpty()) {
            return;
        }
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> comp = BusinessDataServiceHelper.loadFromCache(
                pkIds.toArray(), "cts_termwordcomp");
        comp.forEach((k, v) -> {
            // Only rows whose status differs from the target are changed and saved.
            if (code != v.getInt("wordstatus")) {
                // 恢复默认值、需设置wordcompcust值为空
                if (code == TermStatusEnum.DEFAULT.getCode()) {
                    v.set("wordcompcust", "");
                }
                v.set(WORDSTATUS, code);
                list.add(v);
            }
        });
        if (!list.isEmpty()) {
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 仅更改客户化字段（自动替换状态更新）
     */
    public static void updateTermWordComp(DynamicObject[] objectList, String term, String newTerm) {
        // Each row's custom text is its original text with every literal occurrence of term
        // replaced. Every row becomes pending, whatever its previous status.
        for (DynamicObject obj : objectList) {
            String comp = obj.getString(WORDCOMP);
            obj.set("wordcompcust", comp.replace(term, newTerm));
            obj.set(WORDSTATUS, TermStatusEnum.PENDING_REPLACE.getCode());
        }
        SaveServiceHelper.update(objectList);
    }

    /**
     * 更改状态、客户化（手动替换）
     */
    public static void updateTermWordComp(List<Long> pkIds, int code, String newComp) {
        // A null or empty list does nothing.
        if (pkIds == null || pkIds.isEmpty()) {
            return;
        }
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> comp = BusinessDataServiceHelper.loadFromCache(
                pkIds.toArray(), "cts_termwordcomp");
        // Unlike updateTermWordCompStatus, every loaded row is overwritten with the given status
        // and text, even if unchanged.
        comp.forEach((k, v) -> {
            v.set(WORDSTATUS, code);
            v.set(WORDCOMPCUST, newComp);
            list.add(v);
        });
        if (!list.isEmpty()) {
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更改单个词条的状态、替换后客户化术语
     */
    public static void updateTermWordStatus(Long termId, Integer status, String termwordcust) {
        // Only the two updated fields are loaded. A null argument leaves its field as stored, so
        // either field can be updated alone.
        String selectProperties = "wordstatus, termwordcust";
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(termId, "cts_termword", selectProperties);
        if(termwordcust != null){
            dataEntity.set("termwordcust", termwordcust);
        }
        if(status != null){
            dataEntity.set("wordstatus", status);
        }
        SaveServiceHelper.update(dataEntity);
    }

    /**
     * 刷新术语状态
     */
    public static void refreshTermWordStatus(Object[] termIds) {
        // 刷新术语状态
        QFilter compQFilter = new QFilter("enable", "=", '1');
        // With null or empty termIds, every enabled comp is considered. Otherwise only the comps
        // of those terms are considered.
        if (termIds != null && termIds.length > 0) {
            compQFilter.and("wordid", "in", termIds);
        }
        DynamicObject[] comps = BusinessDataServiceHelper.load("cts_termwordcomp", "id,wordstatus,wordid,wordcomp,appid,wordcompcust", compQFilter.toArray());
        // 相同术语（wordid相同）的词条中，有已替换且有其他状态的，则认为该术语为部分替换
        Map<Long, Set<String>> map = new HashMap<>();
        Map<Long, String> updateMap = new HashMap<>();
        // Collects the distinct comp statuses per term id, as strings. Comps without a word are
        // ignored.
        Arrays.stream(comps).forEach(v -> {
            DynamicObject wordid = v.getDynamicObject(WORD_ID);
            if (wordid != null) {
                long termId = wordid.getLong("id");
                Set<String> wordStatus = map.get(termId);
                if (wordStatus == null) {
                    wordStatus = new HashSet<>();
                }
                wordStatus.add(v.getString(WORDSTATUS));
                map.put(termId, wordStatus);
            }
        });
        //更新状态值为枚举
        String replacedCode = String.valueOf(TermStatusEnum.REPLACED.getCode());
        String partialReplacedCode = String.valueOf(TermStatusEnum.PARTIAL_REPLACED.getCode());
        String pendingReplaceCode = String.valueOf(TermStatusEnum.PENDING_REPLACE.getCode());
        String defaultCode = String.valueOf(TermStatusEnum.DEFAULT.getCode());
        map.forEach((k, v) -> {
            // remove both tests for REPLACED and takes it out of the set, so the size check sees
            // only the other statuses. For example, {REPLACED, DEFAULT} gives partial, {REPLACED}
            // gives replaced, {PENDING, DEFAULT} gives pending, and {DEFAULT} gives default.
            if (v.remove(replacedCode)) {
                if (v.size() > 0) {
                    // 除已替换外还有其他状态，标记为部分替换
                    updateMap.put(k, partialReplacedCode);
                } else {
                    updateMap.put(k, replacedCode);
                }
            } else if (v.contains(pendingReplaceCode)) {
                updateMap.put(k, pendingReplaceCode);
            } else {
                updateMap.put(k, defaultCode);
            }
        });
        // With termIds given, every listed enabled term is rewritten, and terms with no enabled
        // comps fall back to DEFAULT. With null, only terms that have comps are touched.
        if (!updateMap.isEmpty() || termIds != null) {
            //更新术语
            QFilter termQFilter = new QFilter("enable", "=", '1');
            termQFilter.and("id", "in", termIds != null ? termIds :updateMap.keySet());
            DynamicObject[] terms = BusinessDataServiceHelper.load("cts_termword", "id,wordstatus", termQFilter.toArray());
            for (DynamicObject term : terms) {
                String code = updateMap.get(term.getLong("id"));
                term.set("wordstatus", code == null ? defaultCode : code);
            }
            SaveServiceHelper.update(terms);
        }
        // 相同节点中部分已替换时，将其余未替换的置为待替换状态
        updatePartialTermWordComps(comps);
    }

    /**
     * Rows are grouped by original text plus app name, treating the same text in the same app as
     * one node. In any group that mixes REPLACED with other statuses, it copies the custom text of
     * the first replaced row onto rows with blank custom text and marks them pending.
     */
    private static void updatePartialTermWordComps(DynamicObject[] comps) {
        // 相同节点，其中一个为【已替换】，其他为【未替换】的置为【待替换】
        // 节点相同时，名称所在应用相同
        Map<String, List<DynamicObject>> map = Arrays.stream(comps).collect(Collectors.groupingBy(e ->
                e.getString(WORDCOMP) + (e.getDynamicObject(APP_ID) == null ? ""  : e.getDynamicObject(APP_ID).getString("name"))));
        List<DynamicObject> partialList = new ArrayList<>();
        map.forEach((k, v) -> {
            // 是否存在已替换的节点
            boolean hasReplacedStatus = false;
            // 是否存在非已替换的节点
            boolean hasNotReplacedStatus = false;
            // Each group is classified as having at least one REPLACED row and at least one
            // non-REPLACED row.
            for (DynamicObject dy : v) {
                if (TermStatusEnum.REPLACED.getCode() == dy.getInt("wordstatus")) {
                    hasReplacedStatus = true;
                } else {
                    hasNotReplacedStatus = true;
                }
            }
            // 只有是【部分替换】时才需要更新其他节点为【待替换】状态
            if (hasReplacedStatus && hasNotReplacedStatus) {
                // 获取用来置为待替换其他节点的客户化名称
                // 获取状态为【已替换】的节点客户化名称，如存在多个，取第一个的名称
                // 如不存在已替换的，那任取一个即可
                DynamicObject dynamicObject = v.stream()
                        .filter(e -> TermStatusEnum.REPLACED.getCode() == e.getInt("wordstatus"))
                        .findFirst().orElseGet(() -> v.get(0));
                v.forEach(e -> {
                    // 将客户化术语为空的节点，均置为待替换
                    if (StringUtils.isBlank(e.getString("wordcompcust"))) {
                        e.set(WORDCOMPCUST, dynamicObject.getString(WORDCOMPCUST));
                        e.set(WORDSTATUS, TermStatusEnum.PENDING_REPLACE.getCode());
                        partialList.add(e);
                    }
                });
            }
        });
        if (!partialList.isEmpty()) {
            SaveServiceHelper.update(partialList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 刷新术语中间表替换状态 —— 将没有自定义术语名称的状态置为默认
     */
    public static void refreshTermWordCompStatus() {
        // Every enabled comp with blank custom text gets DEFAULT, written as its string form. All
        // such rows are saved, whatever their current status.
        QFilter compQFilter = new QFilter("enable", "=", '1');
        DynamicObject[] comps = BusinessDataServiceHelper.load("cts_termwordcomp", "id,wordstatus,wordcompcust", compQFilter.toArray());
        String defaultCode = String.valueOf(TermStatusEnum.DEFAULT.getCode());
        List<DynamicObject> updateCompList = Arrays.stream(comps).filter(v -> StringUtils.isBlank(v.getString("wordcompcust"))).collect(Collectors.toList());
        updateCompList.forEach(k -> k.set("wordstatus", defaultCode));
        if (!updateCompList.isEmpty()) {
            SaveServiceHelper.update(updateCompList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 组成Key
     */
    public static String buildCompKey(DynamicObject e) {
        // Concatenates, with no separators, app pk, word id, category, subject id and resource
        // key, in the same order as the match keys built in getResourceWithTerms. The row must
        // have both an app and a word.
        return e.getDynamicObject(APP_ID).getPkValue().toString()
                + e.getDynamicObject(WORD_ID).getString("id")
                + e.getString("category")
                + e.getString("subjectid")
                + e.getString("key");
    }

}
