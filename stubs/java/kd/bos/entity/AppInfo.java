// Stand-in for the host platform's app metadata: id, number, ISV and name of an installed app (t_meta_bizapp).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final String number;
    private final String isv;
    private final LocaleString name;

    public AppInfo(String id, String number, String isv, LocaleString name) {
        this.id = id;
        this.number = number;
        this.isv = isv;
        this.name = name;
    }

    public String getId() { return id; }
    public String getNumber() { return number; }
    public String getIsv() { return isv; }
    public LocaleString getName() { return name; }
}
