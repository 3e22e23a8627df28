/*
 * Stand-in nfkmcmdadp: the getinfo session. Each line asks for one piece of information about the
 * world, computed from the world files and the stand-in module.
 */
package standin;

import com.solrilor.km.marshall.*;
import com.solrilor.nfast.marshall.*;

import java.util.*;

public class GetInfoCmds
{
    static boolean run(Adp a) throws Exception
    {
        if (!a.command.equals("getinfo")) return false;
        a.send("INIT");
        for (;;) {
            Map<String, String> f = Adp.fields(a.read());
            String what = f.get("");
            if (what.equals("WORLDINFO")) a.done("data=" + hex(worldInfo(partials(f))));
            else if (what.equals("MODULEINFO")) a.done("data=" + hex(moduleInfo(partials(f))));
            else if (what.equals("SLOTINFO")) a.done("data=" + hex(slotInfo(partials(f))));
            else if (what.equals("CARDINFO")) {
                List<Marshallable> l = new ArrayList<Marshallable>();
                for (String n : Adp.files("card_"))
                    if (!f.containsKey("ocsid") || n.equals("card_" + f.get("ocsid")))
                        l.add(new NFKM_CardSet(Adp.readFile(n)));
                a.done(list(l));
            } else if (what.equals("KEYLIST") || what.equals("KEYINFO") || what.equals("KEYSUMMARY")) {
                List<Marshallable> l = new ArrayList<Marshallable>();
                for (NFKM_Key k : keys(f.get("appname"), f.get("keyident"))) {
                    if (what.equals("KEYLIST")) l.add(new NFKM_KeyIdent(k.appname, k.ident));
                    else {
                        if (what.equals("KEYSUMMARY")) k.privblob = k.pubblob = k.privblobrecov = null;
                        l.add(k);
                    }
                }
                a.done(list(l));
            } else if (what.equals("STARTEXISTING")) a.done(Preload.start(a, f));
            else if (!WorldCmds.info(a, f) && !KeyCmds.info(a, f) && !AppKeyCmds.info(a, f) && !Preload.info(a, f)) {
                a.error("command", "InvalidParameter", "Unknown request " + what);
                a.done("");
            }
        }
    }

    static String hex(Marshallable m) throws MarshallTypeError
    {
        return Device.hex(Adp.marshall(m));
    }

    /** "numobjects=N data=HEX" for a list of records. */
    static String list(List<? extends Marshallable> l) throws MarshallTypeError
    {
        MarshallContext mc = new MarshallContext();
        for (Marshallable m : l) m.marshall(mc);
        return "numobjects=" + l.size() + " data=" + Device.hex(mc.getBytes());
    }

    static NFKM_PartialCardsets partials(Map<String, String> f) throws Exception
    {
        return f.containsKey("data") ? new NFKM_PartialCardsets(new UnmarshallContext(Device.unhex(f.get("data"))))
                : new NFKM_PartialCardsets();
    }

    /** The recorded keys of that application and ident (null for any). */
    public static List<NFKM_Key> keys(String appname, String ident) throws Exception
    {
        List<NFKM_Key> l = new ArrayList<NFKM_Key>();
        for (String n : Adp.files("key_")) {
            NFKM_Key k = new NFKM_Key(Adp.readFile(n));
            if ((appname == null || appname.equals(k.appname.s)) && (ident == null || ident.equals(k.ident.s)))
                l.add(k);
        }
        return l;
    }

    static M_Hash hash(byte[] b)
    {
        M_Hash h = new M_Hash();
        h.value = b == null ? new byte[20] : b;
        return h;
    }

    static M_ByteBlock block()
    {
        return new M_ByteBlock(new byte[0]);
    }

    /** The world's record with the module, or a full record of zeroes when there is no world. */
    static NFKM_WorldInfo worldInfo(NFKM_PartialCardsets pcs) throws Exception
    {
        NFKM_WorldInfo w = Adp.world();
        if (w == null) {
            M_Hash z = hash(null);
            M_ClientID cid = new M_ClientID();
            cid.value = new byte[20];
            w = new NFKM_WorldInfo(new NFKM_ChangeInfo(), 0, z, z, z, z, z, block(), new NFKM_WorldInternalDataPointer(),
                    cid, z, z, 0, 0, z, block(), z, block(), z, block(), z, block(), new NFKM_Time((java.util.Date) null),
                    0, 0, 0, 0, 0, 0, block(), z, block(), 0, block(), new NFKM_String(""), block(), block(), block());
            w.existingobjects = new NFKM_ExistingObjectInfo[0];
        }
        w.modules = new NFKM_ModuleInfo[] { moduleInfo(pcs) };
        Preload.existing(w);
        return w;
    }

    static NFKM_ModuleInfo moduleInfo(final NFKM_PartialCardsets pcs) throws Exception
    {
        final NFKM_WorldInfo w = Adp.world();
        return Device.with(new Device.Op<NFKM_ModuleInfo>() {
            public NFKM_ModuleInfo run(Device.State s) throws Exception {
                NFKM_ModuleInfo m = new NFKM_ModuleInfo(new M_ModuleID(1), new NFKM_ChangeInfo(), s.modstate,
                        s.shareTarget ? NFKM_ModuleInfo.flags_ShareTarget : 0, new NFKM_String(s.esn),
                        hash(w != null && s.modstate == NFKM_ModuleState.Usable ? w.hkm.value : null),
                        new NFKM_ModuleInternalDataPointer(), 0);
                m.slots = new NFKM_SlotInfo[] { slotInfo(s, pcs) };
                return m;
            }
        });
    }

    static NFKM_SlotInfo slotInfo(final NFKM_PartialCardsets pcs) throws Exception
    {
        return Device.with(new Device.Op<NFKM_SlotInfo>() {
            public NFKM_SlotInfo run(Device.State s) throws Exception {
                return slotInfo(s, pcs);
            }
        });
    }

    /**
     * What slot 0 holds: empty, a blank card, a card of a set still being written (one of pcs),
     * an admin card of this world, a card of a recorded set, or a card that nothing here knows.
     */
    static NFKM_SlotInfo slotInfo(Device.State s, NFKM_PartialCardsets pcs) throws Exception
    {
        NFKM_SlotInfo si = new NFKM_SlotInfo();
        si.shareno = new M_Word(0);
        si.partialtag = new M_Word(0);
        Device.Card c = s.slotCard();
        if (c == null) si.slotstate = 2;
        else if (c.cardset == null) si.slotstate = 3;
        else {
            si.shareno = new M_Word(c.shareno);
            si.slotstate = 6;
            for (NFKM_PartialCardset p : pcs.pcs == null ? new NFKM_PartialCardset[0] : pcs.pcs)
                if (Arrays.equals(p.h.value, c.cardset)) {
                    si.slotstate = 8;
                    si.partialtag = p.tag;
                }
            NFKM_WorldInfo w = Adp.world();
            if (si.slotstate == 6 && c.admin && w != null && Arrays.equals(c.cardset, w.hknso.value)) si.slotstate = 4;
            if (si.slotstate == 6 && !c.admin && (si.cardset = Adp.cardSet(c.cardset)) != null) si.slotstate = 5;
        }
        return si;
    }
}
