// Stand-in for the module-access library's module certificate of a generated key: a message
// describing the key and the module's signature over it, each a byte block.
package com.solrilor.nfast.marshall;

public class M_ModuleCert implements Marshallable {
    public M_ByteBlock msg;
    public M_ByteBlock sig;

    public M_ModuleCert() {}
    public M_ModuleCert(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        msg = new M_ByteBlock(uc);
        sig = new M_ByteBlock(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(msg, "Field msg of M_ModuleCert");
        mc.put(sig, "Field sig of M_ModuleCert");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".msg", msg);
        pc.field(".sig", sig);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
