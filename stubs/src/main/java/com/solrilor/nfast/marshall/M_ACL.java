// Stand-in for the module-access library's access control list of a key. This stand-in keeps what
// the library's MAKEACL request gives: flags (recovery, public key), the permitted operations, and
// optionally the card set whose token must be loaded and an integrity key hash (each a presence
// word, then the hash).
package com.solrilor.nfast.marshall;

public class M_ACL implements Marshallable {
    public long flags;
    public long perms;
    public M_Hash cardset;
    public M_Hash seeinteg;

    public M_ACL() {}
    public M_ACL(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        flags = uc.pullWord();
        perms = uc.pullWord();
        if (uc.present()) cardset = new M_Hash(uc);
        if (uc.present()) seeinteg = new M_Hash(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(flags);
        mc.stuffWord(perms);
        mc.putOptional(cardset);
        mc.putOptional(seeinteg);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".flags", flags);
        pc.field(".perms", perms);
        pc.field(".cardset", cardset);
        pc.field(".seeinteg", seeinteg);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
