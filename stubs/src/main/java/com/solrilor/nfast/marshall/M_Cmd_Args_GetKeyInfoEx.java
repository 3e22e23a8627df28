// Stand-in for the module-access library's arguments of the GetKeyInfoEx command (129): the key
// asked about.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GetKeyInfoEx implements Marshallable {
    public M_KeyID key;

    public M_Cmd_Args_GetKeyInfoEx() {}
    public M_Cmd_Args_GetKeyInfoEx(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        key = new M_KeyID(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(key, "Field key of M_Cmd_Args_GetKeyInfoEx");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".key", key);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
