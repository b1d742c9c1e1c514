/*
 * Extracts translatable form item names into cts_wordentry records. extractMetadata reads the
 * enabled item types and gets the form's detail data through getDetailData, which reaches
 * MultiLangMetadataLoad only by reflection via callConstructor and callInstanceMethod. It then
 * upserts one word entry per matching item and disables the form's other enabled entries. The
 * reflection helpers log failures and return an empty map or null, so callers carry on.
 */
package kd.bos.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 元数据导入辅助类
 */
public class MetadataUtil {

    private static final Log LOG = LogFactory.getLog(MetadataUtil.class);

    private static final String NUMBER = "number";
    private static final String FORM = "form";
    private static final String ITEM_TYPE = "itemtype";
    /**
     * The same "Name" string is both the propname value items must match and the field the
     * extracted text is written to.
     */
    private static final String NAME = "Name";
    private static final String PROP_NAME = "propname";
    private static final String ID = "id";

    private static final String CTS_WORDENTRY = "cts_wordentry";
    private static final String BILL_NUMBER = "billnumber";
    private static final String VALUE = "value";
    private static final String FORM_ITEM_TYPE = "formitemtype";
    private static final String ENABLE = "enable";

    private static final String CTS_WORD_ITEMTYPE = "cts_word_itemtype";

    /**
     * 反射调用示例
     *
     * @param className      带包名的类名
     * @param methodName     方法名
     * @param obj            实例化对象
     * @param isDec          是否存在getDeclaredMethod为true,不存在为false
     * @param param          参数
     * @param parameterTypes 参数类型
     * @return
     */
    public static Object callInstanceMethod(String className, String methodName, Object obj, boolean isDec, Object[] param, Class<?>... parameterTypes) {

        // isDec true uses getDeclaredMethod, which finds any visibility but only methods declared
        // on that class; false uses getMethod, which finds public methods including inherited
        // ones. Any failure is logged and an empty HashMap is returned, not null, so a caller
        // casting to Map gets an empty result.
        try {
            Class clazz = Class.forName(className);
            Method method = null;
            if (isDec) {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
            } else {
                method = clazz.getMethod(methodName, parameterTypes);
            }
            ReflectionUtils.makeAccessible(method);
            return method.invoke(obj, param);
        } catch (Exception e) {
            LOG.error(e);
            return new HashMap<String, Object>();
        }

    }

    /**
     * 反射调用构造器示例
     *
     * @param className      带包名的类名
     * @param param          参数
     * @param parameterTypes 参数类型
     * @return
     */
    public static Object callConstructor(String className, Object[] param, Class<?>... parameterTypes) {
        // The constructor is found by exact parameter types; with no types and a null param array
        // the no-argument constructor is used. Failures are logged and give null.
        try {
            Class clazz = Class.forName(className);
            Constructor constructor = clazz.getDeclaredConstructor(parameterTypes);
            return constructor.newInstance(param);
        } catch (Exception e) {
            LOG.error(e);
            return null;
        }
    }

    /**
     * 反射调用MultiLangMetadataLoad的getDetailData方法
     *
     * @param num 需要导出的对象
     * @return 该对象的详情
     */
    public static Map<String, Object> getDetailData(String num) {
        // A failed construction gives an empty map, and a failed invocation also gives an empty
        // map through callInstanceMethod, so callers cannot tell failure from no data.
        Object obj = MetadataUtil.callConstructor("kd.bos.service.metadata" +
                ".MultiLangMetadataLoad", null);
        if (obj == null) {
            return new HashMap<>();
        }
        return (Map<String, Object>) MetadataUtil.callInstanceMethod("kd.bos.service.metadata" +
                ".MultiLangMetadataLoad", "getDetailData", obj, true, new Object[]{num},
                String.class);
    }

    /**
     * bos服务端通用元数据抽取
     *
     * @param formNumber 单据编码
     */
    public static void extractMetadata(String formNumber) {
        DynamicObject[] typeDyArray = BusinessDataServiceHelper.load(CTS_WORD_ITEMTYPE, "",
                new QFilter[]{new QFilter(ENABLE, "=", "1")});
        // Only item types marked enabled are extracted.
        Set<String> typeSet = Arrays.stream(typeDyArray).map(dy -> dy.getString(NUMBER)).collect(Collectors.toSet());

        String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        Map<String, Object> map = MetadataUtil.getDetailData(formNumber);
        // The item list lives under the "form" key; when it is absent nothing is written and no
        // entry is disabled.
        List<Map<String, Object>> item = (List<Map<String, Object>>) map.get(FORM);
        if(item != null){
            Set<String> validIdList = new HashSet<>();
            for (Map<String, Object> itemMap : item) {
                String itemType = (String) itemMap.get(ITEM_TYPE);
                if (typeSet.contains(itemType) && NAME.equals(itemMap.get(PROP_NAME))) {
                    DynamicObject dy = null;
                    // Entry ids combine the form's metadata id with the item id, so form id "F1"
                    // and item "btn1" give "F1.btn1"; the same text is used as the number.
                    String uniqueId = formId + "." + itemMap.get(ID);
                    if(QueryServiceHelper.exists(CTS_WORDENTRY, uniqueId)){ // 如果存在，直接更新name
                        dy = BusinessDataServiceHelper.loadSingle(uniqueId, CTS_WORDENTRY);
                    } else { // 如果不存在则新建
                        dy = new DynamicObject(EntityMetadataCache.getDataEntityType(CTS_WORDENTRY));
                        dy.set(ID, uniqueId);
                        dy.set(BILL_NUMBER, formNumber);
                        dy.set(NUMBER, uniqueId);
                        DynamicObject itemTypeDy = BusinessDataServiceHelper.loadSingleFromCache(CTS_WORD_ITEMTYPE, "",
                                new QFilter[]{new QFilter(NUMBER, "=", itemType)});
                        if(itemTypeDy != null) {
                            dy.set(FORM_ITEM_TYPE, itemTypeDy.getPkValue());
                        }
                    }
                    // Name and enable are set for new and existing entries alike, and each entry
                    // is saved with its own call.
                    dy.set(NAME, LocaleString.fromMap((Map<String, Object>) itemMap.get(VALUE)));
                    dy.set(ENABLE, "1");
                    SaveServiceHelper.save(new DynamicObject[]{dy});
                    validIdList.add(uniqueId);
                }
            }

            QFilter billFilter = new QFilter(BILL_NUMBER, "=", formNumber);// 对象等于该元数据单据
            QFilter enableFilter = new QFilter(ENABLE, "=", "1");
            QFilter idFilter = new QFilter(ID, "not in", validIdList);//此次抽取出来的词条，都不要设置为无效
            // Enabled entries of this form that were not written in this run are loaded and set to
            // "0", so items removed from the form stop being active.
            DynamicObject[] inValidDyArray = BusinessDataServiceHelper.load(
                    CTS_WORDENTRY, "id,enable", new QFilter[]{billFilter, enableFilter, idFilter});
            for(DynamicObject dy : inValidDyArray){
                dy.set(ENABLE, "0");
            }
            SaveServiceHelper.save(inValidDyArray);
        }
    }
}
