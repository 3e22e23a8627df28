// Stand-in for the module-access library's certificate: the hash of the key that vouches for it,
// the type word, then the body. Type 1 (SigningKey) has an M_CertType_CertBody_SigningKey body; any
// other type carries its body as an M_ByteBlock.
package com.solrilor.nfast.marshall;

public class M_Certificate implements Marshallable {
    private static final int type_SigningKey = 1;

    public M_KeyHash keyhash;
    public long type;
    public Marshallable body;

    public M_Certificate() {}
    public M_Certificate(M_KeyHash keyhash, long type, Marshallable body) { this.keyhash = keyhash; this.type = type; this.body = body; }
    public M_Certificate(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        keyhash = new M_KeyHash(uc);
        type = uc.pullWord();
        body = type == type_SigningKey ? new M_CertType_CertBody_SigningKey(uc) : new M_ByteBlock(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.put(keyhash, "Field keyhash of M_Certificate");
        mc.stuffWord(type);
        Class<?> c = type == type_SigningKey ? M_CertType_CertBody_SigningKey.class : M_ByteBlock.class;
        if (!c.isInstance(body)) throw new MarshallTypeError("M_Certificate of type " + type + " needs a " + c.getSimpleName() + " body");
        body.marshall(mc);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".keyhash", keyhash);
        pc.field(".type", type);
        pc.field(".body", body);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
