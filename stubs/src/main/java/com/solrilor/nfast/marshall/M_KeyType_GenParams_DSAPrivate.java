// Stand-in for the module-access library's DSA key pair generation parameters: flags, the length in
// bits, then optionally (a presence word, then a byte block) the group to use, in Java's encoding
// of DSA parameters; without it the module chooses the group.
package com.solrilor.nfast.marshall;

public class M_KeyType_GenParams_DSAPrivate implements Marshallable {
    public long flags;
    public M_Word lenbits;
    public M_ByteBlock dlg;

    public M_KeyType_GenParams_DSAPrivate() {}
    public M_KeyType_GenParams_DSAPrivate(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        flags = uc.pullWord();
        lenbits = new M_Word(uc);
        if (uc.present()) dlg = new M_ByteBlock(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(flags);
        mc.put(lenbits, "Field lenbits of M_KeyType_GenParams_DSAPrivate");
        mc.putOptional(dlg);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".flags", flags);
        pc.field(".lenbits", lenbits);
        pc.field(".dlg", dlg);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
