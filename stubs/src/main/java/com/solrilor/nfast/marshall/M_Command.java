// Stand-in for the module-access library's command to the module: the command number, flags, the
// certificates when flags has flags_certs, then the arguments of that command.
package com.solrilor.nfast.marshall;

public class M_Command implements Marshallable {
    public static final int flags_certs = 1;

    public long cmd;
    public long flags;
    public M_CertificateList certs;
    public Marshallable args;

    public M_Command() {}
    public M_Command(long cmd, long flags, Marshallable args) { this.cmd = cmd; this.flags = flags; this.args = args; }
    public M_Command(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        cmd = uc.pullWord();
        flags = uc.pullWord();
        if ((flags & flags_certs) != 0) certs = new M_CertificateList(uc);
        args = (Marshallable) construct(argsClass(cmd), uc);
    }

    /** The arguments type of each command number the library sends. */
    static Class<?> argsClass(long cmd) throws MarshallTypeError {
        switch ((int) cmd) {
            case 9: return M_Cmd_Args_GenerateKey.class;
            case 10: return M_Cmd_Args_GenerateKeyPair.class;
            case 11: return M_Cmd_Args_Import.class;
            case 13: return M_Cmd_Args_GetKeyInfo.class;
            case 14: return M_Cmd_Args_Destroy.class;
            case 18: return M_Cmd_Args_Export.class;
            case 24: return M_Cmd_Args_MergeKeyIDs.class;
            case 28: return M_Cmd_Args_GetSlotList.class;
            case 32: return M_Cmd_Args_LoadBlob.class;
            case 129: return M_Cmd_Args_GetKeyInfoEx.class;
        }
        throw new MarshallTypeError("unknown command " + cmd);
    }

    /** new c(uc), passing on the constructor's exceptions. */
    static Object construct(Class<?> c, UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        try {
            return c.getConstructor(UnmarshallContext.class).newInstance(uc);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof UnmarshallNoDataLeft) throw (UnmarshallNoDataLeft) t;
            if (t instanceof MarshallTypeError) throw (MarshallTypeError) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        Class<?> c = argsClass(cmd);
        if (!c.isInstance(args)) throw new MarshallTypeError("command " + cmd + " needs " + c.getSimpleName());
        mc.stuffWord(cmd);
        mc.stuffWord(flags);
        if ((flags & flags_certs) != 0) mc.put(certs, "Field certs of M_Command");
        args.marshall(mc);
    }
    public void printout(PrintoutContext pc) {
        pc.field(".cmd", cmd);
        pc.field(".flags", flags);
        if ((flags & flags_certs) != 0) pc.field(".certs", certs);
        pc.field(".args", args);
    }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
