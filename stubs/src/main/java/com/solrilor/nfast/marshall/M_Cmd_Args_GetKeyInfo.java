// Stand-in for the module-access library's arguments of the GetKeyInfo command (13): the key asked
// about.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GetKeyInfo implements Marshallable {
    public M_KeyID key;

    public M_Cmd_Args_GetKeyInfo() {}
    public M_Cmd_Args_GetKeyInfo(M_KeyID key) { this.key = key; }
    public M_Cmd_Args_GetKeyInfo(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        key = new M_KeyID(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(key, "Field key of M_Cmd_Args_GetKeyInfo");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".key", key);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
