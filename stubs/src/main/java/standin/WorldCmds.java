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
        { 0x0001, NFKM_WorldInfo.flags_StrictFIPS140 },
        { 0x0002, NFKM_WorldInfo.flags_Recovery },
        { 0x0008, NFKM_WorldInfo.flags_PINRecovery },
        { 0x0010, NFKM_WorldInfo.flags_RTC },
        { 0x0020, NFKM_WorldInfo.flags_NVRAM },
        { 0x0040, NFKM_WorldInfo.flags_SEEDebug },
        { 0x0080, NFKM_WorldInfo.flags_SEEDebugForAll },
        { 0x0200, NFKM_WorldInfo.flags_ForeignTokenOpen },
    };

    /** Runs the command if it is one of these; false otherwise. */
    static boolean run(Adp a) throws Exception
    {
        if (a.command.equals("initsw")) initsw(a);
        else if (a.command.equals("initmodule") || a.command.equals("erasemodule")) {
            final boolean init = a.command.equals("initmodule");
            final boolean shareTarget = a.intArg("sharetarget", 0) != 0;
            Device.with(new Device.Op<Object>() {
                public Object run(Device.State s) {
                    s.modstate = init ? NFKM_ModuleState.InitMode : NFKM_ModuleState.Uninitialized;
                    s.shareTarget = init && shareTarget;
                    s.objects.clear();
                    return null;
                }
            });
            a.done("");
        } else if (a.command.equals("erasesw")) {
            NFKM_WorldInfo w = Adp.world();
            for (String n : Adp.files("")) Adp.deleteFile(n);
            Device.with(new Device.Op<Object>() {
                public Object run(Device.State s) {
                    s.modstate = NFKM_ModuleState.InitMode;
                    return null;
                }
            });
            a.done("string=" + (w == null ? "" : Device.hex(w.hkm.value)));
        } else if (a.command.equals("replaceacs")) {
            loadAdminQuorum(a);
            int k = a.intArg("k", 1), n = a.intArg("n", 1);
            byte[] acs = writeAdminCards(a, n);
            NFKM_WorldInfo w = Adp.world();
            w.hknso = GetInfoCmds.hash(acs);
            w.acs_k = new M_Word(k);
            w.acs_n = new M_Word(n);
            Adp.writeFile("world", w);
            a.done("");
        } else if (a.command.equals("loadadminkeys")) loadAdminKeys(a);
        else if (a.command.equals("loadfipsauth")) loadFipsAuth(a);
        else return false;
        return true;
    }

    /** Answers a getinfo request if it is one of these; false otherwise. */
    static boolean info(Adp a, Map<String, String> f) throws Exception
    {
        if (!f.get("").equals("DELGCERT")) return false;
        NFKM_WorldInfo w = Adp.world();
        byte[] h = w == null ? null : keyHash(w, Integer.parseInt(f.get("enum")));
        if (h == null) {
            a.error("command", "InvalidParameter", "No delegation certificate " + f.get("enum") + " in this world");
            a.done("");
        } else {
            // The admin key vouches for the world key: signer's hash, then the key's hash as the body.
            M_KeyHash signer = new M_KeyHash();
            signer.value = w.hknso.value;
            a.done("data=" + GetInfoCmds.hex(new M_Certificate(signer, 2, new M_ByteBlock(h))));
        }
        return true;
    }

    /**
     * The hash of world key number id (SecurityWorld.NFKM_K*, 150 the FIPS delegation), or null
     * when the world has no such key.
     */
    static byte[] keyHash(NFKM_WorldInfo w, int id)
    {
        M_Hash[] keys = { w.hknso, w.hkm, w.hkra, w.hkp, w.hknv, w.hkrtc, w.hkfips, w.hkmc, w.hkre, w.hkdsee, w.hkfto };
        M_Hash h = id == 150 ? w.hkfips : id >= 0 && id < keys.length ? keys[id] : null;
        return h == null || Arrays.equals(h.value, new byte[20]) ? null : h.value;
    }

    /** Makes objects of the given kinds and hashes for the client named by the CLIENTID line. */
    static long[] addObjects(Adp a, final String[] kinds, final byte[][] hashes) throws Exception
    {
        Map<String, String> f = Adp.fields(a.read());
        if (!f.get("").equals("CLIENTID")) throw new Adp.Failure("CLIENTID expected, not " + f.get(""));
        final String owner = f.get("clientid");
        return Device.with(new Device.Op<long[]>() {
            public long[] run(Device.State s) {
                long[] ids = new long[kinds.length];
                for (int i = 0; i < ids.length; i++) {
                    Device.Obj o = s.add(owner, kinds[i]);
                    o.hash = hashes[i];
                    ids[i] = o.id;
                }
                return ids;
            }
        });
    }

    /**
     * Loads the admin quorum, then makes the asked-for world keys as objects of the client. They
     * last until the library closes our input.
     */
    static void loadAdminKeys(Adp a) throws Exception
    {
        NFKM_WorldInfo w = Adp.world();
        String[] nums = a.arg("string", "").trim().split("[ +]+");
        if (nums[0].length() == 0) nums = new String[0];
        byte[][] hashes = new byte[nums.length][];
        String[] kinds = new String[nums.length];
        for (int i = 0; i < nums.length; i++) {
            kinds[i] = "adminkey";
            if (w == null || (hashes[i] = keyHash(w, Integer.parseInt(nums[i]))) == null)
                throw a.fatal("command", "InvalidParameter", "The world has no key " + nums[i]);
        }
        loadAdminQuorum(a);
        a.send("INIT");
        final long[] ids = addObjects(a, kinds, hashes);
        MarshallContext mc = new MarshallContext();
        for (long id : ids) new M_KeyID(id).marshall(mc);
        a.done("numobjects=" + ids.length + " data=" + Device.hex(mc.getBytes()));
        try {
            for (;;) a.read();
        } catch (Adp.Closed e) {
            Device.with(new Device.Op<Object>() {
                public Object run(Device.State s) {
                    for (long id : ids) s.objects.remove(id);
                    return null;
                }
            });
            throw e;
        }
    }

    /**
     * Checks the admin card in slot=/ic= and its passphrase, then makes the FIPS auth key and its
     * logical token for the client.
     */
    static void loadFipsAuth(Adp a) throws Exception
    {
        final NFKM_WorldInfo w = Adp.world();
        if (w == null || (w.flags & NFKM_WorldInfo.flags_StrictFIPS140) == 0)
            throw a.fatal("command", "InvalidParameter", "The world is not in strict FIPS 140 mode");
        Device.Card c = a.namedCard();
        if (!c.admin || !Arrays.equals(c.cardset, w.hknso.value))
            throw a.fatal("card", "IncorrectToken", "This card is not an admin card of this world");
        CardSetCmds.checkPP(a, c, "admin card");
        a.send("INIT");
        long[] ids = addObjects(a, new String[] { "fipsauth", "logtoken" },
                new byte[][] { w.hkfips.value, Device.sha1(w.hknso.value, w.hkfips.value) });
        a.done("fipskeyid=" + ids[0] + " fipsltid=" + ids[1]);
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
            c.shareno = i + 1;
            c.cardname = "";
            c.pphash = Device.sha1(a.reqPP("create"));
            Adp.writeCard(c);
        }
        return ident;
    }

    /**
     * Asks for k cards of the world's admin card set, each with its passphrase. A card that is not
     * one of them, one already given, or a wrong passphrase is an error, and the card is asked for
     * again when the library answers CONT.
     */
    static void loadAdminQuorum(Adp a) throws Exception
    {
        NFKM_WorldInfo w = Adp.world();
        if (w == null) throw a.fatal("world", "InvalidState", "There is no security world");
        int k = (int) w.acs_k.value;
        Set<Integer> used = new HashSet<Integer>();
        for (int i = 0; i < k;) {
            Device.Card c = a.reqCard("admin", "load", i, k, null);
            if (c == null) throw new Adp.Failure("Not enough admin cards were given");
            String why = c.cardset == null || !c.admin || !Arrays.equals(c.cardset, w.hknso.value)
                    ? "This card is not an admin card of this world"
                    : used.contains(c.shareno) ? "This admin card has already been loaded" : null;
            String code = "IncorrectToken";
            if (why == null && !Arrays.equals(Device.sha1(a.reqPP("load")), c.pphash)) {
                why = "Incorrect passphrase for this admin card";
                code = "DecryptFailed";
            }
            if (why == null) {
                used.add(c.shareno);
                i++;
            } else if (!a.error("card", code, why)) throw new Adp.Failure(why);
        }
    }

    static void initsw(Adp a) throws Exception
    {
        if (state().modstate != NFKM_ModuleState.InitMode)
            throw a.fatal("module", "InvalidState", "The module is not in initialisation mode");
        int k = a.intArg("k", 1), n = a.intArg("n", 1);
        long iwf = Long.parseLong(a.arg("flags", "0"));
        long flags = NFKM_WorldInfo.flags_Initialized;
        for (long[] f : FLAGS) if ((iwf & f[0]) != 0) flags |= f[1];
        byte[] acs = writeAdminCards(a, n);
        final boolean keepShareTarget = !a.args.containsKey("sharetarget");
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
                s.modstate = NFKM_ModuleState.Usable;
                if (!keepShareTarget) s.shareTarget = shareTarget;
                return null;
            }
        });
        a.done("");
    }
}
