/*
 * Stand-in for the Kingdee Cosmic platform: maps design metadata numbers and ids (T_META_FORMDESIGN,
 * T_META_ENTITYDESIGN).
 */
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        String table = category == MetaCategory.Entity ? "T_META_ENTITYDESIGN" : "T_META_FORMDESIGN";
        return DB.query(DBRoute.meta, "SELECT FID FROM " + table + " WHERE FNUMBER = ?", new Object[]{number},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static String getNumberById(String id) {
        String sql = "SELECT FNUMBER FROM T_META_FORMDESIGN WHERE FID = ? UNION ALL SELECT FNUMBER FROM T_META_ENTITYDESIGN WHERE FID = ?";
        return DB.query(DBRoute.meta, sql, new Object[]{id, id}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
