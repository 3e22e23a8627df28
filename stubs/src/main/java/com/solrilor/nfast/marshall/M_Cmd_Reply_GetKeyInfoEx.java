// Stand-in for the module-access library's reply of the GetKeyInfoEx command: the key's length in
// bits.
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetKeyInfoEx implements Marshallable {
    public M_Word length;

    public M_Cmd_Reply_GetKeyInfoEx() {}
    public M_Cmd_Reply_GetKeyInfoEx(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        length = new M_Word(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(length, "Field length of M_Cmd_Reply_GetKeyInfoEx");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".length", length);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
