/*
 * Prepares imported term rows before the standard batch save, and adjusts the saved records
 * afterwards. Language, cloud and app lookups are loaded once per batch, keyed by name. Each row's
 * cloud, app and language fields are then rewritten to be imported by number, preferring a number
 * already in the row. Rows whose new name equals the term, or whose cloud, app or language cannot
 * be resolved, are logged as failed and removed so BatchImportPlugin.save does not receive them.
 * After the save, records reported as successful get their word status reset to the default code.
 */
package kd.bos.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.enums.TermStatusEnum;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IntlTermWordStandardImportPlugin extends BatchImportPlugin {
    private static final String APP_TYPE = "0";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String IMPORT_PROP = "importprop";
    private static final String LAN_ID = "lanid";
    private static final String APP_ID = "appid";
    private static final String CLOUD_ID = "cloudid";
    private static final String BIZ_CLOUD = "bizcloud";

    private static final String TERMWORD = "termword";
    private static final String BOS_INTLTERM_FORMPLUGIN = "bos-intlterm-formplugin";

    private static final String TERMWORDCUST = "termwordcust";
    private static final String WORDSTATUS = "wordstatus";
    private static final String ID = "id";


    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("radiofield1");
        lockKeys.add("radiofield2");
        return lockKeys;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Lookups are built before the loop: clouds only for names present in the rows, and apps
        // only for the cloud numbers those names resolved to.
        Map<String, String> lanName2Lan = this.getLan();
        Map<String, String> name2cloudNumber = this.getCloud(rowdatas);
        Set<String> cloudNumberSet = new HashSet<>(name2cloudNumber.values());
        Map<String, Map<String,String>> cloudName2AppName2AppNumber = this.getApp(cloudNumberSet);


        for (Iterator<ImportBillData> iterator = rowdatas.iterator(); iterator.hasNext(); ) {
            ImportBillData rowData = iterator.next();
            JSONObject rowJson = rowData.getData();
            // Rows with no data are neither checked nor removed, and pass on to the save as they
            // are.
            if (rowJson != null){
                String termWordCust = rowJson.getString(TERMWORDCUST);
                String termWord = rowJson.getString(TERMWORD);
                // 当原名称与新名称相同时，不允许保存
                if (this.isOldNameEqualsNewName(termWord, termWordCust)) {
                    logger.log(rowData.getStartIndex(), ResManager.loadKDString("新名称与原名称不能相同，请修改。", "IntlTermWordStandardImportPlugin_0", BOS_INTLTERM_FORMPLUGIN, new Object[0])).fail();
                    iterator.remove();
                    continue;
                }
                // 处理云
                JSONObject cloudId = rowJson.getJSONObject(CLOUD_ID);
                String cloudName = Optional.ofNullable(cloudId).map(v -> v.getString(NAME)).orElse(null);
                // An absent cloud object is replaced by an empty one, so only the name lookup can
                // supply the number.
                String cloudNumber = this.ifAbsentByNameComputed(Optional.ofNullable(cloudId).orElseGet(JSONObject::new), name2cloudNumber.get(cloudName));

                if (cloudNumber != null){
                    this.handleCloudIdField(cloudId, cloudNumber);
                    // 处理应用
                    JSONObject appId = rowJson.getJSONObject(APP_ID);
                    if (appId != null) {
                        // The app is resolved by name inside the map entry for the row's cloud
                        // name. A cloud given only by number has a null name, so its app resolves
                        // only from a number in the row. Example: cloud C1 with app A1 uses the
                        // entry C1 to A1 to its number.
                        String appNumber = this.ifAbsentByNameComputed(appId,
                                Optional.of(cloudName2AppName2AppNumber)
                                        .map(item -> item.get(cloudName))
                                        .map(appName2AppNumber -> appName2AppNumber.get(appId.getString(NAME)))
                                        .orElse(null));
                        if (appNumber == null) {
                            logger.log(rowData.getStartIndex(), ResManager.loadKDString("未在“所属云”中找到“所属应用”。", "IntlTermWordStandardImportPlugin_2", BOS_INTLTERM_FORMPLUGIN, new Object[0])).fail();
                            iterator.remove();
                            continue;
                        }
                        this.handleAppIdField(appId, appNumber);
                    }

                    // 处理语言
                    JSONObject lanId = rowJson.getJSONObject(LAN_ID);

                    String lanName = Optional.ofNullable(lanId).map(lanIdItem -> lanIdItem.getString(NAME)).orElse(null);
                    // Languages resolve the same way, against the enabled languages by name; the
                    // row is logged and removed when no number results.
                    String lanNumber = this.ifAbsentByNameComputed(Optional.ofNullable(lanId).orElseGet(JSONObject::new),
                            Optional.ofNullable(lanName2Lan).map(item -> item.get(lanName)).orElse(null));

                    if (lanNumber != null){
                        this.handleLanIdField(lanId, lanNumber);
                    }else { //语言不存在
                        logger.log(rowData.getStartIndex(), ResManager.loadKDString("语言种类不存在。", "IntlTermWordStandardImportPlugin_3", BOS_INTLTERM_FORMPLUGIN, new Object[0])).fail();
                        iterator.remove();
                    }
                }else { //所属云不存在
                    logger.log(rowData.getStartIndex(), ResManager.loadKDString("所属云不存在。", "IntlTermWordStandardImportPlugin_1", BOS_INTLTERM_FORMPLUGIN, new Object[0])).fail();
                    iterator.remove();
                }
            }
        }
        // Only the surviving rows reach the standard save, and its result drives the status
        // update.
        ApiResult apiResult = super.save(rowdatas, logger);
        this.updateStatus(apiResult);

        return apiResult;
    }

    /**
     * A non-empty number in the row wins over the name lookup. Example: number N1 with name X
     * returns N1; name X alone returns the number mapped to X, or null when X is unknown.
     */
    private String ifAbsentByNameComputed(JSONObject jsonObject, String numberByName) {
        String number = jsonObject.getString(NUMBER);
        if (StringUtils.isEmpty(number)) {
            return numberByName;
        }
        return number;
    }

    private void updateStatus(ApiResult apiResult){
        if (apiResult != null && null != apiResult.getData()) {
            List<Map<String, Object>> resultDataList = (List)apiResult.getData();
            // Keeps only result entries whose success value is Boolean true, and collects their
            // distinct ids; the other entries are ignored.
            QFilter qFilter = new QFilter(ID, "in", resultDataList.stream().filter(map -> map.get("success") instanceof Boolean && (Boolean)map.get("success")).map(map -> map.get(ID)).distinct().toArray());
            // Loads those cts_termword records with only termwordcust and wordstatus, sets
            // wordstatus to the default code as a string, and writes them back with update.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cts_termword", TERMWORDCUST + "," + WORDSTATUS, qFilter.toArray());
            Arrays.stream(dynamicObjects).forEach(v -> v.set(WORDSTATUS, String.valueOf(TermStatusEnum.DEFAULT.getCode())));
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    /**
     * Marks the reference to be matched by number and stores the resolved number; the app and
     * language handlers write the same two keys.
     */
    private void handleCloudIdField(JSONObject cloudId, String number) {
        // 设置云为以编号的方式导入
        cloudId.put(IMPORT_PROP, NUMBER);
        cloudId.put(NUMBER, number);
    }

    private void handleAppIdField(JSONObject appId, String number) {
        // 设置为以编号的方式导入
        appId.put(IMPORT_PROP, NUMBER);
        appId.put(NUMBER, number);
    }

    private void handleLanIdField(JSONObject lanId, String number) {
        // 设置为以编号的方式导入
        lanId.put(IMPORT_PROP, NUMBER);
        lanId.put(NUMBER, number);
    }
    //原名称与新名称相同,返回true
    private boolean isOldNameEqualsNewName(String oldName,String newName) {
        return StringUtils.equals(oldName, newName);
    }

    /**
     * Groups apps of type APP_TYPE under their cloud's name and maps each app name to its number.
     * When two apps in one cloud share a name, the later one overwrites the earlier.
     */
    private Map<String, Map<String,String>> getApp(Set<String> cloudNumberSet){
        QFilter cloudNumberFilter = new QFilter(BIZ_CLOUD + ".number", "in", cloudNumberSet.toArray());
        cloudNumberFilter.and("type", "=", APP_TYPE);
        Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                NUMBER + "," + NAME + "," + "type" + "," + BIZ_CLOUD + ".name",
                cloudNumberFilter.toArray());
        Map<String, List<DynamicObject>> cloudName2App = appMap.values()
                .stream().collect(Collectors.groupingBy(app -> app.getString(BIZ_CLOUD + "." + NAME)));
        Map<String, Map<String, String>> result = new HashMap<>();
        cloudName2App.forEach((cloudName, appList) -> {
            Map<String, String> appName2AppNumber = new HashMap<>();
            appList.forEach(item -> {
                String number = item.getString(NUMBER);
                String name = item.getString(NAME);
                appName2AppNumber.put(name, number);
            });
            result.put(cloudName, appName2AppNumber);
        });
        return result;
    }

    /**
     * Maps cloud names to numbers only for names that appear in the rows. The name list is made
     * distinct and may include null for rows without a cloud; a repeated cloud name keeps the last
     * number read.
     */
    private Map<String, String> getCloud(List<ImportBillData> rowdatas) {
        QFilter cloudNameFilter = new QFilter(NAME, "in", rowdatas.stream()
                .map(row -> row.getData().getJSONObject(CLOUD_ID) != null ? row.getData().getJSONObject(CLOUD_ID).getString(NAME) : null)
                .distinct().toArray());
        Map<Object, DynamicObject> cloudMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
                NUMBER + "," + NAME,
                cloudNameFilter.toArray());
        Map<String, String> name2CloudNumber = new HashMap<>();
        cloudMap.values().forEach(item -> {
            String number = item.getString(NUMBER);
            String name = item.getString(NAME);
            name2CloudNumber.put(name, number);
        });
        return name2CloudNumber;
    }

    private Map<String, String> getLan(){
        // Reads enabled languages from t_int_language on the basedata route with plain SQL and
        // maps each name to its number; duplicate names keep the last row read.
        String sql = "select fname,fnumber from t_int_language where fenable = '1'";
        return DB.query(DBRoute.basedata, sql, null, rs -> {
            Map<String, String> name2Number = new HashMap<>(16);
            while (rs.next()) {
                String name = rs.getString("fname");
                String number = rs.getString("fnumber");
                name2Number.put(name, number);
            }
            return name2Number;
        });
    }
}
