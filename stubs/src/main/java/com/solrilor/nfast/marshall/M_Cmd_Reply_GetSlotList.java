// Stand-in for the module-access library's reply of the GetSlotList command: one entry per slot.
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetSlotList implements Marshallable {
    public M_SlotListData[] slots;

    public M_Cmd_Reply_GetSlotList() {}
    public M_Cmd_Reply_GetSlotList(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        slots = new M_SlotListData[(int) uc.pullWord()];
        for (int i = 0; i < slots.length; i++) slots[i] = new M_SlotListData(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.putArray(slots, "Field slots of M_Cmd_Reply_GetSlotList");
    }
    public void printout(PrintoutContext pc) {
        pc.array(".slots", slots);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
