// Stand-in for the module-access library's key value: the key type word (as in M_KeyGenParams.type:
// 2 RSA, 19 DSA, 11 DES, 12 DES3, ...), then the key in Java's standard encoding as a byte block:
// PKCS#8 for a private key, X.509 for a public key, the raw bytes for a secret key.
package com.solrilor.nfast.marshall;

public class M_KeyData implements Marshallable {
    public long type;
    public M_ByteBlock data;

    public M_KeyData() {}
    public M_KeyData(long type, M_ByteBlock data) { this.type = type; this.data = data; }
    public M_KeyData(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        type = uc.pullWord();
        data = new M_ByteBlock(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(type);
        mc.put(data, "Field data of M_KeyData");
    }
    public void printout(PrintoutContext pc) {
        pc.field(".type", type);
        pc.field(".data", data);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
