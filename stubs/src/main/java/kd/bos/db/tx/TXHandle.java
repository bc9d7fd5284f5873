// Stand-in for the application platform: a transaction scope; closing the outermost scope marked for rollback undoes its store writes.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.Scope scope;
    private boolean closed;

    TXHandle(TX.Scope scope) {
        this.scope = scope;
    }

    /** Marks the whole transaction (all joined scopes) for rollback. */
    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(scope);
        }
    }
}
