// Stand-in for the platform's raw-SQL query: runs the select on the in-memory database (kd.bos.host.Database).
package kd.bos.orm.query.dataentity;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.host.Database;

public final class SingleORM {
    private SingleORM() {
    }

    public static DynamicObjectCollection query(DBRoute route, String sql, Object[] params) {
        // The route is ignored; every query runs on the one in-memory database, not the one the
        // route names.
        return Database.query(sql, params);
    }
}
