/*
 * Static helpers for language lookups, enum filter columns, resource file names and mapping apps
 * to clouds. Each method stands alone and calls platform service helpers directly, sharing nothing
 * but constants. The two language lookups fall back to Chinese defaults when no row matches.
 */
package kd.bos.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.common.constant.MetaDataConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * @description 基础方法类
 */
public class BaseDataUtil {

    /**
     * Language number returned by getLangNumByLanId when no inte_language row matches the id.
     */
    private static final String DEFAULT_LAN_NUMBER = "zh_CN";

    /**
     * 字段
     */
    private static final String NUMBER = "number";
    private static final String ID = "id";


    /**
     * Maps each enabled language id to its display name; a null or empty list from the service
     * yields an empty map, and a repeated id keeps the last name.
     */
    public static Map<String, String> getEnabledLanguage() {
        Map<String, String> lanId2Name = new HashMap<>(10);
        List<EnabledLang> enabledLang = InteServiceHelper.getEnabledLang();
        if (null == enabledLang || enabledLang.isEmpty()) {
            return lanId2Name;
        }
        for (EnabledLang lang : enabledLang) {
            lanId2Name.put(lang.getId(), lang.getName());
        }
        return lanId2Name;
    }

    public static String getLanguage() {
        return Lang.get().getLocale().toString();
    }

    /**
     * Reads the cached inte_language data; lanId must be decimal text, since Long.parseLong throws
     * NumberFormatException on null or other text, and an unknown id falls back to "zh_CN".
     */
    public static String getLangNumByLanId(String lanId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("inte_language",NUMBER,
                new QFilter[]{new QFilter(ID,"=",Long.parseLong(lanId))});
        return null != dynamicObject ? dynamicObject.getString(NUMBER) : DEFAULT_LAN_NUMBER;
    }

    /**
     * 根据语种英文缩写获取语种id
     *
     * @param lanNum
     * @return java.lang.String
     */
    public static String getLangIdByLanNum(String lanNum) {
        // Unlike getLangNumByLanId this queries without the cache, and an unknown number gives
        // MetaDataConst.LAN_ZH_CN_FID instead of null.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("inte_language", "id",
                new QFilter[]{new QFilter("number", "=", lanNum)});
        return dynamicObject != null ? dynamicObject.getString("id") : MetaDataConst.LAN_ZH_CN_FID;
    }

    /**
     * 构造一个自定义公共过滤列对象
     *
     * @param fieldName  字段名
     * @param caption    字段标题
     * @param comboItems 枚举值
     * @param defaultValue  默认值
     * @param mustInput  是否必录
     * @param multi  是否多选
     * @return
     */
    public static CommonFilterColumn customCommonFilterColumn(String fieldName, String caption, List<ComboItem> comboItems, String defaultValue, boolean mustInput, boolean multi) {
        // Always builds an "enum" column, with the caption wrapped in a LocaleString.
        CommonFilterColumn column = new CommonFilterColumn(fieldName);
        column.setType("enum");
        column.setCaption(new LocaleString(caption));
        column.setComboItems(comboItems);
        column.setMustInput(mustInput);
        column.setDefaultValue(defaultValue);
        column.setMulti(multi);
        return column;
    }

    /**
     * 获取资源文件名
     *
     * @param number 资源id
     * @return
     */
    public static String getResourceFileName(String number) {
        // The language suffix is fixed, so number "abc" always gives "abc_zh_CN.properties"
        // whatever the current language.
        return new StringBuilder().append(number).append("_").append("zh_CN.properties").toString();
    }

    /**
     * 调用方法根据应用批量获取云id
     *
     * @param appIds
     * @return
     */
    public static Map<String, String> getCloudIdByAppIds(Set<String> appIds) {
        // Looks up each app separately; apps with no cloud record are left out of the result, and
        // a null set throws NullPointerException in the loop.
        Map<String, String> appId2CloudId = new HashMap<>();
        for (String appId : appIds) {
            DynamicObject cloudByAppID = BizCloudServiceHelp.getBizCloudByAppID(appId);
            if(null != cloudByAppID){
                String cloudId = cloudByAppID.getString(ID);
                appId2CloudId.put(appId,cloudId);
            }
        }
        return appId2CloudId;
    }
}
