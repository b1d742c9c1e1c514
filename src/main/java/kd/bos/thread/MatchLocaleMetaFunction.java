/*
 * Adapts the locale metadata match query to a BiFunction so it can run through a Worker; the map
 * must carry the keys "masterId", "term" and "lanNumber", and the last is converted to a Lang.
 */
package kd.bos.thread;

import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.mulilang.LocaleMetadataServiceHelper;

public class MatchLocaleMetaFunction implements BiFunction<IDataEntityType, Map<String, String>, Map<String, String>> {
    @Override
    public Map<String, String> apply(IDataEntityType iDataEntityType, Map<String, String> map) {
        return LocaleMetadataServiceHelper.queryMatchLocaleMetaRes(iDataEntityType, map.get("masterId"), map.get("term"),
                Lang.from(map.get("lanNumber")));
    }
}
