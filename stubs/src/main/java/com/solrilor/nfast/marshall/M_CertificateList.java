// Stand-in for the module-access library's list of certificates: a count, then each certificate.
package com.solrilor.nfast.marshall;

public class M_CertificateList implements Marshallable {
    public M_Certificate[] certs;

    public M_CertificateList() {}
    public M_CertificateList(M_Certificate[] certs) { this.certs = certs; }
    public M_CertificateList(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        certs = new M_Certificate[(int) uc.pullWord()];
        for (int i = 0; i < certs.length; i++) certs[i] = new M_Certificate(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError { mc.putArray(certs, "Field certs of M_CertificateList"); }
    public void printout(PrintoutContext pc) { pc.array(".certs", certs); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
