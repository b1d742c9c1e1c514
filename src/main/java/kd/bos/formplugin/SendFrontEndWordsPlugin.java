/*
 * Returns the tenant's web-type front-end word translations as a map from language number to a map
 * of entry number to new name. getData builds this map once from cts_frontend_entry rows that have
 * a non-empty newname and type web. It caches the map's JSON under the tenant id plus "_i18n_web",
 * and later calls read that cache instead of loading again. A check, lock, recheck sequence means
 * concurrent callers on the same instance load the data only once. The cached JSON is parsed back
 * into a Map for the response payload on every call.
 */
package kd.bos.formplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.aggregator.ApiAggregatePostProcessor;
import kd.bos.portal.aggregator.ApiDefinition;
import kd.bos.portal.aggregator.GeneralResponse;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.utils.LocalMemroyCacheUtil;

public class SendFrontEndWordsPlugin implements ApiAggregatePostProcessor {
    public GeneralResponse<String> getData() {
        // 获取租户id
        RequestContext requestContext = RequestContext.get();
        // The account id is part of the cache key, so each tenant gets its own cached JSON.
        String accountId = requestContext.getAccountId();
        // 本地缓存读取数据
        Object cacheData = LocalMemroyCacheUtil.get(accountId + "_i18n_web");
        String wordsJson = null;
        // Only a cache miss takes the lock; a hit goes straight to the cast below, which relies on
        // put having stored a String.
        if (cacheData == null) {
            // 锁同步，因为可能高并发
            synchronized (this) {
                // 再读一下，确保是否同时进入
                if (LocalMemroyCacheUtil.get(accountId + "_i18n_web") == null) {
                    // 创建过滤条件，type=web
                    QFilter[] qFilters = new QFilter[]{new QFilter("newname", "!=", ""), new QFilter("type", "=", "web")};
                    // 根据过滤条件从数据库获取数据
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cts_frontend_entry", "number, name, newname, langid", qFilters);
                    // 根据 langid 分组，整合成 Map<number, Map<number, newName>> 格式
                    Map<DynamicObject, List<DynamicObject>> map = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(e -> e.getDynamicObject("langid")));
                    // Every row needs a langid, because groupingBy rejects a null key. For
                    // example, rows (a, X) and (b, Y) whose language number is L1 give {L1:{a:X,
                    // b:Y}}.
                    Map<String, Map<String, String>> outerMap = new HashMap<String, Map<String, String>>();
                    map.forEach((k, v) -> {
                        HashMap<String, String> coreMap = new HashMap<>();
                        // If one language has two rows with the same number, HashMap.put keeps the
                        // newname of the row seen last.
                        v.forEach(e -> coreMap.put(e.getString("number"), e.getString("newname")));
                        // The outer key is the language object's own number, so two language
                        // objects that share a number overwrite each other.
                        outerMap.put(k.getString("number"), coreMap);
                    });
                    // 将结果转成字符串
                    wordsJson = SerializationUtils.toJsonString(outerMap);
                    // 放入缓存
                    LocalMemroyCacheUtil.put(accountId + "_i18n_web", wordsJson);
                } else {
                    // 取缓存
                    wordsJson = (String) LocalMemroyCacheUtil.get(accountId + "_i18n_web");
                }
            }
        } else {
            // 取缓存
            wordsJson = (String) cacheData;
        }
        // 拼接返回参数
        GeneralResponse<String> result = new GeneralResponse();
        result.setCode("200");
        result.setKey("extendedLangInfo");
        ((GeneralResponse) result).setPlayload(SerializationUtils.fromJsonString(wordsJson, Map.class));
        return result;
    }

    public void beforInvoke(ApiDefinition apiDefinition) {
    }

    public void afaterCompletion(ApiDefinition apiDefinition) {
    }
}
