/*
 * Tests the static helpers of nfkmUtils, which read the environment and system properties, find
 * NFAST_HOME and start processes, along with Slot.getExtendedErrorMsgs. nfkmUtils.Home and the
 * NFAST_HOME and PATH properties are shared by the whole JVM. save() captures them before each
 * test and restore() puts them back afterwards, so one test's changes cannot leak into another.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import com.solrilor.nfast.marshall.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UtilsTest
{
    /**
     * Values as they stood before the test; null means the property was not set.
     */
    private String home, prop, path;

    @Before
    public void save()
    {
        home = nfkmUtils.Home;
        prop = System.getProperty("NFAST_HOME");
        path = System.getProperty("PATH");
    }

    static void restore(String name, String value)
    {
        // A null value means the property was absent, so it is cleared: System.setProperty throws
        // NullPointerException on a null value.
        if (value == null) System.clearProperty(name); else System.setProperty(name, value);
    }

    @After
    public void restore()
    {
        nfkmUtils.Home = home;
        restore("NFAST_HOME", prop);
        restore("PATH", path);
    }

    static M_StatusErrorInfo status(long st, Marshallable einfo)
    {
        M_StatusErrorInfo s = new M_StatusErrorInfo();
        s.st = st;
        s.einfo = einfo;
        return s;
    }

    @Test
    public void extendedErrorMessages()
    {
        M_NetworkAddressFamily_Value_INET inet = new M_NetworkAddressFamily_Value_INET();
        // The cast is needed because Java bytes are signed; the expected text shows 200, so the
        // message prints the bytes as unsigned.
        inet.addr = new M_ByteBlock(new byte[] { 10, 0, 1, (byte) 200 });
        inet.port = new M_Word(9004);
        M_NetworkAddress addr = new M_NetworkAddress();
        addr.af = 2;
        addr.addr = inet;
        M_CrossModuleReason r1 = new M_CrossModuleReason(), r2 = new M_CrossModuleReason();
        r1.type = M_Status.InvalidModule;
        r2.type = M_Status.AccessDenied;
        M_Status_ErrorInfo_CrossModule cm = new M_Status_ErrorInfo_CrossModule();
        cm.reasons = new M_CrossModuleReason[] { r1, r2 };
        M_Status_ErrorInfo_RemoteServerFailed remote = new M_Status_ErrorInfo_RemoteServerFailed();
        remote.flags = M_Status_ErrorInfo_RemoteServerFailed.flags_addr;
        remote.addr = addr;
        remote.stinfo = status(M_Status.CrossModuleFailed, cm);
        // The message gives the outer status, then the address as INET=a.b.c.d:port, then the
        // nested status and each cross-module reason in array order, all separated by commas.
        assertEquals("RemoteServerFailed, INET=10.0.1.200:9004 CrossModuleFailed, InvalidModule, AccessDenied",
                Slot.getExtendedErrorMsgs(status(M_Status.RemoteServerFailed, remote)));

        M_Status_ErrorInfo_nCErrno errno = new M_Status_ErrorInfo_nCErrno();
        errno.strerr = new M_ASCIIString("No such file or directory");
        // No address flag is set, so the address is printed as "<us>". The nested OSError adds its
        // strerr text, and with stinfo null nothing follows "<us>".
        M_Status_ErrorInfo_RemoteServerFailed local = new M_Status_ErrorInfo_RemoteServerFailed();
        local.stinfo = status(M_Status.OSError, errno);
        assertEquals("RemoteServerFailed, <us> OSError, No such file or directory",
                Slot.getExtendedErrorMsgs(status(M_Status.RemoteServerFailed, local)));
        local.stinfo = null;
        assertEquals("RemoteServerFailed, <us>", Slot.getExtendedErrorMsgs(status(M_Status.RemoteServerFailed, local)));
        // A status with no error info prints as its name alone.
        assertEquals("DecryptFailed", Slot.getExtendedErrorMsgs(status(M_Status.DecryptFailed, null)));
    }

    @Test
    public void getenvReadsTheEnvironment()
    {
        assertEquals(System.getenv("PATH"), nfkmUtils.getenv("PATH"));
        // An unset variable gives an empty string, not null.
        assertEquals("", nfkmUtils.getenv("NFKM_TEST_UNSET_VARIABLE"));
        // A name that would change the shell command is refused rather than run.
        assertEquals("", nfkmUtils.getenv("PATH;x"));
        // An empty name also gives an empty string.
        assertEquals("", nfkmUtils.getenv(""));
    }

    @Test
    public void systemPropertyWinsOverEnvironment()
    {
        // A system property overrides the environment variable, even when it is empty. Once it is
        // cleared, the environment value is used again.
        System.setProperty("PATH", "/from/property");
        assertEquals("/from/property", nfkmUtils.getVariableValue("PATH"));
        System.setProperty("PATH", "");
        assertEquals("", nfkmUtils.getVariableValue("PATH"));
        System.clearProperty("PATH");
        assertEquals(System.getenv("PATH"), nfkmUtils.getVariableValue("PATH"));
    }

    @Test
    public void preloadedObjectsGetTheTokensFile() throws Exception
    {
        String tf = System.getProperty("NFAST_NFKM_TOKENSFILE");
        // The value holds a space and a semicolon. printf prints the quoted variable as one
        // argument, so the line read back shows the child's environment got it unchanged.
        System.setProperty("NFAST_NFKM_TOKENSFILE", "/tmp/a b;c");
        try {
            Process p = nfkmUtils.execWithPreloadedObjects("printf %s \"$NFAST_NFKM_TOKENSFILE\"");
            assertEquals("/tmp/a b;c", new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream())).readLine());
            assertEquals(0, p.waitFor());
        } finally {
            restore("NFAST_NFKM_TOKENSFILE", tf);
        }
    }

    @Test
    public void nFastHomeIsFoundOnceAndDefaults()
    {
        // Clearing Home forces a new lookup. The next call keeps the cached value even after the
        // property changes.
        nfkmUtils.Home = null;
        System.setProperty("NFAST_HOME", "/x/nfast");
        assertEquals("/x/nfast", nfkmUtils.nFastHome());
        System.setProperty("NFAST_HOME", "/y/nfast");
        assertEquals("/x/nfast", nfkmUtils.nFastHome());
        nfkmUtils.Home = null;
        // An empty property falls back to /opt/nfast.
        System.setProperty("NFAST_HOME", "");
        assertEquals("/opt/nfast", nfkmUtils.nFastHome());
    }
}
