// Stand-in for the module-access library's arguments of the MergeKeyIDs command (24): the IDs (one
// per module) of one key.
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_MergeKeyIDs implements Marshallable {
    public M_KeyID[] keys;

    public M_Cmd_Args_MergeKeyIDs() {}
    public M_Cmd_Args_MergeKeyIDs(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        keys = new M_KeyID[(int) uc.pullWord()];
        for (int i = 0; i < keys.length; i++) keys[i] = new M_KeyID(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.putArray(keys, "Field keys of M_Cmd_Args_MergeKeyIDs");
    }
    public void printout(PrintoutContext pc) {
        pc.array(".keys", keys);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
