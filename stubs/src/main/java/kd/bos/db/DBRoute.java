/*
 * Stand-in for the Kingdee Cosmic platform: names a database route. Every route is served by the one
 * H2 in-memory database of this stand-in.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute meta = new DBRoute();
}
