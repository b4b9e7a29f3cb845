// Stand-in for the platform's SQL service: statements run on the in-memory database (kd.bos.host.Database).
package kd.bos.db;

import kd.bos.host.Database;

public final class DB {
    private DB() {
    }

    /**
     * The route is ignored in this stub, unlike the platform's DB, which runs the statement on the
     * database the route names.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.execute(sql, params);
        return true;
    }
}
