// Stand-in for the module-access library's arguments of the LoadBlob command (32): flags (1: the
// blob is protected by a card set, whose logical token idkb follows), the module, the key blob.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_LoadBlob implements Marshallable {
    public long flags;
    public M_ModuleID module;
    public M_ByteBlock blob;
    public M_KeyID idkb;

    public M_Cmd_Args_LoadBlob() {}
    public M_Cmd_Args_LoadBlob(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        flags = uc.pullWord();
        module = new M_ModuleID(uc);
        blob = new M_ByteBlock(uc);
        if ((flags & 1) != 0) idkb = new M_KeyID(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(flags);
        mc.put(module, "Field module of M_Cmd_Args_LoadBlob");
        mc.put(blob, "Field blob of M_Cmd_Args_LoadBlob");
        if ((flags & 1) != 0) mc.put(idkb, "Field idkb of M_Cmd_Args_LoadBlob");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".flags", flags);
        pc.field(".module", module);
        pc.field(".blob", blob);
        if ((flags & 1) != 0) pc.field(".idkb", idkb);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
