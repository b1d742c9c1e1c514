/*
 * Stand-in for the Kingdee Cosmic platform: the languages; get() is the request context's language.
 */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }

    public static Lang from(String number) {
        return number == null ? zh_CN : valueOf(number);
    }
}
