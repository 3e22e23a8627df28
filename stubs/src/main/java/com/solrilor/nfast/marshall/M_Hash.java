// Stand-in for the module-access library's 20-byte hash type, marshalled as the 20 bytes.
package com.solrilor.nfast.marshall;

import java.util.Arrays;

public class M_Hash implements Marshallable {
    public byte[] value;

    public M_Hash() {}
    public M_Hash(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { value = uc.pullBytes(20); }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        if (value == null || value.length != 20)
            throw new MarshallTypeError(getClass().getSimpleName() + " must hold 20 bytes");
        mc.stuffBytes(value);
    }
    public void printout(PrintoutContext pc) { pc.println("= " + MarshallContext.hex(value)); }

    /** A missing hash is written as 20 zero bytes. */
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { mc.pad(20); }
    public static void printoutNull(PrintoutContext pc) { pc.println("= null"); }

    /** Equal to any M_Hash (of any subclass) with the same bytes. */
    public boolean equals(Object o) { return o instanceof M_Hash && Arrays.equals(value, ((M_Hash) o).value); }
    public int hashCode() { return Arrays.hashCode(value); }
    public Object clone() { return MarshallContext.clone(this); }
    public String toString() { return MarshallContext.hex(value); }
}
