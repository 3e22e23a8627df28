// Stand-in for the module-access library's certificate body naming a signing key (certificate type
// 1): the key's ID.
package com.solrilor.nfast.marshall;

public class M_CertType_CertBody_SigningKey implements Marshallable {
    public M_KeyID key;

    public M_CertType_CertBody_SigningKey() {}
    public M_CertType_CertBody_SigningKey(M_KeyID key) { this.key = key; }
    public M_CertType_CertBody_SigningKey(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { key = new M_KeyID(uc); }

    public void marshall(MarshallContext mc) throws MarshallTypeError { mc.put(key, "Field key of M_CertType_CertBody_SigningKey"); }
    public void printout(PrintoutContext pc) { pc.field(".key", key); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
