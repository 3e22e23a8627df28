// Stand-in for the module-access library's IPv4 address value: the 4 address bytes (as a byte
// block), then the port.
package com.solrilor.nfast.marshall;

public class M_NetworkAddressFamily_Value_INET implements Marshallable {
    public M_ByteBlock addr;
    public M_Word port;

    public M_NetworkAddressFamily_Value_INET() {}
    public M_NetworkAddressFamily_Value_INET(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        addr = new M_ByteBlock(uc);
        port = new M_Word(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(addr, "Field addr of M_NetworkAddressFamily_Value_INET");
        if (port == null) M_Word.marshallNull(mc); else port.marshall(mc);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".addr", addr);
        pc.field(".port", port);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
