// Stand-in for the module-access library's arguments of the Import command (11): the module, the
// key value, optionally (a presence word first) its ACL, and its application data.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Import implements Marshallable {
    public M_ModuleID module;
    public M_KeyData data;
    public M_ACL acl;
    public M_AppData appdata;

    public M_Cmd_Args_Import() {}
    public M_Cmd_Args_Import(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        module = new M_ModuleID(uc);
        data = new M_KeyData(uc);
        if (uc.present()) acl = new M_ACL(uc);
        appdata = new M_AppData(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(module, "Field module of M_Cmd_Args_Import");
        mc.put(data, "Field data of M_Cmd_Args_Import");
        mc.putOptional(acl);
        mc.put(appdata, "Field appdata of M_Cmd_Args_Import");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".module", module);
        pc.field(".data", data);
        pc.field(".acl", acl);
        pc.field(".appdata", appdata);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
