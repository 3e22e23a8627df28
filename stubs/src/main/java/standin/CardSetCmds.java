/*
 * Stand-in nfkmcmdadp: the operator card set commands. A set's ident is its logical token hash
 * (hkltu); its cards are Device.Card with that ident, numbered from 1, and its record is the
 * world file card_<ident>. Loading a set makes its logical token, an object of the client.
 */
package standin;

import com.solrilor.km.marshall.*;
import com.solrilor.nfast.marshall.*;

import java.util.*;

public class CardSetCmds
{
    /** Runs the command if it is one of these; false otherwise. */
    static boolean run(Adp a) throws Exception
    {
        String c = a.command;
        if (c.equals("createocs")) createocs(a);
        else if (c.equals("loadocs")) loadocs(a);
        else if (c.equals("replaceocs")) replaceocs(a);
        else if (c.equals("erasecard")) erasecard(a);
        else if (c.equals("discardocs")) {
            if (!Adp.deleteFile("card_" + a.arg("ocsid")))
                throw a.fatal("command", "InvalidParameter", "There is no such card set");
            a.done("");
        } else if (c.equals("changepp") || c.equals("checkpp")) changepp(a);
        else if (c.equals("recoverpp")) recoverpp(a);
        else return false;
        return true;
    }

    static boolean ppOk(Device.Card c, String pp)
    {
        return c.pphash == null ? pp.length() == 0 : Arrays.equals(c.pphash, Device.sha1(pp));
    }

    /** Asks for the card's passphrase until it is right, while the library lets the command go on. */
    static void checkPP(Adp a, Device.Card c, String what) throws Exception
    {
        while (!ppOk(c, c.pphash == null ? "" : a.reqPP("load")))
            if (!a.error("card", "DecryptFailed", "Incorrect passphrase for this " + what))
                throw new Adp.Failure("Incorrect passphrase");
    }

    /** The hash kept for a passphrase; none when it is empty. */
    static byte[] ppHash(String pp)
    {
        return pp.length() == 0 ? null : Device.sha1(pp);
    }

    /** The record of the set an operator card belongs to, or null. */
    static NFKM_CardSet setOf(Device.Card c) throws Exception
    {
        return c.cardset == null || c.admin ? null : Adp.cardSet(c.cardset);
    }

    /** Whether l holds the card c, or (byShare) a card of the same share. */
    static boolean has(List<Device.Card> l, Device.Card c, boolean byShare)
    {
        for (Device.Card x : l) if (byShare ? x.shareno == c.shareno : x.name.equals(c.name)) return true;
        return false;
    }

    /**
     * In a strict-FIPS world a card is written only for a client with its FIPS authorization
     * loaded: with strictfips140=1 the library sends CLIENTID after INIT, naming its FIPS auth key.
     */
    static void fipsAuth(Adp a) throws Exception
    {
        NFKM_WorldInfo w = Adp.world();
        if (a.intArg("strictfips140", 0) == 0) {
            if (w != null && (w.flags & NFKM_WorldInfo.flags_StrictFIPS140) != 0)
                throw a.fatal("world", "AccessDenied", "This world is strict FIPS 140: load the FIPS authorization first");
            return;
        }
        a.send("INIT");
        final Map<String, String> f = Adp.fields(a.read());
        boolean ok = Device.with(s -> {
            Device.Obj o = s.get(f.get("clientid"), Long.parseLong(f.get("fipskeyid")));
            return o != null && o.kind.equals("fipsauth");
        });
        if (!ok) throw a.fatal("world", "AccessDenied", "The FIPS authorization key is not loaded");
    }

    /**
     * Asks for k distinct cards of the set ident (or, when null, of the set of the first card
     * given), each with its passphrase, and puts them in got. A wrong card or passphrase is an
     * error, and the card is asked for again when the library answers CONT.
     */
    static NFKM_CardSet loadCards(Adp a, byte[] ident, List<Device.Card> got) throws Exception
    {
        NFKM_CardSet cs = ident == null ? null : Adp.cardSet(ident);
        if (ident != null && cs == null) throw a.fatal("command", "InvalidParameter", "There is no such card set");
        while (cs == null || got.size() < cs.k.value) {
            Device.Card c = a.reqCard("oper", "load", got.size(), cs == null ? 0 : (int) cs.k.value, null);
            if (c == null) throw new Adp.Failure("Not enough cards were given");
            NFKM_CardSet of = setOf(c);
            String why = of == null ? "This is not an operator card of this world"
                    : cs != null && !Arrays.equals(c.cardset, cs.hkltu.value) ? "This card is of another card set"
                    : has(got, c, true) ? "This card has already been loaded" : null, code = "IncorrectToken";
            if (why == null && !ppOk(c, c.pphash == null ? "" : a.reqPP("load"))) {
                why = "Incorrect passphrase for this card";
                code = "DecryptFailed";
            }
            if (why == null) {
                got.add(c);
                cs = of;
            } else if (!a.error("card", code, why)) throw new Adp.Failure(why);
        }
        return cs;
    }

    /**
     * Asks for n cards to become the cards of set ident, with a name and a passphrase each. A
     * new set is announced on the first request and its cards are written at once; otherwise
     * they are returned for the caller to write.
     */
    static List<Device.Card> newCards(Adp a, byte[] ident, int n, boolean isNew, byte[] share) throws Exception
    {
        List<Device.Card> l = new ArrayList<Device.Card>();
        while (l.size() < n) {
            Device.Card c = a.reqCard("oper", "create", l.size(), n, isNew && l.isEmpty() ? ident : null);
            if (c == null) throw new Adp.Failure("No card for operator card " + (l.size() + 1));
            if (has(l, c, false)) {
                if (!a.error("card", "IncorrectToken", "This card is already one of the set being written"))
                    throw new Adp.Failure("Card written twice");
                continue;
            }
            c.cardset = ident;
            c.admin = false;
            c.shareno = l.size() + 1;
            c.cardname = a.reqCardName();
            c.pphash = ppHash(a.reqPP("create"));
            c.share = share;
            if (isNew) Adp.writeCard(c);
            l.add(c);
        }
        return l;
    }

    static NFKM_UTF8String[] names(List<Device.Card> l)
    {
        NFKM_UTF8String[] r = new NFKM_UTF8String[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = new NFKM_UTF8String(l.get(i).cardname);
        return r;
    }

    static void createocs(Adp a) throws Exception
    {
        int k = a.intArg("k", 1), n = a.intArg("n", 1);
        if (k < 1 || k > n) throw a.fatal("command", "InvalidParameter", "A card set needs 1 <= k <= n");
        fipsAuth(a);
        byte[] ident = Device.random(20);
        List<Device.Card> cards = newCards(a, ident, n, true, Device.random(20));
        long flags = (a.intArg("persistent", 0) != 0 ? NFKM_CardSet.flags_Persistent : 0)
                | (a.intArg("recovery", 0) != 0 ? NFKM_CardSet.flags_PINRecoveryRequired : 0)
                | (a.intArg("remote", 0) != 0 ? NFKM_CardSet.flags_RemoteEnabled : 0);
        Adp.writeFile("card_" + Device.hex(ident), new NFKM_CardSet(new NFKM_UTF8String(a.arg("name", "")), n, k,
                names(cards), GetInfoCmds.hash(ident), flags, a.intArg("timeout", 0),
                new NFKM_CardSetInternalDataPointer(), new NFKM_Time()));
        a.done("ocsid=" + Device.hex(ident));
    }

    /** INIT, then CLIENTID names the client; the cards are loaded and its logical token made. */
    static void loadocs(Adp a) throws Exception
    {
        a.send("INIT");
        final String client = Adp.fields(a.read()).get("clientid");
        final NFKM_CardSet cs = loadCards(a, Device.unhex(a.arg("ocsid", "")), new ArrayList<Device.Card>());
        long id = Device.with(s -> {
            Device.Obj o = s.add(client, "logtoken");
            o.cardset = o.hash = cs.hkltu.value;
            return o.id;
        });
        a.done("logtokenid=" + id);
    }

    /**
     * The library names the set only when asked with REQCARDSET, after which it refuses cards; so
     * k cards of a set are loaded, n new ones asked for, and they are written once the set named
     * is the one loaded.
     */
    static void replaceocs(Adp a) throws Exception
    {
        List<Device.Card> old = new ArrayList<Device.Card>();
        NFKM_CardSet cs = loadCards(a, null, old);
        List<Device.Card> cards = newCards(a, cs.hkltu.value, (int) cs.n.value, false, old.get(0).share);
        Map<String, String> r = a.ask("REQCARDSET");
        if (!r.get("").equals("CARDSET") || !Device.hex(cs.hkltu.value).equals(r.get("ocsid")))
            throw a.fatal("card", "IncorrectToken", "The cards loaded are not of the card set to replace");
        for (Device.Card c : cards) Adp.writeCard(c);
        cs.names = names(cards);
        Adp.writeFile("card_" + Device.hex(cs.hkltu.value), cs);
        a.done("");
    }

    static void erasecard(Adp a) throws Exception
    {
        fipsAuth(a);
        Device.Card c = a.namedCard();
        c.cardset = c.pphash = c.share = null;
        c.admin = false;
        c.cardname = "";
        c.shareno = 0;
        Adp.writeCard(c);
        a.done("");
    }

    /** checkpp and changepp: the card's passphrase is asked until right; changepp then sets a new one. */
    static void changepp(Adp a) throws Exception
    {
        Device.Card c = a.namedCard();
        if (c.cardset == null) throw a.fatal("card", "IncorrectToken", "The card is blank");
        checkPP(a, c, "card");
        if (a.command.equals("changepp")) {
            c.pphash = ppHash(a.reqPP("create"));
            Adp.writeCard(c);
        }
        a.done("");
    }

    /**
     * With the admin quorum loaded, gives a card (multiple=1: every card of its set) a new
     * passphrase without the old one. The world and the card's set must allow it.
     */
    static void recoverpp(Adp a) throws Exception
    {
        NFKM_WorldInfo w = Adp.world();
        if (w == null || (w.flags & NFKM_WorldInfo.flags_PINRecovery) == 0)
            throw a.fatal("world", "AccessDenied", "This world does not allow passphrase recovery");
        WorldCmds.loadAdminQuorum(a);
        boolean all = a.intArg("multiple", 0) != 0;
        NFKM_CardSet cs = null;
        List<Device.Card> done = new ArrayList<Device.Card>();
        while (cs == null || all && done.size() < cs.n.value) {
            Device.Card c = a.reqCard("oper", "changepp", done.size(), all && cs != null ? (int) cs.n.value : 1, null);
            if (c == null) throw new Adp.Failure("Not enough cards were given");
            NFKM_CardSet of = setOf(c);
            String why = of == null ? "This is not an operator card of this world"
                    : cs != null && !Arrays.equals(c.cardset, cs.hkltu.value) ? "This card is of another card set"
                    : (of.flags & NFKM_CardSet.flags_PINRecoveryRequired) == 0 ? "This card set's passphrases cannot be recovered"
                    : has(done, c, false) ? "This card has already been done" : null;
            if (why != null) {
                if (!a.error("card", "IncorrectToken", why)) throw new Adp.Failure(why);
                continue;
            }
            c.pphash = ppHash(a.reqPP("create"));
            Adp.writeCard(c);
            done.add(c);
            cs = of;
        }
        a.done("");
    }
}
