// Stand-in for the module-access library's reply from the module: the command number, the status;
// then, for status 0 (OK), the reply of that command (none for Destroy), otherwise the details that
// status has (see M_Status), if any.
package com.solrilor.nfast.marshall;

public class M_Reply implements Marshallable {
    public long cmd;
    public long status;
    public Marshallable errorinfo;
    public Marshallable reply;

    public M_Reply() {}
    public M_Reply(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        cmd = uc.pullWord();
        status = uc.pullWord();
        if (status != M_Status.OK) errorinfo = M_Status.unmarshallInfo(uc, status);
        else if (replyClass(cmd) != null) reply = (Marshallable) M_Command.construct(replyClass(cmd), uc);
    }

    /** The reply type of each command number the library sends; null for a reply with no data. */
    static Class<?> replyClass(long cmd) throws MarshallTypeError {
        switch ((int) cmd) {
            case 9: return M_Cmd_Reply_GenerateKey.class;
            case 10: return M_Cmd_Reply_GenerateKeyPair.class;
            case 11: return M_Cmd_Reply_Import.class;
            case 13: return M_Cmd_Reply_GetKeyInfo.class;
            case 14: return null;
            case 18: return M_Cmd_Reply_Export.class;
            case 24: return M_Cmd_Reply_MergeKeyIDs.class;
            case 28: return M_Cmd_Reply_GetSlotList.class;
            case 32: return M_Cmd_Reply_LoadBlob.class;
            case 129: return M_Cmd_Reply_GetKeyInfoEx.class;
        }
        throw new MarshallTypeError("unknown command " + cmd);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(cmd);
        mc.stuffWord(status);
        if (status != M_Status.OK) {
            M_Status.marshallInfo(mc, status, errorinfo);
            return;
        }
        Class<?> c = replyClass(cmd);
        if (c == null ? reply != null : !c.isInstance(reply))
            throw new MarshallTypeError("reply to command " + cmd + " needs " + (c == null ? "no data" : c.getSimpleName()));
        if (reply != null) reply.marshall(mc);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".cmd", cmd);
        pc.println(".status= " + M_Status.toString(status));
        if (errorinfo != null) pc.field(".errorinfo", errorinfo);
        if (reply != null) pc.field(".reply", reply);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
