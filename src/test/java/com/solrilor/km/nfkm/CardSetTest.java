/*
 * Exercises the card-set operations of SecurityWorld and CardSet against the device that Fixture
 * rebuilds before each test. Each test first calls world to initialise a world with one admin card
 * in slot 0 of the first module. It then drives creation, loading, erasing, replacement and
 * passphrase changes through Fixture.Script callbacks, which insert the queued cards and return
 * the queued passphrases and names. Calls made without a script take their cards and passphrases
 * from the shared cb given to the SecurityWorld. Results are checked through the errors and
 * requests each script records, the slot state after a card is inserted, and the sets the world
 * reports.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;

import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class CardSetTest
{
    /**
     * Assigned by world, which every test calls before touching these fields.
     */
    SecurityWorld sw;
    Module m;
    Slot slot;
    /**
     * Callback the world is built with; scriptless calls such as the plain createCardSet, load,
     * checkPP and loadFipsAuth take what is queued here.
     */
    Fixture.Script cb = new Fixture.Script();

    @Before
    public void setUp() throws Exception
    {
        Fixture.setUp();
        // a1 becomes the admin card in world, o1 to o3 carry operator sets, and x1 serves as a
        // spare that some tests leave blank and others write.
        Fixture.newCards("a1", "o1", "o2", "o3", "x1");
    }

    /** A world with one admin card a1 (passphrase "a"), whose callback is cb. */
    void world(boolean ppRecovery, boolean fips) throws Exception
    {
        sw = new SecurityWorld(cb);
        m = sw.getModules()[0];
        slot = m.getSlot(0);
        Fixture.Script admin = new Fixture.Script().cards("a1").pps("a");
        // The FIPS branch passes its quorum through SWInitialiseParams and never uses ppRecovery,
        // so a FIPS world here has no passphrase recovery.
        if (fips) {
            SWInitialiseParams sp = new SWInitialiseParams();
            sp.setSharingParameters(1, 1);
            sp.setFips(true);
            sw.initialise(m, sp, null, admin);
        } else sw.initialise(m, 1, 1, false, ppRecovery, admin);
    }

    static Fixture.Script script() { return new Fixture.Script(); }

    /** A script that abandons the command at the first error. */
    static Fixture.Script strict(Fixture.Script s)
    {
        // With retries at 0, Script.errorCallBack evaluates 0 <= 0 and returns true on the first
        // error, so the command stops and its exception reaches the test.
        s.retries = 0;
        return s;
    }

    /** A k-of-n set on cards o1.., passphrases p1.., with the world's passphrase recovery. */
    CardSet ocs(int k, int n) throws Exception
    {
        Fixture.Script s = script();
        // Cards and passphrases are queued in pairs; for n = 2 that is o1 with p1, then o2 with
        // p2, while k only sets the quorum.
        for (int i = 1; i <= n; i++) s.cards("o" + i).pps("p" + i);
        return sw.createCardSet(slot, k, n, false, 0, "ops", s);
    }

    static void says(Exception e, String text)
    {
        // The message is also the assertion text, so a failure shows what was actually said.
        assertTrue(e.getMessage(), e.getMessage().contains(text));
    }

    void check(Slot s, String card, long state) throws Exception
    {
        // The slot is updated after the insert so that getSlotState reflects the card just put in.
        Fixture.insert(card);
        s.update();
        assertEquals(state, s.getSlotState());
    }

    @Test
    public void createCardSet() throws Exception
    {
        world(false, false);
        // A one-element array lets the anonymous callback hand the partial tag back to the test.
        final long[] partial = new long[1];
        Fixture.Script s = new Fixture.Script() {
            public Slot reqCardCallBack(String type, String action, int count, int n, Slot sl) throws NFException {
                try {
                    if (count == 2) {    // card 1 is now one of a set still being written
                        check(sl, "o1", 8);
                        partial[0] = sl.getData().partialtag.value;
                        // the partial sets go with a query that names no ESN or no slot as well
                        assertEquals(8, sw.gi.getSlotInfo(m.getID(), m.getESN(), null, sw.getPartialCardsets()).slotstate);
                        assertEquals(8, sw.gi.getModuleInfo(m.getID(), null, sw.getPartialCardsets()).slots[0].slotstate);
                    }
                } catch (Exception e) {
                    // reqCardCallBack may only throw NFException, so assertion failures inside it
                    // are wrapped to reach the test.
                    throw new NFException(e.toString());
                }
                // Delegating keeps the queue moving: after the check above has put o1 in, super
                // replaces it with the next queued card.
                return super.reqCardCallBack(type, action, count, n, sl);
            }
        };
        // Four cards for three writes: the repeated o2 is refused once, which uses one of the
        // default three retries.
        s.cards("o1", "o2", "o2", "o3").pps("p1", "p2", "p3").names("n1", "n2", "n3");
        // Truncating to the whole second keeps a creation date held to the second from falling
        // below before; for example, 1234567 ms becomes 1234000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        CardSet cs = sw.createCardSet(slot, 2, 3, true, 0, false, false, "My set", s);
        assertEquals(Arrays.asList("IncorrectToken"), s.errors);      // o2 given twice
        assertTrue(partial[0] != 0);
        assertEquals("My set", cs.getName());
        assertTrue(cs.getCreationDate().getTime() >= before && cs.getCreationDate().getTime() <= System.currentTimeMillis());
        NFKM_CardSet d = cs.getData();
        assertEquals(2, d.k.value);
        assertEquals(3, d.n.value);
        assertEquals("n3", d.names[2].s);
        // Passphrase recovery is off in this world, so only the persistent flag requested by the
        // fourth argument is set.
        assertEquals(NFKM_CardSet.flags_Persistent, d.flags);
        check(slot, "o3", 5);
        assertEquals(cs, slot.getCardSet());
        assertEquals(cs.getID(), sw.getCardSets(null)[0].getID());
        assertEquals("My set", sw.getCardSets(cs.getID())[0].getName());
        assertEquals(0, cs.listKeys().length);
        // the set is no longer partial once written
        assertNull(sw.getPartialCardsets());
    }

    @Test
    public void otherCreateFormsAndFlags() throws Exception
    {
        world(true, false);
        cb.cards("o1", "o2", "o3");
        // The first two forms take cards from cb and inherit the world's passphrase recovery; the
        // eight-argument form asks for persistence, a 30 timeout, no recovery and remote use.
        CardSet a = sw.createCardSet(slot, 1, 1, false, 0, "a");
        CardSet b = sw.createCardSet(slot, 1, 1, false, 0, "b", null);
        CardSet c = sw.createCardSet(slot, 1, 1, true, 30, false, true, "c");
        assertEquals(NFKM_CardSet.flags_PINRecoveryRequired, a.getData().flags);
        assertEquals(NFKM_CardSet.flags_PINRecoveryRequired, b.getData().flags);
        assertEquals(NFKM_CardSet.flags_Persistent | NFKM_CardSet.flags_RemoteEnabled, c.getData().flags);
        assertEquals(30, c.getData().timeout.value);
        assertEquals(3, sw.getCardSets(null).length);
        try {
            // k = 3 of n = 2 is refused before any set exists, and the message names the k <= n
            // rule.
            sw.createCardSet(slot, 3, 2, false, 0, "bad", script().cards("x1"));
            fail("k > n");
        } catch (NFException e) {
            says(e, "k <= n");
        }
    }

    /** The slot is empty when the first card is asked for; the callback goes on and the set is made. */
    @Test
    public void createAfterAnEmptySlot() throws Exception
    {
        world(false, false);
        // A null card empties the slot for the first request, which records one
        // PhysTokenNotPresent; the retry then gets o1.
        Fixture.Script s = script().cards(null, "o1").pps("p1");
        CardSet cs = sw.createCardSet(slot, 1, 1, false, 0, "late", s);
        assertEquals(Arrays.asList("PhysTokenNotPresent"), s.errors);
        assertEquals("late", cs.getName());
        check(slot, "o1", 5);
    }

    /** An ident picks the set whose ident it is, not every set whose ident starts with it. */
    @Test
    public void getCardSetsMatchesTheWholeIdent() throws Exception
    {
        world(false, false);
        NFKM_CardSetIdent id = ocs(1, 1).getID();
        assertEquals(1, sw.getCardSets(id).length);
        // A four-byte prefix of the real ident and an empty ident must each match no set.
        for (byte[] part : new byte[][] { Arrays.copyOf(id.value, 4), new byte[0] }) {
            NFKM_CardSetIdent start = new NFKM_CardSetIdent();
            start.value = part;
            assertEquals(0, sw.getCardSets(start).length);
        }
    }

    @Test
    public void loadAndUnload() throws Exception
    {
        world(false, false);
        Fixture.newCards("y1");
        // A second set, whose card y1 is offered first to the 2-of-3 load below so that it is
        // refused as a card of another set.
        CardSet other = sw.createCardSet(slot, 1, 1, false, 0, "other", script().cards("y1"));
        CardSet cs = ocs(2, 3);
        Fixture.Script s = script().cards("y1", "a1", "o1", "o1", "o1", "o2").pps("bad", "p1", "p2");
        // Trace: y1 and a1 give IncorrectToken, o1 with bad gives DecryptFailed, o1 with p1 loads,
        // and the repeated o1 gives IncorrectToken before o2. Starting at 4, errorCallBack sees 4,
        // 3, 2, 1 and returns false each time; at the default 3 the fourth error would abandon the
        // load.
        s.retries = 4;
        cs.load(slot, s);
        assertEquals(Arrays.asList("IncorrectToken", "IncorrectToken", "DecryptFailed", "IncorrectToken"), s.errors);
        assertNotNull(cs.getLogicalTokenID(m));
        assertNull(other.getLogicalTokenID(m));
        // Unloading by module here, and with no argument below, both leave the module without a
        // logical token for the set.
        cs.unLoad(m);
        assertNull(cs.getLogicalTokenID(m));
        // Any two of the three cards meet k = 2, taken from cb by the scriptless load.
        cb.cards("o3", "o2").pps("p3", "p2");
        cs.load(slot);
        assertNotNull(cs.getLogicalTokenID(m));
        cs.unLoad();
        assertNull(cs.getLogicalTokenID(m));
        try {
            cs.load(slot, strict(script().cards("o1").pps("wrong")));
            fail("loaded with a wrong passphrase");
        } catch (nfkmCardAccessException e) {
        }
    }

    @Test
    public void updateAndErase() throws Exception
    {
        world(false, false);
        CardSet cs = ocs(1, 1);
        cs.update();
        assertEquals("ops", cs.getName());
        cs.erase();
        assertEquals(0, sw.getCardSets(null).length);
        try {
            cs.update();
            fail("updated an erased set");
        } catch (nfkmNoDataException e) {
        }
        // Only the world's record goes; the slot state shows the card still carries data.
        check(slot, "o1", 6);   // its card is left, of a set the world no longer knows
        try {
            cs.erase();
            fail("erased twice");
        } catch (NFException e) {
            says(e, "no such card set");
        }
        try {
            cs.load(slot, script().cards("o1").pps("p1"));
            fail("loaded an erased set");
        } catch (NFException e) {
            says(e, "no such card set");
        }
    }

    @Test
    public void eraseCard() throws Exception
    {
        world(false, false);
        ocs(1, 1);
        check(slot, "o1", 5);
        // eraseCard works on the card already in the slot, so the world callback is never asked
        // for anything.
        sw.eraseCard(slot);
        check(slot, "o1", 3);
        assertTrue(cb.requests.isEmpty());
        // With the slot emptied, there is no card to match the one eraseCard expects.
        Fixture.insert(null);
        try {
            sw.eraseCard(slot);
            fail("erased an empty slot");
        } catch (NFException e) {
            says(e, "not the one named");
        }
    }

    @Test
    public void replaceCardSet() throws Exception
    {
        world(false, false);
        Fixture.newCards("r1", "r2");
        CardSet cs = ocs(1, 2);
        // One old card with its passphrase (o2 with p2) authorises the replacement, then each new
        // card gets a passphrase and a name; the expected requests fix that order.
        Fixture.Script s = script().cards("o2", "r1", "r2").pps("p2", "q1", "q2").names("new1", "new2");
        cs.replaceCardSet(slot, s);
        assertEquals(Arrays.asList("oper load", "pp load", "oper create", "pp create", "oper create", "pp create"), s.requests);
        // update rereads the set so that the new names show in getData.
        cs.update();
        assertEquals("new2", cs.getData().names[1].s);
        check(slot, "r2", 5);
        assertEquals(cs, slot.getCardSet());
        cs.load(slot, script().cards("r1").pps("q1"));
        assertNotNull(cs.getLogicalTokenID(m));
        // Replacement keeps a single set in the world rather than adding one.
        assertEquals(1, sw.getCardSets(null).length);

        // cards of another set than the one named: nothing is written
        CardSet other = sw.createCardSet(slot, 1, 1, false, 0, "other", script().cards("x1"));
        Fixture.newCards("z1", "z2");
        try {
            // r1 belongs to the first set, not to other, so the strict script stops at the first
            // refusal.
            other.replaceCardSet(slot, strict(script().cards("r1", "z1", "z2").pps("q1")));
            fail("replaced with cards of another set");
        } catch (nfkmCardAccessException e) {
            says(e, "not of the card set to replace");
        }
        check(slot, "z1", 3);
    }

    @Test
    public void changeAndCheckPP() throws Exception
    {
        world(false, false);
        ocs(1, 1);
        Fixture.insert("o1");
        // bad fails the first check, p1 passes on the retry, and new is the passphrase written.
        Fixture.Script s = script().pps("bad", "p1", "new");
        sw.changePP(slot, s);
        assertEquals(Arrays.asList("pp load", "pp load", "pp create"), s.requests);
        assertEquals(Arrays.asList("DecryptFailed"), s.errors);
        sw.checkPP(slot, script().pps("new"));
        try {
            sw.checkPP(slot, strict(script().pps("p1")));
            fail("old passphrase passed");
        } catch (nfkmCardAccessException e) {
        }
        // The scriptless forms take passphrases from cb: new to check, then new as the old one and
        // p1 as its replacement.
        cb.pps("new");
        sw.checkPP(slot);
        cb.pps("new", "p1");
        sw.changePP(slot);
        sw.checkPP(slot, script().pps("p1"));
        // x1 is still blank in this test, so checkPP has nothing to check.
        check(slot, "x1", 3);
        try {
            sw.checkPP(slot, script());
            fail("checked a blank card");
        } catch (NFException e) {
            says(e, "blank");
        }
        // no passphrase recovery in this world: refused before any card is asked for
        Fixture.Script r = script().cards("a1", "o1").pps("a", "x");
        try {
            sw.recoverPP(slot, r);
            fail("recovered without passphrase recovery");
        } catch (NFException e) {
            says(e, "passphrase recovery");
        }
        assertTrue(r.requests.isEmpty());
    }

    @Test
    public void recoverPP() throws Exception
    {
        world(true, false);
        cb.cards("o1", "o2");
        CardSet cs = sw.createCardSet(slot, 1, 2, false, 0, "ops");
        // The admin card a1 with passphrase a authorises the recovery, then o1 is given with its
        // new passphrase.
        sw.recoverPP(slot, script().cards("a1", "o1").pps("a", "new1"));
        sw.checkPP(slot, script().pps("new1"));
        // recoverPPs covers every card of the 1-of-2 set: the repeated o2 records one
        // IncorrectToken, and x2 and x1 end up on o2 and o1.
        Fixture.Script s = script().cards("a1", "o2", "o2", "o1").pps("a", "x2", "x1");
        sw.recoverPPs(slot, s);
        assertEquals(Arrays.asList("IncorrectToken"), s.errors);
        sw.checkPP(slot, script().pps("x1"));
        cs.load(slot, script().cards("o2").pps("x2"));
        assertNotNull(cs.getLogicalTokenID(m));

        // a set made without passphrase recovery
        sw.createCardSet(slot, 1, 1, false, 0, false, false, "fixed", script().cards("o3"));
        try {
            sw.recoverPP(slot, strict(script().cards("a1", "o3").pps("a")));
            fail("recovered a set without passphrase recovery");
        } catch (nfkmCardAccessException e) {
            says(e, "cannot be recovered");
        }
    }

    @Test
    public void strictFips() throws Exception
    {
        world(false, true);
        try {
            // Without FIPS authorization loaded, creating a set is refused.
            ocs(1, 1);
            fail("created without FIPS authorization");
        } catch (NFException e) {
            says(e, "FIPS");
        }
        Fixture.insert("a1");
        cb.pps("a");
        // Reads a1, already in the slot, with passphrase a from cb.
        sw.loadFipsAuth(slot);
        assertNotNull(sw.getFipsAuth(m));
        CardSet cs = ocs(1, 1);
        check(slot, "o1", 5);
        sw.eraseCard(slot);
        check(slot, "o1", 3);
        assertNotNull(cs.getID());
    }

    /**
     * The console callback, with answers and passphrases typed on standard input and each card put
     * in with the card tool when it asks for one.
     */
    @Test
    public void consoleCallBack() throws Exception
    {
        world(false, false);
        // The typed lines answer the console callback's prompts in order, with bad producing the
        // Incorrect Passphrase line checked below; the test also requires every listed card to
        // have been used.
        LinkedList<String> cards = new LinkedList<String>(Arrays.asList("o1", "o1", "o2", "o1", "o2"));
        final CardSet[] cs = new CardSet[1];
        String seen = Fixture.console("p1\np1\nn\np2\np2\nbad\np1\np2\n", "(?i).*insert (operator )?card.*",
                cards, new Callable<Object>() {
            public Object call() throws Exception {
                // Both calls run inside console, so their prompts are captured and can trigger
                // card inserts.
                cs[0] = sw.createCardSet(slot, 2, 2, false, 0, "console", new ConsoleCallBack());
                cs[0].load(slot, new ConsoleCallBack());
                return null;
            }
        });
        assertNotNull(seen, cs[0].getLogicalTokenID(m));
        assertTrue(seen, seen.contains("Slot contains newly-created card") && seen.contains("Incorrect Passphrase")
                && cards.isEmpty());
    }
}
