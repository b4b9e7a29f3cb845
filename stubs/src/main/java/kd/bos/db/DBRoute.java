// Stand-in for the platform's database route: names the database a statement runs on (one here).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
