/*
 * Stand-in for the Kingdee Cosmic platform: the platform's import page, opened by operation importdata: the user imports
 * rows, which the entity's "importPlugin" (else the standard BatchImportPlugin) saves.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class ImportView extends FormView {

    public static final String FORM_ID = "bos_importentity";
    public static final String ENTITY = "entity";

    private final ImportLogger logger = new ImportLogger();
    private ApiResult result;

    public ImportView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /**
     * The user imports these rows (row numbers start at 1).
     */
    public ApiResult importRows(List<Map<String, Object>> rows) {
        String entity = getFormShowParameter().getCustomParam(ENTITY);
        Object pluginClass = EntityMetadataCache.getDataEntityType(entity).getMeta().get("importPlugin");
        BatchImportPlugin plugin;
        try {
            plugin = pluginClass == null ? new BatchImportPlugin()
                    : (BatchImportPlugin) Class.forName(pluginClass.toString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugin.entityNumber = entity;
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            data.add(new ImportBillData(JSON.parseObject(JSON.toJSONString(rows.get(i))), i + 1));
        }
        result = plugin.save(data, logger);
        return result;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    public ApiResult getResult() {
        return result;
    }
}
