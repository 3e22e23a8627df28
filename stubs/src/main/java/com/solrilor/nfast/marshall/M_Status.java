// Stand-in for the module-access library's status codes. The numbering is this stand-in's own; the
// library only tests for OK (0) and prints the names.
package com.solrilor.nfast.marshall;

public class M_Status {
    public static final int OK = 0;
    public static final int UnknownCommand = 1;
    public static final int InvalidParameter = 2;
    public static final int NotYetImplemented = 3;
    public static final int InvalidIDKey = 4;
    public static final int InvalidModule = 5;
    public static final int UnknownSlot = 6;
    public static final int AccessDenied = 7;
    public static final int TokenNotPresent = 8;
    public static final int PhysTokenNotPresent = 9;
    public static final int IncorrectToken = 10;
    public static final int DecryptFailed = 11;
    public static final int InvalidData = 12;
    public static final int OperationFailed = 13;
    /** Has an M_Status_ErrorInfo_RemoteServerFailed. */
    public static final int RemoteServerFailed = 14;
    /** Has an M_Status_ErrorInfo_CrossModule. */
    public static final int CrossModuleFailed = 15;
    /** Has an M_Status_ErrorInfo_nCErrno. */
    public static final int OSError = 16;
    /** A failure on the host's side, outside the module. */
    public static final int HostError = 17;

    private static final String[] NAMES = {
        "OK", "UnknownCommand", "InvalidParameter", "NotYetImplemented", "InvalidIDKey", "InvalidModule",
        "UnknownSlot", "AccessDenied", "TokenNotPresent", "PhysTokenNotPresent", "IncorrectToken",
        "DecryptFailed", "InvalidData", "OperationFailed", "RemoteServerFailed", "CrossModuleFailed", "OSError", "HostError"
    };

    public static String toString(long st) {
        return st >= 0 && st < NAMES.length ? NAMES[(int) st] : "Status" + st;
    }

    /** The details marshalled after status st (in M_Reply and M_StatusErrorInfo); null class for none. */
    static Class<?> infoClass(long st) {
        if (st == RemoteServerFailed) return M_Status_ErrorInfo_RemoteServerFailed.class;
        if (st == CrossModuleFailed) return M_Status_ErrorInfo_CrossModule.class;
        if (st == OSError) return M_Status_ErrorInfo_nCErrno.class;
        return null;
    }

    static void marshallInfo(MarshallContext mc, long st, Marshallable einfo) throws MarshallTypeError {
        Class<?> c = infoClass(st);
        if (c == null) return;
        if (!c.isInstance(einfo)) throw new MarshallTypeError("status " + toString(st) + " needs a " + c.getSimpleName());
        einfo.marshall(mc);
    }

    static Marshallable unmarshallInfo(UnmarshallContext uc, long st) throws UnmarshallNoDataLeft, MarshallTypeError {
        if (st == RemoteServerFailed) return new M_Status_ErrorInfo_RemoteServerFailed(uc);
        if (st == CrossModuleFailed) return new M_Status_ErrorInfo_CrossModule(uc);
        if (st == OSError) return new M_Status_ErrorInfo_nCErrno(uc);
        return null;
    }
}
