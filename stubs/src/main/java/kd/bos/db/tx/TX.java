// Stand-in for the application platform: transactions over the in-memory store (per thread, joined when nested).
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TX {
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    static class Scope {
        int depth;
        boolean rollback;
        final List<Runnable> undo = new ArrayList<>();
    }

    /** Joins the thread's open transaction or opens one. */
    public static TXHandle required(String name) {
        Scope s = CURRENT.get();
        if (s == null) {
            s = new Scope();
            CURRENT.set(s);
        }
        s.depth++;
        return new TXHandle(s);
    }

    /** Records how to undo a store write made inside a transaction (none outside). */
    public static void onWrite(Runnable undo) {
        Scope s = CURRENT.get();
        if (s != null) {
            s.undo.add(undo);
        }
    }

    static void end(Scope s) {
        if (--s.depth > 0) {
            return;
        }
        CURRENT.remove();
        if (s.rollback) {
            for (int i = s.undo.size() - 1; i >= 0; i--) {
                s.undo.get(i).run();
            }
        }
    }
}
