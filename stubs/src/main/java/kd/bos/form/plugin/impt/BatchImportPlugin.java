/*
 * Stand-in for the Kingdee Cosmic platform: the standard import of an entity's rows. save() saves each row into the
 * entity; a reference given as {"importprop": "number", "number": ...} (or by name) is found by that property,
 * and a row whose reference is not found fails. Its data is [{id, success}].
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {

    String entityNumber;

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData rowData : rowdatas) {
            DynamicObject row = new DynamicObject(type);
            boolean success = true;
            for (Map.Entry<String, Object> entry : rowData.getData().entrySet()) {
                DynamicProperty p = type.getProperty(entry.getKey());
                if (p == null || p.getKind() == DynamicProperty.Kind.PK) {
                    continue;
                }
                Object value = entry.getValue();
                if (p.getKind() == DynamicProperty.Kind.REF && value instanceof Map) {
                    value = findPk(p.getRefEntity(), new JSONObject((Map<String, Object>) value));
                    if (value == null) {
                        logger.log(rowData.getStartIndex(), "“" + entry.getKey() + "”不存在。").fail();
                        success = false;
                        break;
                    }
                }
                row.set(entry.getKey(), value);
            }
            Map<String, Object> result = new HashMap<>();
            if (success) {
                SaveServiceHelper.save(new DynamicObject[]{row});
                result.put("id", row.getPkValue());
            }
            result.put("success", success);
            results.add(result);
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setData(results);
        return apiResult;
    }

    private static Object findPk(String entity, JSONObject ref) {
        String property = ref.getString("importprop");
        if (property == null) {
            property = ref.containsKey("number") ? "number" : "name";
        }
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter(property, "=", ref.get(property))});
        return found == null ? null : found.get("id");
    }
}
