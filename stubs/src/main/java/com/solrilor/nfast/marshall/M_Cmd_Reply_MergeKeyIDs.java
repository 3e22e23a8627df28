// Stand-in for the module-access library's reply of the MergeKeyIDs command: the merged ID.
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_MergeKeyIDs implements Marshallable {
    public M_KeyID newkey;

    public M_Cmd_Reply_MergeKeyIDs() {}
    public M_Cmd_Reply_MergeKeyIDs(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        newkey = new M_KeyID(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(newkey, "Field newkey of M_Cmd_Reply_MergeKeyIDs");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".newkey", newkey);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
