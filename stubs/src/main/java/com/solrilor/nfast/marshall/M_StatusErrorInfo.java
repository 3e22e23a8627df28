// Stand-in for the module-access library's status with its details: the status word, then the
// details that status has (see M_Status), if any.
package com.solrilor.nfast.marshall;

public class M_StatusErrorInfo implements Marshallable {
    public long st;
    public Marshallable einfo;

    public M_StatusErrorInfo() {}
    public M_StatusErrorInfo(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        st = uc.pullWord();
        einfo = M_Status.unmarshallInfo(uc, st);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(st);
        M_Status.marshallInfo(mc, st, einfo);
    }
    public void printout(PrintoutContext pc) {
        pc.println(".st= " + M_Status.toString(st));
        if (einfo != null) pc.field(".einfo", einfo);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
