// Stand-in for the host platform's multilanguage text: a map of locale id to text, zh_CN being the default locale.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(ZH_CN, value);
    }

    /** The zh_CN text, else the first text of any locale. */
    @Override
    public String getDefaultItem() {
        String value = get(ZH_CN);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put(ZH_CN, value);
    }

    @Override
    public String toString() {
        return getDefaultItem();
    }
}
