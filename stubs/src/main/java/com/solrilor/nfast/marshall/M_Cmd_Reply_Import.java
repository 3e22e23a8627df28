// Stand-in for the module-access library's reply of the Import command: the new key.
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_Import implements Marshallable {
    public M_KeyID key;

    public M_Cmd_Reply_Import() {}
    public M_Cmd_Reply_Import(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        key = new M_KeyID(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(key, "Field key of M_Cmd_Reply_Import");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".key", key);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
