// Stand-in for the module-access library's reply of the GenerateKey command: the new key and, when
// certification was asked for, its module certificate (a presence word first).
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GenerateKey implements Marshallable {
    public M_KeyID key;
    public M_ModuleCert cert;

    public M_Cmd_Reply_GenerateKey() {}
    public M_Cmd_Reply_GenerateKey(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        key = new M_KeyID(uc);
        if (uc.present()) cert = new M_ModuleCert(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(key, "Field key of M_Cmd_Reply_GenerateKey");
        mc.putOptional(cert);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".key", key);
        pc.field(".cert", cert);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
