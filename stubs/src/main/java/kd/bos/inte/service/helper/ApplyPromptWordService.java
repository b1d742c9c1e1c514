/*
 * Stand-in for the Kingdee Cosmic platform: writes and deletes customised prompt texts in T_INT_PROMPTCUSTOM.
 * Params: "deleteParams" rows {project, resId, lang}, "insertParams" rows {id, resId, lang, text, project}.
 */
package kd.bos.inte.service.helper;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ApplyPromptWordService {

    public void replacePromptWord(Map<String, List<Object[]>> params) {
        revertPromptWord(params);
        for (Object[] row : params.get("insertParams")) {
            DB.update(DBRoute.base, "INSERT INTO T_INT_PROMPTCUSTOM (FID, FRESID, FLOCALEID, FTEXT, FPROJECTNUMBER) VALUES (?, ?, ?, ?, ?)", row);
        }
    }

    public void revertPromptWord(Map<String, List<Object[]>> params) {
        for (Object[] row : params.get("deleteParams")) {
            DB.update(DBRoute.base, "DELETE FROM T_INT_PROMPTCUSTOM WHERE FPROJECTNUMBER = ? AND FRESID = ? AND FLOCALEID = ?", row);
        }
    }
}
