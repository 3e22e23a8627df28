// Stand-in for the module-access library's entry of the GetSlotList reply: the slot and its card.
package com.solrilor.nfast.marshall;

public class M_SlotListData implements Marshallable {
    public M_PhysToken token;

    public M_SlotListData() {}
    public M_SlotListData(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        token = new M_PhysToken(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(token, "Field token of M_SlotListData");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".token", token);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
