// 平台替身：多语言文本，语言代码 -> 文本，取值按当前请求的语言，缺省回落到中文或任一有值的语言。
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    /** 当前语言的文本 */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        setItem(lang, value);
    }

    private static String currentLang() {
        return String.valueOf(RequestContext.get().getLang());
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null) {
            v = get(DEFAULT_LANG);
        }
        if (v == null) {
            for (String s : values()) {
                if (s != null) {
                    return s;
                }
            }
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public LocaleString copy() {
        LocaleString c = new LocaleString();
        for (Map.Entry<String, String> e : entrySet()) {
            c.put(e.getKey(), e.getValue());
        }
        return c;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
