// Stand-in for the module-access library's word identifying an object (key, logical token...) in
// the module.
package com.solrilor.nfast.marshall;

public class M_KeyID extends M_Word {
    public M_KeyID() {}
    public M_KeyID(long value) { super(value); }
    public M_KeyID(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { super(uc); }
}
