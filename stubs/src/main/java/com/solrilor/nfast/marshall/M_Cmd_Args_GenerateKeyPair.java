// Stand-in for the module-access library's arguments of the GenerateKeyPair command (10): flags (1:
// certify, i.e. reply with a module certificate of the private key), the module, the parameters,
// the private half's ACL and, optionally (a presence word first), the public half's.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GenerateKeyPair implements Marshallable {
    public long flags;
    public M_ModuleID module;
    public M_KeyGenParams params;
    public M_ACL aclpriv;
    public M_ACL aclpub;

    public M_Cmd_Args_GenerateKeyPair() {}
    public M_Cmd_Args_GenerateKeyPair(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        flags = uc.pullWord();
        module = new M_ModuleID(uc);
        params = new M_KeyGenParams(uc);
        aclpriv = new M_ACL(uc);
        if (uc.present()) aclpub = new M_ACL(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(flags);
        mc.put(module, "Field module of M_Cmd_Args_GenerateKeyPair");
        mc.put(params, "Field params of M_Cmd_Args_GenerateKeyPair");
        mc.put(aclpriv, "Field aclpriv of M_Cmd_Args_GenerateKeyPair");
        mc.putOptional(aclpub);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".flags", flags);
        pc.field(".module", module);
        pc.field(".params", params);
        pc.field(".aclpriv", aclpriv);
        pc.field(".aclpub", aclpub);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
