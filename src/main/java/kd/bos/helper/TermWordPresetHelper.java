/*
 * Writes the preset industry terms of one preset record into the term-word table, for the preset's
 * language and for each of its clouds. For every preset detail row and every cloud, existing terms
 * with the same cloud and original word are either overwritten in place (when no app is bound) or
 * disabled (when an app is bound). A new system term is created when none could be overwritten.
 * All touched and new rows are saved in one batch. After that save, the comparison records linked
 * to the disabled terms are disabled as well.
 */
package kd.bos.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TermWordPresetHelper {
    private static final String TERMPRESETID = "termpresetid";
    private static final String TERMWORD = "termword";
    private static final String LANID = "lanid";
    private static final String CLOUDID = "cloudid";
    private static final String CLOUDS = "clouds";
    private static final String CTS_TERM_PRESET_DETAIL = "cts_term_preset_detail";
    private static final String DELIMITER = "__";
    private static final String OLDNAME = "oldname";
    private static final String ENABLE = "enable";
    private static final String ISSYSTEM = "issystem";
    private static final String STATUS = "status";
    private static final String TERMWORDCUST = "termwordcust";
    private static final String NEWNAME = "newname";
    private static final String PRESETDETAILID = "presetdetailid";

    /**
     * 预置行业术语数据
     */
    public static void updateIndustryTerm(DynamicObject preset) {
        Long langId = preset.getLong(LANID + ".id");
        DynamicObjectCollection clouds = preset.getDynamicObjectCollection(CLOUDS);
        // The value at property index 2 of each clouds entry row is used as a cloud id, both in
        // the term filter and as the first half of the lookup key below.
        List<String> cloudIds = clouds.stream().map(e -> e.getString(2)).collect(Collectors.toList());
        // Detail rows of this preset, keyed by their primary key; that key is stored as
        // presetdetailid on every term written for the row.
        Map<Object, DynamicObject> detail = BusinessDataServiceHelper.loadFromCache(CTS_TERM_PRESET_DETAIL, new QFilter(TERMPRESETID, "=", preset.getPkValue()).toArray());
        QFilter qFilter = new QFilter(LANID, "=", langId).and(CLOUDID, "in", cloudIds);
        Map<String, List<DynamicObject>> cloudWord2Terms = BusinessDataServiceHelper.loadFromCache("cts_termword", qFilter.toArray()).values()
                .stream().collect(Collectors.groupingBy(v -> v.getDynamicObject(CLOUDID).getPkValue().toString()
                        + DELIMITER + v.getString(TERMWORD)));
        // 术语库更新的数据行，包括数据更新、数据新增
        List<DynamicObject> list = new ArrayList<>(10);
        // 更新掉所有重复的企业术语的prompt
        List<Object> dupTermIdList = new ArrayList<>(10);
        // Each detail row is crossed with each cloud, so 3 details and 2 clouds give 6 lookups,
        // and up to 6 new terms.
        detail.forEach((k, v) -> {
            for (String cloudId : cloudIds) {
                DynamicObject dynamicObject = null;
                String key = cloudId + DELIMITER + v.getString(OLDNAME);
                List<DynamicObject> duplicateTerms = cloudWord2Terms.get(key);
                // 是否需要新增原始字段
                boolean needNewTerm = true;
                if (null != duplicateTerms) {
                    for (DynamicObject term : duplicateTerms) {
                        // Every matching term is added to the save list, whether it was
                        // overwritten or disabled.
                        dynamicObject = term;
                        // 如果没有绑定任何项目直接更新
                        if (StringUtils.isEmpty(term.getString("appid"))) {
                            // 这里表示不需要新增术语
                            needNewTerm = false;
                            // 能直接更新避免进行二次更新
                            dynamicObject.set(TERMWORDCUST, v.getString(NEWNAME));
                            // Marks the overwritten term as system-preset and links it to this
                            // detail row, so it is updated in place instead of being duplicated.
                            dynamicObject.set(ISSYSTEM, '1');
                            dynamicObject.set(PRESETDETAILID, k);
                        } else {
                            // 如果绑定的有项目，那么需要将术语和关联的prompt都置为停用
                            dynamicObject.set(ENABLE, '0');
                            dynamicObject.set("disabler", RequestContext.get().getCurrUserId());
                            dynamicObject.set("disabletime", TimeServiceHelper.now());
                            // Ids of disabled terms are collected so their comparison records can
                            // be disabled after the main save.
                            dupTermIdList.add(dynamicObject.getPkValue());
                        }
                        // 添加术语替换的数组
                        list.add(dynamicObject);
                    }
                }
                // 没有可直接更新的术语时，新增一条预置术语
                if (null == duplicateTerms || needNewTerm) {
                    // Reached when nothing matched or every match was bound to an app. Example:
                    // two matches, one unbound, gives no new term; two bound matches give both
                    // disabled plus one new term.
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("cts_termword");
                    dynamicObject.set(TERMWORD, v.getString(OLDNAME));
                    dynamicObject.set(TERMWORDCUST, v.getString(NEWNAME));
                    // 插入有参数默认启用
                    dynamicObject.set(ENABLE, '1');
                    dynamicObject.set(ISSYSTEM, '1');
                    dynamicObject.set(STATUS, "C");
                    dynamicObject.set(LANID, langId);
                    // The new term is stored under the cloud of the current loop pass, together
                    // with the preset's language.
                    dynamicObject.set(CLOUDID, cloudId);
                    dynamicObject.set(PRESETDETAILID, k);

                    list.add(dynamicObject);
                }
            }
        });

        // 保存术语数据
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        // 停用重复术语关联的prompt
        if (!dupTermIdList.isEmpty()) {
            // Comparison records point to their term through wordid, so this finds the records of
            // every disabled term.
            QFilter filter = new QFilter("wordid", "in", dupTermIdList);
            Map<Object, DynamicObject> promptMap = BusinessDataServiceHelper.loadFromCache("cts_termwordcomp", filter.toArray());
            promptMap.values().forEach(e -> e.set(ENABLE, '0'));
            // Uses update rather than save, because these records already exist.
            SaveServiceHelper.update(promptMap.values().toArray(new DynamicObject[0]));
        }
    }
}
