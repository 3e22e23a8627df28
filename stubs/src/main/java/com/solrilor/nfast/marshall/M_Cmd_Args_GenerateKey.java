// Stand-in for the module-access library's arguments of the GenerateKey command (9): flags (1:
// certify, i.e. reply with a module certificate), the module, the parameters and the new key's ACL.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GenerateKey implements Marshallable {
    public long flags;
    public M_ModuleID module;
    public M_KeyGenParams params;
    public M_ACL acl;

    public M_Cmd_Args_GenerateKey() {}
    public M_Cmd_Args_GenerateKey(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        flags = uc.pullWord();
        module = new M_ModuleID(uc);
        params = new M_KeyGenParams(uc);
        acl = new M_ACL(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(flags);
        mc.put(module, "Field module of M_Cmd_Args_GenerateKey");
        mc.put(params, "Field params of M_Cmd_Args_GenerateKey");
        mc.put(acl, "Field acl of M_Cmd_Args_GenerateKey");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".flags", flags);
        pc.field(".module", module);
        pc.field(".params", params);
        pc.field(".acl", acl);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
