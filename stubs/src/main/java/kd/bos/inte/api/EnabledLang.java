/*
 * Stand-in for the Kingdee Cosmic platform: an enabled language (id, number, name).
 */
package kd.bos.inte.api;

public class EnabledLang {

    public String id;
    public String number;
    public String name;

    public EnabledLang(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
