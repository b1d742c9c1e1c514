/*
 * Stand-in for the Kingdee Cosmic platform: the multi-language details of a form's design items, reached by
 * reflection: {"form": [{id, itemtype, propname: "Name", value: {lang: text}}]}, the items of the form's FDATA
 * ([{id, type, name}]) with their texts from each T_META_FORMDESIGN_L row.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MultiLangMetadataLoad {

    @SuppressWarnings("unchecked")
    private Map<String, Object> getDetailData(String number) {
        Map<String, Object> result = new HashMap<>();
        String data = DB.query(DBRoute.meta, "SELECT FDATA FROM T_META_FORMDESIGN WHERE FNUMBER = ?", new Object[]{number},
                rs -> rs.next() ? rs.getString(1) : null);
        if (data == null) {
            return result;
        }
        Map<String, Map<String, Object>> texts = DB.query(DBRoute.meta, "SELECT FLOCALEID, FDATA FROM T_META_FORMDESIGN_L WHERE FNUMBER = ?",
                new Object[]{number}, rs -> {
                    Map<String, Map<String, Object>> byLang = new LinkedHashMap<>();
                    while (rs.next()) {
                        byLang.put(rs.getString(1), SerializationUtils.fromJsonString(rs.getString(2), LinkedHashMap.class));
                    }
                    return byLang;
                });
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class)) {
            Map<String, Object> value = new LinkedHashMap<>();
            texts.forEach((lang, byId) -> {
                if (byId.get(item.get("id")) != null) {
                    value.put(lang, byId.get(item.get("id")));
                }
            });
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("id", item.get("id"));
            detail.put("itemtype", item.get("type"));
            detail.put("propname", "Name");
            detail.put("value", value);
            items.add(detail);
        }
        result.put("form", items);
        return result;
    }
}
