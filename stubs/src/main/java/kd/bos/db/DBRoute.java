// Stand-in for the platform's DB route: a lower-cased route key that DB maps to a JDBC URL.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = of("base");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey.toLowerCase();
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
