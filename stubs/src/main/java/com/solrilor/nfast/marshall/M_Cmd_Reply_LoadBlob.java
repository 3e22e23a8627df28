// Stand-in for the module-access library's reply of the LoadBlob command: the loaded key.
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_LoadBlob implements Marshallable {
    public M_KeyID idka;

    public M_Cmd_Reply_LoadBlob() {}
    public M_Cmd_Reply_LoadBlob(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        idka = new M_KeyID(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(idka, "Field idka of M_Cmd_Reply_LoadBlob");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".idka", idka);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
