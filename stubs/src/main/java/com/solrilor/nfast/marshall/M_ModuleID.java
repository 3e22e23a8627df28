// Stand-in for the module-access library's word identifying a module.
package com.solrilor.nfast.marshall;

public class M_ModuleID extends M_Word {
    public M_ModuleID() {}
    public M_ModuleID(long value) { super(value); }
    public M_ModuleID(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { super(uc); }
}
