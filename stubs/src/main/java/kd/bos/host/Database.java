// Stand-in for the platform's database of its own tables: an in-memory H2 database holding the platform
// tables the code reads with raw SQL (t_bas_sysparaconsole) and the saved app parameters.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Database {
    private static final String[] SCHEMA = {
        "create table t_bas_sysparaconsole (FID varchar(36) primary key, FAPPID varchar(36) not null,"
            + " FFORMID varchar(100) not null, FENABLED char(1) default '1' not null)",
        "create table t_bas_sysparameter (FORGID bigint not null, FAPPID varchar(36) not null, FDATA clob,"
            + " primary key (FORGID, FAPPID))"};
    private static Connection connection;

    private Database() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1");
            reset();
        }
        return connection;
    }

    /** Empties the database: the platform tables are made anew. */
    static synchronized void reset() {
        try (Statement s = connection().createStatement()) {
            s.execute("drop all objects");
            for (String ddl : SCHEMA) {
                s.execute(ddl);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a select; each row holds its columns under their labels. */
    public static synchronized DynamicObjectCollection query(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            DynamicObjectType type = new DynamicObjectType("query");
            for (int i = 1; i <= md.getColumnCount(); i++) {
                type.registerSimpleProperty(md.getColumnLabel(i), Object.class);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.values().put(md.getColumnLabel(i), rs.getObject(i) instanceof java.sql.Clob ? rs.getString(i) : rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
