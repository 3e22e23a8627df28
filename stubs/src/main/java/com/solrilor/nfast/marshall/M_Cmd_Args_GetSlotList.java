// Stand-in for the module-access library's arguments of the GetSlotList command (28): the module
// whose slots are listed.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GetSlotList implements Marshallable {
    public M_ModuleID module;

    public M_Cmd_Args_GetSlotList() {}
    public M_Cmd_Args_GetSlotList(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        module = new M_ModuleID(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(module, "Field module of M_Cmd_Args_GetSlotList");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".module", module);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
