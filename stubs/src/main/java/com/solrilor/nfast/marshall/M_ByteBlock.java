// Stand-in for the module-access library's byte block: a length word, the bytes, padding to 4.
package com.solrilor.nfast.marshall;

public class M_ByteBlock implements Marshallable {
    public byte[] value;

    public M_ByteBlock() {}
    public M_ByteBlock(byte[] value) { this.value = value; }
    public M_ByteBlock(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { value = uc.pullByteBlock(); }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        if (value == null) throw new MarshallTypeError("M_ByteBlock value must not be null");
        mc.stuffByteBlock(value);
    }
    public void printout(PrintoutContext pc) { pc.println("= " + MarshallContext.hex(value)); }

    /** A missing block is written as an empty one. */
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { mc.stuffByteBlock(new byte[0]); }
    public static void printoutNull(PrintoutContext pc) { pc.println("= null"); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
