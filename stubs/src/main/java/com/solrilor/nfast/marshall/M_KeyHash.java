// Stand-in for the module-access library's hash of a key.
package com.solrilor.nfast.marshall;

public class M_KeyHash extends M_Hash {
    public M_KeyHash() {}
    public M_KeyHash(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { super(uc); }
}
