// Stand-in for the module-access library's IPv6 address value: the 16 address bytes (as a byte
// block).
package com.solrilor.nfast.marshall;

public class M_NetworkAddressFamily_Value_INET6 implements Marshallable {
    public M_ByteBlock addr;

    public M_NetworkAddressFamily_Value_INET6() {}
    public M_NetworkAddressFamily_Value_INET6(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { addr = new M_ByteBlock(uc); }

    public void marshall(MarshallContext mc) throws MarshallTypeError { mc.put(addr, "Field addr of M_NetworkAddressFamily_Value_INET6"); }
    public void printout(PrintoutContext pc) { pc.field(".addr", addr); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
