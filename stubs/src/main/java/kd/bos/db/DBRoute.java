/*
 * Stand-in for the Kingdee Cosmic platform: names a database route. Every route is served by the one
 * H2 in-memory database of this stand-in.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
