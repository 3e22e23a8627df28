// Stand-in for the module-access library's RSA key pair generation parameters: flags, then the
// length in bits.
package com.solrilor.nfast.marshall;

public class M_KeyType_GenParams_RSAPrivate implements Marshallable {
    public long flags;
    public M_Word lenbits;

    public M_KeyType_GenParams_RSAPrivate() {}
    public M_KeyType_GenParams_RSAPrivate(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        flags = uc.pullWord();
        lenbits = new M_Word(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(flags);
        mc.put(lenbits, "Field lenbits of M_KeyType_GenParams_RSAPrivate");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".flags", flags);
        pc.field(".lenbits", lenbits);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
