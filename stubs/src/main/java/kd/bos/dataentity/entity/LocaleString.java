/*
 * Stand-in for the Kingdee Cosmic platform: a text in several languages (language number -> text); the plain
 * value is the text of the context language, else zh_CN, else any.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, Object> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            map.forEach((lang, text) -> ls.put(lang, text == null ? null : text.toString()));
        }
        return ls;
    }

    public String getLocaleValue() {
        String value = get(Lang.get().name());
        if (value == null) {
            value = get(Lang.zh_CN.name());
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    private void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
