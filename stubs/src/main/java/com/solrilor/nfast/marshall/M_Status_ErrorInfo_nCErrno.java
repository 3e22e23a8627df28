// Stand-in for the module-access library's details of an operating-system error: its text.
package com.solrilor.nfast.marshall;

public class M_Status_ErrorInfo_nCErrno implements Marshallable {
    public M_ASCIIString strerr;

    public M_Status_ErrorInfo_nCErrno() {}
    public M_Status_ErrorInfo_nCErrno(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { strerr = new M_ASCIIString(uc); }

    public void marshall(MarshallContext mc) throws MarshallTypeError { mc.put(strerr, "Field strerr of M_Status_ErrorInfo_nCErrno"); }
    public void printout(PrintoutContext pc) { pc.field(".strerr", strerr); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
