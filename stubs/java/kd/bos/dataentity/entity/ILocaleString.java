// Stand-in for the host platform's multilanguage text: locale id -> text, read and written through `<table>_l` rows.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getDefaultItem();

    void setLocaleValue_zh_CN(String value);
}
