// Stand-in for the host platform's transaction handle: one scope of a thread-bound transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    final TX.Scope scope;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Scope scope, boolean owner) {
        this.scope = scope;
        this.owner = owner;
    }

    /** Marks the whole transaction for rollback; it is undone when its outermost scope closes. */
    public void markRollback() {
        scope.rollback = true;
    }

    /** Leaves the scope; the outermost scope commits, or rolls back when any participant marked rollback. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.end(scope);
        }
    }
}
