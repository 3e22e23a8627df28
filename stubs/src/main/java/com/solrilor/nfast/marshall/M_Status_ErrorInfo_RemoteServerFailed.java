// Stand-in for the module-access library's details of a failure on a remote server: flags, the
// server's address when flags_addr is set, and the remote status (a presence word, then it).
package com.solrilor.nfast.marshall;

public class M_Status_ErrorInfo_RemoteServerFailed implements Marshallable {
    public static final int flags_addr = 1;

    public long flags;
    public M_NetworkAddress addr;
    public M_StatusErrorInfo stinfo;

    public M_Status_ErrorInfo_RemoteServerFailed() {}
    public M_Status_ErrorInfo_RemoteServerFailed(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        flags = uc.pullWord();
        if ((flags & flags_addr) != 0) addr = new M_NetworkAddress(uc);
        if (uc.present()) stinfo = new M_StatusErrorInfo(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(flags);
        if ((flags & flags_addr) != 0) mc.put(addr, "Field addr of M_Status_ErrorInfo_RemoteServerFailed");
        mc.putOptional(stinfo);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".flags", flags);
        if ((flags & flags_addr) != 0) pc.field(".addr", addr);
        pc.field(".stinfo", stinfo);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
