// Stand-in for the module-access library's debug tracer. Silent unless a level is set with the
// system property nfast.debug or the environment variable NFAST_DEBUG: 1 prints notifications and
// errors, 2 also detailed messages, 3 also every traced function entry and exit. Traces go to
// standard error.
package com.solrilor.nfast.marshall;

import java.util.Arrays;

public class Debug {
    public static final int MESS_NOTIFICATIONS = 1;
    private static final int FUNCTIONS = 3;

    private static int counter;
    private final int level;

    public Debug() {
        String s = System.getProperty("nfast.debug");
        if (s == null) s = System.getenv("NFAST_DEBUG");
        int l = 0;
        try { if (s != null) l = Integer.parseInt(s.trim()); } catch (NumberFormatException e) { l = 1; }
        level = l;
    }

    private static synchronized int next() { return ++counter; }

    private static String str(Object o) {
        if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
        try { return String.valueOf(o); } catch (RuntimeException e) { return o.getClass().getName() + "@?"; }
    }

    public void reportDebugMessage(int lvl, String message) {
        if (lvl <= level) System.err.println("debug: " + message);
    }

    public int debugFunc(Object obj, String name) { return trace(obj, name, new Object[0]); }

    /** An array given here is one argument. */
    public int debugFunc(Object obj, String name, Object arg) { return trace(obj, name, new Object[] { arg }); }

    public int debugFunc(Object obj, String name, Object arg1, Object arg2, Object... more) {
        Object[] args = new Object[2 + more.length];
        args[0] = arg1;
        args[1] = arg2;
        System.arraycopy(more, 0, args, 2, more.length);
        return trace(obj, name, args);
    }

    /** Traces entry to obj's function name with its arguments; returns the index that the matching debugFuncEnd/debugFuncException take. */
    private int trace(Object obj, String name, Object[] args) {
        int n = next();
        if (level >= FUNCTIONS) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) sb.append(i == 0 ? "" : ", ").append(str(args[i]));
            System.err.println("debug: [" + n + "] " + (obj == null ? "" : obj.getClass().getSimpleName() + ".")
                    + name + "(" + sb + ")");
        }
        return n;
    }

    public void debugFuncEnd(int n, Object obj) { debugFuncEnd(n, obj, null); }

    /** Traces the return from function n; ret is its result (null for none). */
    public void debugFuncEnd(int n, Object obj, Object ret) {
        if (level >= FUNCTIONS) System.err.println("debug: [" + n + "] returns " + str(ret));
    }

    public void debugFuncException(int n, Throwable e) {
        if (level >= FUNCTIONS) System.err.println("debug: [" + n + "] throws " + e);
    }
}
