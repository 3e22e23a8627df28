/*
 * Stand-in nfkmcmdadp: the world and module administration commands. The admin card set's ident
 * is the world's hknso; its cards are Device.Card with admin set.
 */
package standin;

import com.solrilor.km.marshall.*;
import com.solrilor.nfast.marshall.*;

import java.util.*;

public class WorldCmds
{
    /** WorldInfo flags, as SecurityWorld reads them, by the InitSW flag bit that asks for them. */
    static final long[][] FLAGS = {
        { 0x0001, 0x100000 },   // strict FIPS 140
        { 0x0002, 0x40000 },    // key recovery
        { 0x0008, 0x800000 },   // passphrase recovery
        { 0x0010, 0x1000000 },  // RTC key
        { 0x0020, 0x2000000 },  // NVRAM key
        { 0x0040, 0x4000000 },  // SEE debug key
        { 0x0080, 0x8000000 },  // SEE debug always
        { 0x0200, 0x10000000 }, // FTO key
    };

    /** Runs the command if it is one of these; false otherwise. */
    static boolean run(Adp a) throws Exception
    {
        if (a.command.equals("initsw")) initsw(a);
        else return false;
        return true;
    }

    /** Answers a getinfo request if it is one of these; false otherwise. */
    static boolean info(Adp a, Map<String, String> f) throws Exception
    {
        return false;
    }

    static Device.State state() throws Exception
    {
        return Device.with(new Device.Op<Device.State>() {
            public Device.State run(Device.State s) { return s; }
        });
    }

    static M_Hash newHash(boolean wanted)
    {
        return GetInfoCmds.hash(wanted ? Device.random(20) : null);
    }

    /**
     * Writes n admin cards of a new set on the card in the slot, each with its passphrase, and
     * returns the set's ident.
     */
    static byte[] writeAdminCards(Adp a, int n) throws Exception
    {
        byte[] ident = Device.random(20);
        for (int i = 0; i < n; i++) {
            Device.Card c = a.reqCard("admin", "create", i, n, i == 0 ? ident : null);
            if (c == null) throw new Adp.Failure("No card for admin card " + (i + 1));
            if (c.cardset != null && Arrays.equals(c.cardset, ident)) {
                if (!a.error("card", "InvalidParameter", "This card is already part of the set being written"))
                    throw new Adp.Failure("Card written twice");
                i--;
                continue;
            }
            c.cardset = ident;
            c.admin = true;
            c.shareno = i;
            c.cardname = "";
            c.pphash = Device.sha1(a.reqPP("create"));
            Adp.writeCard(c);
        }
        return ident;
    }

    static void initsw(Adp a) throws Exception
    {
        if (state().modstate != Device.INITMODE)
            throw a.fatal("module", "InvalidState", "The module is not in initialisation mode");
        int k = a.intArg("k", 1), n = a.intArg("n", 1);
        long iwf = a.args.containsKey("flags") ? Long.parseLong(a.arg("flags"))
                : (a.intArg("recovery", 0) != 0 ? 2 : 0) | (a.intArg("strictfips140", 0) != 0 ? 1 : 0);
        long flags = GetInfoCmds.INITIALISED;
        for (long[] f : FLAGS) if ((iwf & f[0]) != 0) flags |= f[1];
        byte[] acs = writeAdminCards(a, n);
        final boolean shareTarget = a.intArg("sharetarget", 0) != 0;
        final String esn = state().esn;
        M_ClientID none = new M_ClientID();
        none.value = new byte[20];
        NFKM_WorldInfo w = new NFKM_WorldInfo(new NFKM_ChangeInfo(), flags, GetInfoCmds.hash(acs), newHash(true),
                newHash(true), newHash((iwf & 2) != 0), newHash((iwf & 2) != 0), GetInfoCmds.block(),
                new NFKM_WorldInternalDataPointer(), none, newHash((iwf & 1) != 0), newHash(true), n, k,
                newHash((iwf & 8) != 0), GetInfoCmds.block(), newHash((iwf & 0x20) != 0), GetInfoCmds.block(),
                newHash((iwf & 0x10) != 0), GetInfoCmds.block(), newHash((iwf & 0x40) != 0), GetInfoCmds.block(),
                new NFKM_Time(), a.intArg("tm", k), a.intArg("tr", k), a.intArg("tp", k), a.intArg("tnv", k),
                a.intArg("trtc", k), a.intArg("tdsee", k), GetInfoCmds.block(), newHash((iwf & 0x200) != 0),
                GetInfoCmds.block(), a.intArg("tfto", k), GetInfoCmds.block(), new NFKM_String(esn),
                GetInfoCmds.block(), GetInfoCmds.block(), GetInfoCmds.block());
        w.modules = new NFKM_ModuleInfo[0];
        w.existingobjects = new NFKM_ExistingObjectInfo[0];
        Adp.writeFile("world", w);
        Device.with(new Device.Op<Object>() {
            public Object run(Device.State s) {
                s.modstate = Device.USABLE;
                s.shareTarget = shareTarget;
                return null;
            }
        });
        a.done("");
    }
}
