// Stand-in for the module-access library's network address: the address family word (2 INET, 10
// INET6), then that family's value.
package com.solrilor.nfast.marshall;

public class M_NetworkAddress implements Marshallable {
    public long af;
    public Marshallable addr;

    public M_NetworkAddress() {}
    public M_NetworkAddress(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        af = uc.pullWord();
        if (af == 2) addr = new M_NetworkAddressFamily_Value_INET(uc);
        else if (af == 10) addr = new M_NetworkAddressFamily_Value_INET6(uc);
        else throw new MarshallTypeError("unknown address family " + af);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        Class<?> c = af == 2 ? M_NetworkAddressFamily_Value_INET.class
                   : af == 10 ? M_NetworkAddressFamily_Value_INET6.class : null;
        if (c == null || !c.isInstance(addr)) throw new MarshallTypeError("M_NetworkAddress: address does not match family " + af);
        mc.stuffWord(af);
        addr.marshall(mc);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".af", af);
        pc.field(".addr", addr);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
