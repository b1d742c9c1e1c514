/*
 * Records term word changes in two tables: cts_termwordlog rows, one per changed word comp and
 * carrying an incrementing version, and cts_termwordapplylog rows that tie each applied comp
 * record to its log row. saveTermWordLogForReplaceOrRevert drives both: it groups the entities by
 * app, then by language plus word comp, saves the logs through addTermWordUpdateLog, then resolves
 * each entity back to its log id before writing the apply logs. Log ids are generated up front, so
 * the second step links to them without reading the logs back.
 */
package kd.bos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.enums.AppWordTypeEnum;
import kd.bos.enums.TermWordLogTypeEnum;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 记录修改记录辅助类
 */
public class LogUtil {

    private static final Log logger = LogFactory.getLog(LogUtil.class);

    private static final String SPACE = " ";

    private static final String WORD_ID = "wordid";
    private static final String TERMWORD_COMP = "termwordcomp";
    private static final String ID_FIELD = "id";
    private static final String VERSION = "version";
    private static final String TYPE = "type";
    private static final String ENABLE = "enable";
    private static final String NAME = "name";
    private static final String CREATOR_ID = "creatorid";
    private static final String CREATE_TIME = "createtime";

    private static final String CTS_TERMWORD_APPLY_LOG = "cts_termwordapplylog";
    private static final String SOURCE_ID = "sourceid";
    private static final String SOURCE_NUMBER = "sourcenumber";
    private static final String APP_ID = "appid";
    private static final String CLOUD_ID = "cloudid";
    private static final String TERMWORD_LOG_ID = "termwordlogid";
    private static final String TERMWORD_COMP_ID = "termwordcompid";

    private static final String CTS_TERMWORD_COMP = "cts_termwordcomp";
    private static final String LAN_ID = "lanid";

    private static final String NEW_NAME= "newname";
    private static final String TERMWORD_COMP_KEY = "termwordComp";
    private static final String TERMWORD_ID = "termwordId";
    private static final String WORD_COMP = "wordcomp";

    private static final String CATEGORY = "category";


    /**
     * Writes one log row with the given id; its version is one more than the newest version for
     * the same word id and comp text, found by createtime descending with a limit of 1, so a
     * latest version of 3 gives 4 and no history gives 1.
     */
    private static void saveTermWordLog(Long id, Long termwordId, String termwordComp, TermWordLogTypeEnum type) {
        MainEntityType termWordLog = EntityMetadataCache.getDataEntityType("cts_termwordlog");
        QFilter wordFilter = new QFilter(WORD_ID, "=", termwordId)
                .and(TERMWORD_COMP, "=", termwordComp);
        DynamicObject object = new DynamicObject(termWordLog);
        object.set(ID_FIELD, id);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "cts_termwordlog", VERSION, wordFilter.toArray(),
                CREATE_TIME + " DESC", 1);
        if(CollectionUtils.isEmpty(dynamicObjects)){
            object.set("version", 1);
        } else {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            object.set("version", Integer.parseInt(dynamicObject.get("version").toString()) + 1);
        }
        object.set("wordid", termwordId);
        object.set("termwordcomp", termwordComp);
        object.set("type", type.getCode());
        object.set("enable", "1");
        object.set("name", "1");
        object.set("creatorid", RequestContext.get().getCurrUserId());
        object.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Builds one apply log per map entry, linking the comp entity to its log id, and saves them
     * all in one call; each entry costs a reload of the comp record and, depending on data, a
     * metadata and a cloud lookup.
     */
    private static void saveTermWordApplyLog(Map<TermWordCompEntity, Long> applyLogMap) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cts_termwordapplylog");
        List<DynamicObject> termWordApplyLogList = new ArrayList<>(10);
        for(Map.Entry<TermWordCompEntity, Long> entry: applyLogMap.entrySet()){
            TermWordCompEntity compEntity = entry.getKey();
            Long termwordlogid = entry.getValue();
            DynamicObject dy = new DynamicObject(entityType);
            dy.set(ID_FIELD, ID.genLongId());
            dy.set(SOURCE_ID, compEntity.getSubjectid());
            DynamicObject termwordcompDy = BusinessDataServiceHelper.loadSingle(compEntity.getId(), CTS_TERMWORD_COMP);
            // A single space is the category when the comp record is missing, so none of the
            // branches below match and sourcenumber stays unset.
            String category = SPACE;
            if(termwordcompDy != null) {
                category = termwordcompDy.getString(CATEGORY);
            }
            // PROMPT uses the subject id itself, MENU a fixed "App/Menu", FORM and ENTITY the
            // metadata number of the subject id, and any other category leaves sourcenumber unset.
            if(AppWordTypeEnum.PROMPT.name().equals(category)){
                dy.set(SOURCE_NUMBER, compEntity.getSubjectid());
            } else if(AppWordTypeEnum.MENU.name().equals(category)){
                dy.set(SOURCE_NUMBER, "App/Menu");
            } else if(AppWordTypeEnum.FORM.name().equals(category) || AppWordTypeEnum.ENTITY.name().equals(category)){
                String sourceNumber = MetadataDao.getNumberById(compEntity.getSubjectid());
                dy.set(SOURCE_NUMBER, sourceNumber);
            }
            dy.set(APP_ID, compEntity.getAppid());
            // The cloud is looked up only for a non-empty app id and set only when the app has
            // one.
            if(!StringUtils.isEmpty(compEntity.getAppid())){
                DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByAppID(compEntity.getAppid());
                if(bizCloud != null){
                    dy.set(CLOUD_ID, bizCloud.get(ID_FIELD));
                }
            }
            dy.set(NEW_NAME, compEntity.getWordcompcust()); // 新增修改记录表的新修改的词条name
            dy.set(TERMWORD_LOG_ID, termwordlogid);
            dy.set(TERMWORD_COMP_ID, compEntity.getId());
            // lanid comes from the stored comp record, so it stays unset when that record was not
            // found.
            if(termwordcompDy != null){
                dy.set(LAN_ID, termwordcompDy.getLong(LAN_ID));
            }
            termWordApplyLogList.add(dy);
        }
        SaveServiceHelper.save(termWordApplyLogList.toArray(new DynamicObject[0]));
    }

    /**
     * Only the values are used: each must hold a Long under "id" and "termwordId", a String under
     * "termwordComp" and a TermWordLogTypeEnum under "type", otherwise the casts throw
     * ClassCastException; each value becomes one saved log row.
     */
    public static void addTermWordUpdateLog(Map<String, Map<String, Object>> logMap) {
        for(Map<String, Object> log : logMap.values()){
            Long id = (Long) log.get("id");
            Long termwordId = (Long) log.get(TERMWORD_ID);
            String termwordComp = (String) log.get(TERMWORD_COMP_KEY);
            TermWordLogTypeEnum type = (TermWordLogTypeEnum) log.get(TYPE);
            saveTermWordLog(id, termwordId, termwordComp, type);
        }
    }

    /**
     * Any exception, including from the saves, is caught and only logged, so callers are not told
     * that logging failed; a null or empty list does nothing.
     */
    public static void saveTermWordLogForReplaceOrRevert(List<TermWordCompEntity> compEntities,
                                                  TermWordLogTypeEnum type) {
        try{
            if(compEntities == null || compEntities.size() == 0){
                return;
            }
            Map<String, Map<String, Map<String, Object>>> logInfoMap = new HashMap<>(16);
            // Entities with the same app id, language id and word comp share a key, so only the
            // last of them keeps a log entry; for example language "123" and comp "Save" under one
            // app give key "123/Save".
            compEntities.forEach(res -> {
                Long termwordId = res.getWordid();
                String appId = res.getAppid();
                String wordComp = res.getWordcomp();
                String lanid = res.getLanid();
                Map<String, Object> log = new HashMap<>();
                log.put("id", ID.genLongId());
                log.put(TERMWORD_ID, termwordId);
                log.put(TERMWORD_COMP_KEY, wordComp);
                log.put(TYPE, type);
                Map<String, Map<String, Object>> wordCompMap =  logInfoMap.get(appId);
                if(wordCompMap == null) {
                    wordCompMap = new HashMap<>();
                }
                wordCompMap.put(lanid + "/" + wordComp, log);
                logInfoMap.put(appId, wordCompMap);
            });
            // All logs are saved before any apply log; the apply logs reuse the ids already held
            // in logInfoMap.
            logInfoMap.forEach((key, val) -> LogUtil.addTermWordUpdateLog(val));

            Map<TermWordCompEntity, Long> applyLogMap = new HashMap<>();
            for(TermWordCompEntity compEntity : compEntities){
                addApplyLog(applyLogMap, compEntity, logInfoMap);
            }
            if(applyLogMap.size() != 0) {
                saveTermWordApplyLog(applyLogMap);
            }
        } catch (Exception e){
            logger.error("save term log error, e:", e);
        }
    }

    /**
     * Rebuilds the key from the stored comp record's app and lanid, not the entity's own fields,
     * so an entity whose stored app or language differs gets no apply log; on a match it
     * overwrites the entity's appid with the stored one and maps the entity to the log id. Stored
     * lanid 123 and comp "Save" give "123/Save", matching a log made from lanid "123".
     */
    private static void addApplyLog(Map<TermWordCompEntity, Long> applyLogMap,
                             TermWordCompEntity compEntity, Map<String, Map<String, Map<String, Object>>> logInfoMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(compEntity.getId(), CTS_TERMWORD_COMP, "id,lanid,appid");
        if(dynamicObject != null){
            DynamicObject app = dynamicObject.getDynamicObject(APP_ID);
            if (app != null){
                String appid = app.getPkValue().toString();
                Map<String, Map<String, Object>> appLogMap = logInfoMap.get(appid);
                if(appLogMap != null){
                    Long lanid = dynamicObject.getLong(LAN_ID);
                    String key = lanid + "/" + compEntity.getWordcomp();
                    Map<String, Object> logMap = appLogMap.get(key);
                    if(logMap != null){
                        compEntity.setAppid(appid);
                        applyLogMap.put(compEntity, (Long) logMap.get("id"));
                    }
                }
            }
        }
    }
}
