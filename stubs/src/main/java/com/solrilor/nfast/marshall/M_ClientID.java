// Stand-in for the module-access library's hash identifying a client of the module.
package com.solrilor.nfast.marshall;

public class M_ClientID extends M_Hash {
    public M_ClientID() {}
    public M_ClientID(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { super(uc); }
}
