// Stand-in for the module-access library's reply of the Export command: the key's value.
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_Export implements Marshallable {
    public M_KeyData data;

    public M_Cmd_Reply_Export() {}
    public M_Cmd_Reply_Export(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        data = new M_KeyData(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(data, "Field data of M_Cmd_Reply_Export");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".data", data);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
