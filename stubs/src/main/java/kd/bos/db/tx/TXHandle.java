/*
 * Stand-in for the Kingdee Cosmic platform: one level of a thread's transaction. The outermost close() commits,
 * or rolls back when any level called markRollback().
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX.State state;
    private boolean closed;

    TXHandle(TX.State state) {
        this.state = state;
    }

    public void markRollback() {
        state.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(state);
        }
    }
}
