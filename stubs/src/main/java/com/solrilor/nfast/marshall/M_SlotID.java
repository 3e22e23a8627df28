// Stand-in for the module-access library's word identifying a slot of a module.
package com.solrilor.nfast.marshall;

public class M_SlotID extends M_Word {
    public M_SlotID() {}
    public M_SlotID(long value) { super(value); }
    public M_SlotID(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { super(uc); }
}
