// Stand-in for the module-access library's printer of marshallable values. A field is printed as
// pushIndent(".name"), its value, popIndent(): a value printed as "= x" joins the name's line
// (".name= x"); anything else goes on the following lines, indented one step under the name.
package com.solrilor.nfast.marshall;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

public class PrintoutContext {
    private final PrintWriter out;
    private int depth;              // names pushed and not yet popped
    private String pending;         // the innermost name, while nothing has been printed under it
    private boolean lineStart = true;

    public PrintoutContext(OutputStream os) { this(new OutputStreamWriter(os)); }

    public PrintoutContext(Writer w) { out = w instanceof PrintWriter ? (PrintWriter) w : new PrintWriter(w); }

    private void indent(int n) {
        for (int i = 0; i < n; i++) out.print("  ");
    }

    /** Writes the pending name on a line of its own. */
    private void flushName() {
        if (pending == null) return;
        if (!lineStart) out.println();
        indent(depth - 1);
        out.println(pending);
        pending = null;
        lineStart = true;
    }

    public void pushIndent(String name) {
        flushName();
        if (!lineStart) { out.println(); lineStart = true; }
        pending = name;
        depth++;
    }

    public void popIndent() {
        flushName();
        if (!lineStart) { out.println(); lineStart = true; }
        if (depth > 0) depth--;
        out.flush();
    }

    public void print(String s) {
        if (lineStart) {
            if (pending != null && (s.startsWith("=") || s.isEmpty())) {
                indent(depth - 1);
                out.print(pending);
                pending = null;
            } else {
                flushName();
                indent(depth);
            }
            lineStart = false;
        }
        out.print(s);
    }

    public void print(long v) { print(Long.toString(v)); }

    public void println(String s) {
        print(s);
        out.println();
        lineStart = true;
        out.flush();
    }

    // Helpers for the types of this package.
    void field(String name, Marshallable m) {
        pushIndent(name);
        if (m == null) println("= null"); else m.printout(this);
        popIndent();
    }

    void field(String name, long v) { println(name + "= " + v); }

    void array(String name, Marshallable[] a) {
        int n = a == null ? 0 : a.length;
        println(".n_" + name.substring(1) + "= " + n);
        for (int i = 0; i < n; i++) field(name + "[" + i + "]", a[i]);
    }
}
