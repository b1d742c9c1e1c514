/*
 * Stand-in for the Kingdee Cosmic platform: the per-language texts of design metadata. The factory texts are the
 * FDATA ({itemId: text}) of the store's _L table (T_META_FORMDESIGN_L, T_META_ENTITYDESIGN_L, T_META_APPDESIGN_L)
 * for a master id and language; applied texts are kept in T_META_APPLIEDRES, a null text restoring the factory one.
 */
package kd.bos.servicehelper.mulilang;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;

public class LocaleMetadataServiceHelper {

    /**
     * The keys whose factory text in that language contains the term, with their texts.
     */
    public static Map<String, String> queryMatchLocaleMetaRes(IDataEntityType type, String masterId, String term, Lang lang) {
        Map<String, String> matched = new LinkedHashMap<>();
        factoryTexts(type, masterId, lang.name()).forEach((key, text) -> {
            if (text != null && text.contains(term)) {
                matched.put(key, text);
            }
        });
        return matched;
    }

    /**
     * Applies the texts of those keys in that language; a null text restores the factory text.
     */
    public static void applyTermRes(IDataEntityType type, String masterId, String lanNumber, Map<String, String> keyTexts) {
        boolean exists = DB.query(DBRoute.meta, "SELECT 1 FROM " + type.getAlias() + " WHERE FID = ?",
                new Object[]{masterId}, rs -> rs.next());
        if (!exists) {
            throw new KDException(new ErrorCode("META_NOT_FOUND", "No design metadata " + masterId + " in " + type.getAlias()));
        }
        keyTexts.forEach((key, text) -> {
            Object[] id = {type.getAlias(), masterId, lanNumber, key};
            DB.update(DBRoute.meta, "DELETE FROM T_META_APPLIEDRES WHERE FTABLE = ? AND FID = ? AND FLOCALEID = ? AND FKEY = ?", id);
            if (text != null) {
                DB.update(DBRoute.meta, "INSERT INTO T_META_APPLIEDRES (FTABLE, FID, FLOCALEID, FKEY, FTEXT) VALUES (?, ?, ?, ?, ?)",
                        new Object[]{type.getAlias(), masterId, lanNumber, key, text});
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> factoryTexts(IDataEntityType type, String masterId, String lanNumber) {
        String data = DB.query(DBRoute.meta, "SELECT FDATA FROM " + type.getAlias() + "_L WHERE FID = ? AND FLOCALEID = ?",
                new Object[]{masterId, lanNumber}, rs -> rs.next() ? rs.getString(1) : null);
        return data == null ? new LinkedHashMap<>() : SerializationUtils.fromJsonString(data, LinkedHashMap.class);
    }
}
