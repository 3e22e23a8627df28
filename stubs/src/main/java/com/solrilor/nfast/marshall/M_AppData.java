// Stand-in for the module-access library's application data of a key: 64 raw bytes.
package com.solrilor.nfast.marshall;

public class M_AppData implements Marshallable {
    public byte[] value;

    public M_AppData() {}
    public M_AppData(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { value = uc.pullBytes(64); }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        if (value == null || value.length != 64) throw new MarshallTypeError("M_AppData must hold 64 bytes");
        mc.stuffBytes(value);
    }
    public void printout(PrintoutContext pc) { pc.println("= " + MarshallContext.hex(value)); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
