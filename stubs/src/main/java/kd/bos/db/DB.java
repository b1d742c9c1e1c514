/*
 * Stand-in for the Kingdee Cosmic platform: plain JDBC over the stand-in's H2 database. Inside a
 * TX.required() block the thread's transaction connection is used, otherwise each call commits on its own.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * The route is ignored in this stub, unlike the platform, which picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, params, PreparedStatement::executeUpdate);
    }

    private interface Work<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    /**
     * Runs the statement on the thread's transaction connection, else on a connection of its own.
     */
    private static <T> T run(String sql, Object[] params, Work<T> work) {
        Connection tx = TX.currentConnection();
        try (Connection own = tx == null ? Database.open() : null;
             PreparedStatement ps = prepare(tx != null ? tx : own, sql, params)) {
            return work.run(ps);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("DB", e.getMessage()));
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, Database.toJdbc(params[i]));
            }
        }
        return ps;
    }
}
