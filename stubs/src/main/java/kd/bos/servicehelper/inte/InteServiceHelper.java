/*
 * Stand-in for the Kingdee Cosmic platform: the enabled languages, read from T_INT_ENABLEDLANGUAGE.
 */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.inte.api.EnabledLang;

/**
 * Queries enabled languages ordered by FID; the multi-language variant returns the same list.
 */
public class InteServiceHelper {

    public static List<EnabledLang> getEnabledLang() {
        String sql = "SELECT e.FID, l.FNUMBER, e.FNAME FROM T_INT_ENABLEDLANGUAGE e INNER JOIN T_INT_LANGUAGE l ON l.FID = e.FID "
                + "WHERE e.FENABLEDLANG = '1' ORDER BY e.FID";
        return DB.query(DBRoute.base, sql, rs -> {
            List<EnabledLang> langs = new ArrayList<>();
            while (rs.next()) {
                langs.add(new EnabledLang(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
            return langs;
        });
    }

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return getEnabledLang();
    }
}
