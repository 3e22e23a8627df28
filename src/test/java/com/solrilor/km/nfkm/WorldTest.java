/*
 * Runs the security-world API against the Fixture's simulated module and cards. Each test starts
 * with six fresh cards (a1..a3, b1..b3), a world object whose default callback is an empty
 * Fixture.Script, and the first module with its slot 0. A test initialises a world (most of them
 * through world(), a 2-of-3 set on a1..a3), then erases it, replaces the admin card set, or loads
 * admin keys or FIPS auth. It then checks the world data and each card's slot state. Scripted
 * callbacks record the names of requests and errors, so asserts can check the order of card and
 * passphrase prompts.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Reply;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Creating, replacing and erasing the world and its admin card set; admin keys and FIPS auth. */
public class WorldTest
{
    /**
     * Tests read m and slot again from sw after initialising or erasing, before checking module
     * flags.
     */
    SecurityWorld sw;
    Module m;
    Slot slot;

    @Before
    public void setUp() throws Exception
    {
        Fixture.setUp();
        Fixture.newCards("a1", "a2", "a3", "b1", "b2", "b3");
        // The Script given here queues no cards or passphrases, so a later call that falls back to
        // the world's callback needs setCallBack first.
        sw = new SecurityWorld(new Fixture.Script());
        m = sw.getModules()[0];
        slot = m.getSlot(0);
    }

    /** A 2-of-3 world on cards a1..a3 with passphrases p1..p3. */
    void world(SWInitialiseParams sp) throws Exception
    {
        // Sets k=2, n=3 over whatever the caller put in sp, so every world made here has three
        // cards and a quorum of two.
        sp.setSharingParameters(2, 3);
        sw.initialise(m, sp, new Fixture.Script().cards("a1", "a2", "a3").pps("p1", "p2", "p3"));
    }

    long state(String card) throws Exception
    {
        // update comes after insert so the state that is read belongs to the card just put in.
        // Cards of the live set read 4, a card never written reads 3, and a card of an erased or
        // replaced set reads 6, as the asserts expect.
        Fixture.insert(card);
        slot.update();
        return slot.getSlotState();
    }

    M_Hash keyHash(M_KeyID id) throws Exception
    {
        M_Reply r = sw.getKeyInfo(id);
        // A nonzero status gives null, which is how tests prove an unloaded key is gone from the
        // module.
        return r.status == 0 ? ((M_Cmd_Reply_GetKeyInfo) r.reply).hash : null;
    }

    @Test
    public void moduleInitialiseAndErase() throws Exception
    {
        m.erase();
        // After erase the module is neither usable nor in init mode. A plain initialise gives no
        // share target; allowRemoteShares(true) gives one.
        assertFalse(m.isUsable() || m.isInInitMode());
        m.initialise();
        assertTrue(m.isInInitMode());
        assertFalse(m.hasShareTarget());
        m.erase(new Fixture.Script());
        MInitialiseParams mp = new MInitialiseParams();
        mp.allowRemoteShares(true);
        m.initialise(mp, new Fixture.Script());
        assertTrue(m.isInInitMode() && m.hasShareTarget());
    }

    @Test
    public void initialiseWithEveryFeature() throws Exception
    {
        SWInitialiseParams sp = new SWInitialiseParams();
        sp.setSharingParameters(2, 3);
        sp.setFips(true);
        sp.allowKeyRecovery(true, 1);
        sp.allowPPRecovery(true, 2);
        sp.createRTCKey(true, 1);
        sp.createNVRamKey(true, 2);
        sp.createSeeDebugKey(true, 1);
        sp.allowSeeDebugAlways(true);
        sp.createFTOKey(true, 2);
        sp.setKMThreshold(1);
        MInitialiseParams mp = new MInitialiseParams();
        mp.allowRemoteShares(true);
        Fixture.Script cb = new Fixture.Script().cards("a1", "a2", "a3").pps("p1", "p2", "p3");
        // One second is taken off so that clock granularity cannot put the creation date before
        // this mark.
        Date before = new Date(System.currentTimeMillis() - 1000);
        sw.initialise(m, sp, mp, cb);

        // Each of the three cards is created and then gets a passphrase, so the pair repeats n=3
        // times.
        assertEquals(Arrays.asList("admin create", "pp create", "admin create", "pp create", "admin create", "pp create"),
                cb.requests);
        assertTrue(sw.isInitialised() && sw.isStrictFips140() && sw.isRecoveryEnabled() && sw.isPPRecoveryEnabled()
                && sw.hasRTCKey() && sw.hasNVRamKey() && sw.hasSEEDebugKey() && sw.allowsSeeDebugAlways() && sw.hasFTOKey());
        // The values match sp: k=2, n=3, t_m=1 from setKMThreshold, t_r=1, t_p=2, t_rtc=1, t_nv=2,
        // t_dsee=1, t_fto=2.
        assertEquals(Arrays.asList(2L, 3L, 1L, 1L, 2L, 1L, 2L, 1L, 2L),
                Arrays.asList(sw.getData().acs_k.value, sw.getData().acs_n.value, sw.getData().t_m.value,
                        sw.getData().t_r.value, sw.getData().t_p.value, sw.getData().t_rtc.value,
                        sw.getData().t_nv.value, sw.getData().t_dsee.value, sw.getData().t_fto.value));
        assertFalse(sw.getCreationDate().before(before));
        m = sw.getModules()[0];
        assertTrue(m.isUsable() && m.hasShareTarget());
        for (String c : new String[] { "a1", "a2", "a3" }) assertEquals(4, state(c));
        // b1 was never asked for, so it keeps the unwritten state.
        assertEquals(3, state("b1"));
    }

    @Test
    public void shortFormsGiveTheAskedFlags() throws Exception
    {
        // The Script queues cards only and no passphrases, and the run still succeeds.
        sw.initialise(m, 2, 3, true, true, new Fixture.Script().cards("a1", "a2", "a3"));
        assertTrue(sw.isInitialised() && sw.isRecoveryEnabled() && sw.isPPRecoveryEnabled());
        assertFalse(sw.isStrictFips140() || sw.hasRTCKey() || sw.hasFTOKey());
        assertEquals(2, sw.getData().acs_k.value);
        assertEquals(3, sw.getData().acs_n.value);
        assertEquals(4, state("a3"));

        // The world's own callback is used when none is given.
        sw.erase();
        sw.setCallBack(new Fixture.Script().cards("b1"));
        sw.initialise(m, 1, 1, false, false);
        assertTrue(sw.isInitialised());
        assertFalse(sw.isRecoveryEnabled() || sw.isPPRecoveryEnabled());
        assertEquals(4, state("b1"));
        // a1 belonged to the erased world and now reads as a card of an old set.
        assertEquals(6, state("a1"));
    }

    @Test
    public void initialisingNeedsInitMode() throws Exception
    {
        m.erase();
        try {
            // The module was erased but not put back in init mode, so initialise must throw
            // NFException and write nothing. a1 still reads 3 afterwards.
            sw.initialise(m, 1, 1, false, false, new Fixture.Script().cards("a1"));
            fail("initialised a module that is not in init mode");
        } catch (NFException e) {
        }
        assertFalse(sw.isInitialised());
        assertEquals(3, state("a1"));
    }

    @Test
    public void eraseReturnsTheWorldsHash() throws Exception
    {
        world(new SWInitialiseParams());
        // erase returns hkm as hex text, made here with Command.bin2Hex for comparison.
        String hkm = Command.bin2Hex(sw.getData().hkm.value);
        assertEquals(hkm, sw.erase());
        assertFalse(sw.isInitialised());
        m = sw.getModules()[0];
        assertTrue(m.isInInitMode());
        assertEquals(6, state("a1"));
    }

    @Test
    public void replaceAdminCardSet() throws Exception
    {
        world(new SWInitialiseParams());
        // The first two cards, a2 and a3 with p2 and p3, meet the old quorum of 2. b1..b3 with
        // q1..q3 then form the new set.
        Fixture.Script cb = new Fixture.Script().cards("a2", "a3", "b1", "b2", "b3").pps("p2", "p3", "q1", "q2", "q3");
        sw.replaceAdminCardSet(slot, cb);
        assertEquals(Arrays.asList("admin load", "pp load", "admin load", "pp load", "admin create", "pp create",
                "admin create", "pp create", "admin create", "pp create"), cb.requests);
        // update is called before reading acs_k, which stays 2.
        sw.update();
        assertEquals(2, sw.getData().acs_k.value);
        for (String c : new String[] { "b1", "b2", "b3" }) assertEquals(4, state(c));
        // a3 is not checked.
        for (String c : new String[] { "a1", "a2" }) assertEquals(6, state(c));

        // The new set is the quorum now: an old card is refused.
        cb = new Fixture.Script().cards("a1", "b1", "b3").pps("q1", "q3");
        AdminKeys ak = sw.loadAdminKeys(slot, new int[] { SecurityWorld.NFKM_KM }, cb);
        assertEquals(Arrays.asList("IncorrectToken"), cb.errors);
        sw.unLoadAdminKeys(ak);
    }

    @Test
    public void loadAndUnloadAdminKeys() throws Exception
    {
        world(new SWInitialiseParams());
        // Cards can be given in any order (a3 before a1). getKeys follows the order of the
        // requested array, KM then KRA.
        AdminKeys ak = sw.loadAdminKeys(slot, new int[] { SecurityWorld.NFKM_KM, SecurityWorld.NFKM_KRA },
                new Fixture.Script().cards("a3", "a1").pps("p3", "p1"));
        M_KeyID[] keys = ak.getKeys();
        assertEquals(2, keys.length);
        assertEquals(sw.getData().hkm, keyHash(keys[0]));
        assertEquals(sw.getData().hkra, keyHash(keys[1]));
        sw.unLoadAdminKeys(ak);
        // After unloading, GetKeyInfo fails for both IDs.
        assertNull(keyHash(keys[0]));
        assertNull(keyHash(keys[1]));

        // Not a strict-FIPS world: nothing to load.
        Fixture.insert("a1");
        slot.update();
        // In a world without strict FIPS, loadFipsAuth leaves no key, so getFipsAuth gives null.
        sw.loadFipsAuth(slot);
        assertNull(sw.getFipsAuth(m));
    }

    @Test
    public void fipsAuthAndDelegationCertificates() throws Exception
    {
        SWInitialiseParams sp = new SWInitialiseParams();
        sp.setFips(true);
        sp.allowPPRecovery(true);
        sp.createRTCKey(true, 0);
        sp.createNVRamKey(true, 0);
        sp.createSeeDebugKey(true, 0);
        sp.createFTOKey(true, 0);
        world(sp);
        // a2 is put in directly, so the callback only has to give its passphrase p2.
        sw.setCallBack(new Fixture.Script().pps("p2"));
        Fixture.insert("a2");
        slot.update();
        sw.loadFipsAuth(slot);
        assertNotNull(sw.getFipsAuth(m));
        assertNotNull(sw.getFipsLT(m));
        M_CertificateList cl = sw.getFipsCertificate(m);
        // certs[0] is vouched for by hkfips and certs[1] carries hkfips as its body.
        assertEquals(2, cl.certs.length);
        assertEquals(sw.getData().hkfips, cl.certs[0].keyhash);
        assertArrayEquals(sw.getData().hkfips.value, ((M_ByteBlock) cl.certs[1].body).value);
        // This form drops only module m's FIPS key and LT. The no-argument form below also
        // destroys the key in the module.
        sw.unLoadFipsAuth(m);
        assertNull(sw.getFipsAuth(m));
        assertNull(sw.getFipsLT(m));

        sw.setCallBack(new Fixture.Script().pps("p2"));
        sw.loadFipsAuth(slot);
        M_KeyID id = sw.getFipsAuth(m);
        sw.unLoadFipsAuth();
        assertNull(sw.getFipsAuth(m));
        assertNull(keyHash(id));

        // A key that has gone from the module is dropped from the cache, not destroyed again.
        sw.setCallBack(new Fixture.Script().pps("p2"));
        sw.loadFipsAuth(slot);
        sw.destroyKey(sw.getFipsAuth(m));
        assertNull(sw.getFipsAuth(m));
        assertNull(sw.getFipsLT(m));

        M_Hash[] hashes = { sw.getData().hknso, sw.getData().hkm, sw.getData().hkra, sw.getData().hkp,
                sw.getData().hknv, sw.getData().hkrtc, sw.getData().hkfips, sw.getData().hkmc, sw.getData().hkre,
                sw.getData().hkdsee, sw.getData().hkfto };
        // hashes is indexed by the constant itself, so the loop relies on NFKM_KNSO..NFKM_KFTO
        // being 0..10 in this order. Each certificate is vouched for by hknso and carries that
        // key's hash.
        for (int i = SecurityWorld.NFKM_KNSO; i <= SecurityWorld.NFKM_KFTO; i++) {
            M_Certificate c = sw.getDelegationCertificate(i);
            assertEquals(sw.getData().hknso, c.keyhash);
            assertArrayEquals(hashes[i].value, ((M_ByteBlock) c.body).value);
        }
        try {
            // 11 is one past NFKM_KFTO.
            sw.getDelegationCertificate(11);
            fail("certificate for an unknown key");
        } catch (NFException e) {
        }
    }

    @Test
    public void wrongPassphraseOrCardIsAskedAgain() throws Exception
    {
        world(new SWInitialiseParams());
        // a1 with a wrong passphrase, a1 again, a1 a second time (already loaded), a blank card, a2.
        Fixture.Script cb = new Fixture.Script().cards("a1", "a1", "a1", "b1", "a2").pps("bad", "p1", "p2");
        cb.retries = 5;
        AdminKeys ak = sw.loadAdminKeys(slot, new int[] { SecurityWorld.NFKM_KM }, cb);
        assertEquals(Arrays.asList("DecryptFailed", "IncorrectToken", "IncorrectToken"), cb.errors);
        assertNotNull(keyHash(ak.getKeys()[0]));
        sw.unLoadAdminKeys(ak);

        final LinkedList<String> cards = new LinkedList<String>(Arrays.asList("a1", "a2"));
        try {
            // This callback puts in the next card on each request and always answers bad, so no
            // card loads. Once both cards are used, removeFirst throws, which is passed on as
            // NFException. The test expects nfkmCardAccessException.
            sw.loadAdminKeys(slot, new int[] { SecurityWorld.NFKM_KM }, new DefaultCallBack() {
                public Slot reqCardCallBack(String type, String action, int count, int n, Slot s) throws NFException {
                    try {
                        Fixture.insert(cards.removeFirst());
                    } catch (Exception e) {
                        throw new NFException(e.toString());
                    }
                    return s;
                }
                public String reqPPCallBack(String how) { return "bad"; }
            });
            fail("loaded with a wrong passphrase");
        } catch (nfkmCardAccessException e) {
        }
    }

    /**
     * The console callback, with the passphrases typed on standard input and each card put in with
     * the card tool when the callback asks for it. One callback makes the world, then loads its keys.
     */
    @Test
    public void consoleCallBack() throws Exception
    {
        LinkedList<String> cards = new LinkedList<String>(Arrays.asList("a1", "a2", "a3", "a3", "a1"));
        // Creation reads each passphrase twice. Loading reads bad, then p3 and p1. The pattern is
        // the prompt at which Fixture.console puts in the next card from the list.
        String seen = Fixture.console("p1\np1\np2\np2\np3\np3\nbad\np3\np1\n", "(?i).*insert (admin )?card \\d.*",
                cards, new Callable<Object>() {
            public Object call() throws Exception {
                ConsoleCallBack ccb = new ConsoleCallBack();
                sw.initialise(m, 2, 3, false, false, ccb);
                AdminKeys ak = sw.loadAdminKeys(slot, new int[] { SecurityWorld.NFKM_KM }, ccb);
                assertEquals(sw.getData().hkm, keyHash(ak.getKeys()[0]));
                sw.unLoadAdminKeys(ak);
                return null;
            }
        });
        assertTrue(sw.isInitialised());
        // seen, the console output, is the failure message. All five cards must have been taken,
        // and the wrong passphrase must have been reported.
        assertTrue(seen, seen.contains("Incorrect Passphrase") && cards.isEmpty());
    }
}
