/*
 * Finds form or entity design records whose stored data text contains any of a set of term words,
 * and widens that match with descendant records. getAllFormMeta and getAllEntityMeta read the base
 * and localized design tables for the given numbers and return a map of id to number for rows that
 * match. getFormParentIdMap and getEntityParentIdMap build a map from parent id to child ids, in
 * which each set is widened to hold deeper descendants as well. getMetaIdsByNumbersAndWords
 * combines both results. Every call builds its own maps, so calls share no state.
 */
package kd.bos.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class MetadataReaderHelper {

    /**
     * Collects the ids in result whose number is in numbers, then adds the child set that
     * parentIdMap holds for each of those ids. A map from getParentIdMap already holds all
     * descendants, so the output does too. Example: result {A→f1, B→f2}, numbers [f1], parentIdMap
     * {A→{C,D}} gives {A,C,D}.
     */
    public static Set<String> getMetaIdsByNumbersAndWords(Map<String, String> result, Map<String, Set<String>> parentIdMap, List<String> numbers) {
        Set<String> set = new HashSet<>();
        result.forEach((k, v) -> {
            if (numbers.contains(v)) {
                set.add(k);
            }
        });
        Set<String> child = new HashSet<>();
        parentIdMap.forEach((k, v) -> {
            if (set.contains(k)) {
                child.addAll(v);
            }
        });
        set.addAll(child);
        return set;
    }


    /**
     * The %s is replaced in getAllMeta by one ? placeholder per number; the localized table also
     * filters by locale.
     */
    public static Map<String, String> getAllFormMeta(String lanNum, Set<String> termWords, List<String> numbers) {
        String sql1 = "select FID,FNUMBER,FDATA,FPARENTID from T_META_FORMDESIGN where FNUMBER in (%s)";
        String sql2 = "select FID,FNUMBER,FDATA from T_META_FORMDESIGN_L where FNUMBER in (%s) and FLOCALEID = ?";
        return getAllMeta(lanNum, sql1, sql2, termWords, numbers);
    }

    public static Map<String, String> getAllEntityMeta(String lanNum, Set<String> termWords, List<String> numbers) {
        String sql1 = "select FID,FNUMBER,FDATA,FPARENTID from T_META_ENTITYDESIGN where FNUMBER in (%s)";
        String sql2 = "select FID,FNUMBER,FDATA from T_META_ENTITYDESIGN_L where FNUMBER in (%s) and FLOCALEID = ?";
        return getAllMeta(lanNum, sql1, sql2, termWords, numbers);
    }

    /**
     * Returns every descendant of the ids in set and also adds the deeper levels into the visited
     * child sets in place. Called with null, it does this for every entry and its return value is
     * empty, so only the in-place change matters. Example: {P→{C}, C→{G}} leaves P's set as {C,G}.
     */
    private static Set<String> getChildren(Map<String, Set<String>> parentIdMap, Set<String> set) {
        Set<String> hashSet = new HashSet<>();
        if (set == null) {
            parentIdMap.forEach((parentId, children) -> {
                children.addAll(getChildren(parentIdMap, children));
            });
        } else {
            set.forEach(v -> {
                Set<String> children = parentIdMap.get(v);
                if (children != null) {
                    children.addAll(getChildren(parentIdMap, children));
                    hashSet.addAll(children);
                }
            });
        }
        return hashSet;
    }

    private static Map<String, String> getAllMeta(String lanNum, String sql1, String sql2, Set<String> termWords, List<String> numbers) {
        // Three numbers give "?,?,?", which fills the IN list of both statements.
        String placeholders = String.join(",", Collections.nCopies(numbers.size(), "?"));
        sql1 = String.format(sql1, placeholders);
        sql2 = String.format(sql2, placeholders);
        Map<String, String> result = new HashMap<>();
        ResultSetHandler<String> handler = rs -> {
            while (rs.next()) {
                String fid = rs.getString(1);
                String fnumber = rs.getString(2);
                String fdata = rs.getString(3);
                // For any language other than zh_CN, both the data and each term are uppercased
                // with Locale.ROOT, so matching ignores case; zh_CN text is compared as stored.
                if (fdata != null && !("zh_CN".equals(lanNum))) {
                    fdata = fdata.toUpperCase(Locale.ROOT);
                }
                for (String term : termWords) {
                    if (!"zh_CN".equals(lanNum)) {
                        // Reassigning term changes only the loop's local copy; termWords itself is
                        // not modified.
                        term = term.toUpperCase(Locale.ROOT);
                    }
                    if (fdata != null && fdata.contains(term)) {
                        // Matching several terms re-puts the same id and number, which has no
                        // further effect.
                        result.put(fid, fnumber);
                    }
                }
            }
            return null;
        };
        // The same handler runs for both queries, so rows from the base and localized tables add
        // to one result map.
        DB.query(DBRoute.meta, sql1, numbers.toArray(), handler);
        List<String> params = new ArrayList<>(numbers);
        // lanNum goes last because FLOCALEID = ? follows the IN placeholders.
        params.add(lanNum);
        DB.query(DBRoute.meta, sql2, params.toArray(), handler);
        return result;
    }

    public static Map<String, Set<String>> getFormParentIdMap() {
        String sql = "select FID,FPARENTID from T_META_FORMDESIGN ";
        return getParentIdMap(sql);
    }

    public static Map<String, Set<String>> getEntityParentIdMap() {
        String sql = "select FID,FPARENTID from T_META_ENTITYDESIGN";
        return getParentIdMap(sql);
    }

    /**
     * Rows with a blank parent are skipped, so root records appear only as keys of the map.
     */
    private static Map<String, Set<String>> getParentIdMap(String sql) {
        Map<String, Set<String>> parentIdMap = new HashMap<>();
        ResultSetHandler<String> handler = rs -> {
            while (rs.next()) {
                String fid = rs.getString(1);
                String parentId = rs.getString(2);
                if (StringUtils.isNotBlank(parentId)) {
                    Set<String> set = parentIdMap.get(parentId);
                    if (set == null) {
                        set = new HashSet<>();
                    }
                    set.add(fid);
                    // The put is needed when a new set was just created; for an existing set it
                    // stores the same object again.
                    parentIdMap.put(parentId, set);
                }
            }
            return null;
        };
        DB.query(DBRoute.meta, sql, new Object[]{}, handler);
        if (!parentIdMap.isEmpty()) {
            // Called only for its side effect of expanding each child set to all descendants.
            getChildren(parentIdMap, null);
        }
        return parentIdMap;
    }
}
