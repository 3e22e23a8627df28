// Stand-in for the module-access library's card in a slot: the module, the slot and the card's
// insertion count (IC), which changes on every insertion and is 0 when the slot is empty.
package com.solrilor.nfast.marshall;

public class M_PhysToken implements Marshallable {
    public M_ModuleID module;
    public M_SlotID slot;
    public M_Word ic;

    public M_PhysToken() {}
    public M_PhysToken(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        module = new M_ModuleID(uc);
        slot = new M_SlotID(uc);
        ic = new M_Word(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(module, "Field module of M_PhysToken");
        mc.put(slot, "Field slot of M_PhysToken");
        mc.put(ic, "Field ic of M_PhysToken");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".module", module);
        pc.field(".slot", slot);
        pc.field(".ic", ic);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
