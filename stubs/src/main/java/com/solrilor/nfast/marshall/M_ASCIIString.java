// Stand-in for the module-access library's string type: the text's UTF-8 bytes as a byte block (so
// subclasses may carry any Unicode text).
package com.solrilor.nfast.marshall;

public class M_ASCIIString implements Marshallable {
    public String s;

    public M_ASCIIString() {}
    public M_ASCIIString(String s) { this.s = s; }
    public M_ASCIIString(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { s = uc.pullString(); }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        if (s == null) throw new MarshallTypeError(getClass().getSimpleName() + " text must not be null");
        mc.stuffString(s);
    }
    public void printout(PrintoutContext pc) { pc.println("= \"" + s + "\""); }

    /** A missing string is written as an empty one. */
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { mc.stuffString(""); }
    public static void printoutNull(PrintoutContext pc) { pc.println("= null"); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
    public String toString() { return s; }
}
