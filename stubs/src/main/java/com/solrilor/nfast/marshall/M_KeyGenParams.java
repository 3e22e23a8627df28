// Stand-in for the module-access library's key generation parameters: the key type word, then that
// type's parameters: M_KeyType_GenParams_RSAPrivate for 2, M_KeyType_GenParams_DSAPrivate for 19,
// none for the other types (11 DES, 12 DES3, ...).
package com.solrilor.nfast.marshall;

public class M_KeyGenParams implements Marshallable {
    public long type;
    public Marshallable params;

    public M_KeyGenParams() {}
    public M_KeyGenParams(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        type = uc.pullWord();
        if (type == 2) params = new M_KeyType_GenParams_RSAPrivate(uc);
        else if (type == 19) params = new M_KeyType_GenParams_DSAPrivate(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        Class<?> c = type == 2 ? M_KeyType_GenParams_RSAPrivate.class : type == 19 ? M_KeyType_GenParams_DSAPrivate.class : null;
        if (c == null ? params != null : !c.isInstance(params))
            throw new MarshallTypeError("M_KeyGenParams: params do not match key type " + type);
        mc.stuffWord(type);
        if (params != null) params.marshall(mc);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".type", type);
        if (params != null) pc.field(".params", params);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
