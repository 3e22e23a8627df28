// Stand-in for the module-access library's 32-bit word type.
package com.solrilor.nfast.marshall;

public class M_Word implements Marshallable {
    public long value;

    public M_Word() {}
    public M_Word(long value) { this.value = value; }
    public M_Word(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { value = uc.pullWord(); }

    public void marshall(MarshallContext mc) throws MarshallTypeError { mc.stuffWord(value); }
    public void printout(PrintoutContext pc) { pc.println("= " + value); }

    /** A missing word is written as 0. */
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { mc.stuffWord(0); }
    public static void printoutNull(PrintoutContext pc) { pc.println("= null"); }

    /** Equal to any M_Word (of any subclass) with the same value. */
    public boolean equals(Object o) { return o instanceof M_Word && ((M_Word) o).value == value; }
    public int hashCode() { return (int) (value ^ (value >>> 32)); }
    public Object clone() { return MarshallContext.clone(this); }
    public String toString() { return Long.toString(value); }
}
