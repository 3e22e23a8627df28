// Stand-in for the module-access library's reply of the GenerateKeyPair command: the two halves
// and, when certification was asked for, the private half's module certificate (a presence word
// first).
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GenerateKeyPair implements Marshallable {
    public M_KeyID keypriv;
    public M_KeyID keypub;
    public M_ModuleCert certpriv;

    public M_Cmd_Reply_GenerateKeyPair() {}
    public M_Cmd_Reply_GenerateKeyPair(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        keypriv = new M_KeyID(uc);
        keypub = new M_KeyID(uc);
        if (uc.present()) certpriv = new M_ModuleCert(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(keypriv, "Field keypriv of M_Cmd_Reply_GenerateKeyPair");
        mc.put(keypub, "Field keypub of M_Cmd_Reply_GenerateKeyPair");
        mc.putOptional(certpriv);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".keypriv", keypriv);
        pc.field(".keypub", keypub);
        pc.field(".certpriv", certpriv);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
