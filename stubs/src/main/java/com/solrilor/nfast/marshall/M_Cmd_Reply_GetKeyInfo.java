// Stand-in for the module-access library's reply of the GetKeyInfo command: the key's type and
// hash.
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetKeyInfo implements Marshallable {
    public M_Word type;
    public M_KeyHash hash;

    public M_Cmd_Reply_GetKeyInfo() {}
    public M_Cmd_Reply_GetKeyInfo(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        type = new M_Word(uc);
        hash = new M_KeyHash(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(type, "Field type of M_Cmd_Reply_GetKeyInfo");
        mc.put(hash, "Field hash of M_Cmd_Reply_GetKeyInfo");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".type", type);
        pc.field(".hash", hash);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
