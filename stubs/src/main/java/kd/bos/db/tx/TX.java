/*
 * Stand-in for the Kingdee Cosmic platform: transactions on the thread's connection to the stand-in's H2
 * database; nested required() calls join the open transaction.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.Database;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * required() raises the thread's depth; the close that brings it to zero clears the thread state,
 * commits or rolls back, and closes the connection.
 */
public class TX {

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    static final class State {
        Connection connection;
        int depth;
        boolean rollback;
    }

    public static TXHandle required() {
        State state = CURRENT.get();
        if (state == null) {
            state = new State();
            try {
                state.connection = Database.open();
                state.connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("TX", e.getMessage()));
            }
            CURRENT.set(state);
        }
        state.depth++;
        return new TXHandle(state);
    }

    public static Connection currentConnection() {
        State state = CURRENT.get();
        return state == null ? null : state.connection;
    }

    static void end(State state) {
        if (--state.depth > 0) {
            return;
        }
        CURRENT.remove();
        try (Connection con = state.connection) {
            if (state.rollback) {
                con.rollback();
            } else {
                con.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("TX", e.getMessage()));
        }
    }
}
