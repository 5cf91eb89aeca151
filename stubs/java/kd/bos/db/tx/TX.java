// Stand-in for the host platform's transactions: a thread-bound stack of JDBC connections on the host database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.HostDatabase;

public class TX {
    private static final ThreadLocal<Deque<Scope>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    static class Scope {
        final Connection connection;
        boolean rollback;

        Scope(Connection connection) {
            this.connection = connection;
        }
    }

    /** Joins the thread's current transaction, or starts one. */
    public static TXHandle required() {
        Scope current = STACK.get().peek();
        return current != null ? new TXHandle(current, false) : requiresNew();
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** Starts an independent transaction on its own connection. */
    public static TXHandle requiresNew() {
        Connection con = HostDatabase.newConnection();
        try {
            con.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, e.getMessage());
        }
        Scope scope = new Scope(con);
        STACK.get().push(scope);
        return new TXHandle(scope, true);
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** The connection of the thread's current transaction, or null outside a transaction (DB calls auto-commit). */
    public static Connection currentConnection() {
        Scope current = STACK.get().peek();
        return current == null ? null : current.connection;
    }

    static void end(Scope scope) {
        STACK.get().remove(scope);
        try (Connection con = scope.connection) {
            if (scope.rollback) {
                con.rollback();
            } else {
                con.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, e.getMessage());
        }
    }
}
