/*
 * Tests generating, importing, storing, loading and erasing keys in a one-module SecurityWorld set
 * up through Fixture. Each test calls world() to build and initialise the world, then makes keys
 * with the world's KeyGenerator. It reads the keys back through the world's lookups (getKey,
 * listKeys, getKeys) to check what was saved, how each key is protected, whether it is recoverable
 * and how it loads. setUp runs before every test and creates cards a1, o1 and o2, which world()
 * and ocs() later name through a Fixture.Script. fails() is the shared check that a call throws an
 * exception of a given class.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import com.solrilor.km.marshall.M_KeyMgmtFileEntry;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_UTF8String;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.*;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

import org.junit.Before;
import org.junit.Test;

public class KeyTest
{
    /**
     * These four fields are set only by world(), so every test calls world() before it touches
     * them or calls ocs().
     */
    SecurityWorld sw;
    Module m;
    Slot slot;
    KeyGenerator kg;

    @Before
    public void setUp() throws Exception
    {
        Fixture.setUp();
        // The cards must exist before any script names them; a1 becomes the admin card, and o1 and
        // o2 hold the operator card sets.
        Fixture.newCards("a1", "o1", "o2");
    }

    /** A world with one admin card a1, with or without key recovery, or strict FIPS. */
    void world(boolean recovery, boolean fips) throws Exception
    {
        sw = new SecurityWorld(new Fixture.Script());
        m = sw.getModules()[0];
        slot = m.getSlot(0);
        // The admin script presents card a1 with passphrase "a"; the strict FIPS test uses the
        // same card and passphrase again to load the FIPS authorisation.
        Fixture.Script admin = new Fixture.Script().cards("a1").pps("a");
        SWInitialiseParams p = new SWInitialiseParams();
        // With 1-of-1 sharing, the single admin card is enough to initialise the world.
        p.setSharingParameters(1, 1);
        p.setFips(fips);
        p.allowKeyRecovery(recovery);
        // The world is initialised on its first module, which is the module every test uses; the
        // key generator is taken only after that.
        sw.initialise(m, p, null, admin);
        kg = sw.getKeyGenerator();
    }

    /** A 1-of-1 card set on the card given, passphrase "p". */
    CardSet ocs(String card, String name) throws Exception
    {
        // The set is made in the shared slot 0, so the script's card must be the one the test
        // means to write.
        return sw.createCardSet(slot, 1, 1, false, 0, false, false, name, new Fixture.Script().cards(card).pps("p"));
    }

    /**
     * The test passes only if f throws an exception of class c or a subclass of it. fail() throws
     * AssertionError, which is an Error and not an Exception, so the catch below does not swallow
     * it: a call that returns normally fails the test with "no <class>". An exception of the wrong
     * class fails the assertTrue, with the exception's text as the message.
     */
    static void fails(Class<?> c, Callable f)
    {
        try {
            f.call();
            fail("no " + c.getSimpleName());
        } catch (Exception e) {
            assertTrue(e.toString(), c.isInstance(e));
        }
    }

    /**
     * Unlike Runnable, this interface lets the test lambdas throw checked exceptions such as
     * NFException.
     */
    interface Callable { void call() throws Exception; }

    /**
     * Builds one NOT_BLOB entry holding the bytes of s in the platform charset. data() decodes the
     * first entry with the same charset, so entry("e1") reads back as "e1".
     */
    static M_KeyMgmtFileEntry[] entry(String s)
    {
        M_KeyMgmtFileEntry e = new M_KeyMgmtFileEntry();
        e.type = new M_Word(Key.NFKM_APPENTRY_NOT_BLOB);
        e.data = new M_ByteBlock(s.getBytes());
        return new M_KeyMgmtFileEntry[] { e };
    }

    static String data(Key k) throws NFException
    {
        return new String(k.getEntries()[0].data.value);
    }

    @Test
    public void generateEachTypeModuleProtected() throws Exception
    {
        // Key recovery is on and strict FIPS is off, so each key follows the world's recovery
        // setting unless its call overrides it.
        world(true, false);
        Key rsa = kg.generateRSA(512, "rsa key", m, null);
        Key dsa = kg.generateDSA(1024, "dsa key", "simple", "d1", entry("e1"), m, null, Boolean.FALSE);
        Key des = kg.generateDES("des key", m, null);
        Key des3 = kg.generateDES3("des3 key", "simple", "t1", null, m, null, Boolean.TRUE);
        M_KeyGenParams p = new M_KeyGenParams();
        p.type = 12;
        Key gen = kg.generateKey(p, "params", "simple", "g1", null, m, null, des, null);

        // Of the five keys, three (dsa, des3 and gen) are filed under "simple". rsa and des come
        // from the short overloads, which take no app name, so they fall outside it; rsa's app
        // name is checked to be "custom".
        assertEquals(5, sw.listKeys(null).length);
        assertEquals(3, sw.listKeys("simple").length);
        assertEquals("custom", rsa.getAppName());
        // A generated ident is 40 characters long.
        assertEquals(40, rsa.getIdent().length());
        assertEquals(rsa, sw.getKey("custom", rsa.getIdent()));
        assertEquals(1, sw.getKeys("simple", "d1").length);
        assertEquals(5, sw.getKeysSummary(null, null).length);
        // d is read back from the world, not taken from the object dsa returned, so its fields
        // show what was actually recorded.
        Key d = sw.getKey("simple", "d1");
        assertTrue(d.isRecorded());
        assertEquals("dsa key", d.getName());
        assertEquals("e1", data(d));
        assertNotNull(d.getCreationDate());
        assertNull(d.getCardSet());
        // Each key is read back from the world. The expected recovery flag is chosen by comparing
        // the object the generator returned with dsa.
        for (Key k : new Key[] { rsa, dsa, des, des3, gen }) {
            Key r = sw.getKey(k.getAppName(), k.getIdent());
            assertTrue(k + "", r.hasPrivBlob() && r.isModuleProtected() && !r.isCardSetProtected());
            // recovery: the world's (on) by default, off for dsa
            assertEquals(k + "", k != dsa, r.hasPrivBlobRecov());
            assertEquals(k + "", k != dsa, r.isRecoverable());
        }
        assertTrue(d.hasPubBlob());
        // A DES key has no public blob, unlike the DSA key.
        assertFalse(sw.getKey(des.getAppName(), des.getIdent()).hasPubBlob());
        // The creation date varies between runs, so the regex cuts the text from ", created" to
        // the end before comparing.
        assertEquals("DSA key of 1024 bits, protected by the module, not recoverable",
                d.getExtraInfo().replaceAll(", created.*", ""));
        // cloned from des: the record names it
        assertEquals(des.getIdent(), sw.getKey("simple", "g1").getData().identseeinteg.s);
        // the module makes no key of an unknown type
        p.type = 99;
        fails(NFException.class, () -> kg.generateKey(p, "x", null, null, null, m, null, null));
    }

    @Test
    public void recoveryNeedsTheWorldsRecoveryKey() throws Exception
    {
        // Recovery is off in this world, so keys are not recoverable by default.
        world(false, false);
        Key k = kg.generateDES3("k", m, null);
        assertFalse(k.hasPrivBlobRecov());
        assertFalse(k.isRecoverable());
        fails(NFException.class, () -> kg.generateDES3("k", null, null, null, m, null, Boolean.TRUE));
        // The refused request must leave no record behind; only k is listed.
        assertEquals(1, sw.listKeys(null).length);
    }

    @Test
    public void cardSetKeys() throws Exception
    {
        world(false, false);
        // The two sets are on separate cards, o1 and o2, and both use passphrase "p".
        CardSet one = ocs("o1", "one"), two = ocs("o2", "two");
        // the set must be loaded to make its blobs
        fails(NFException.class, () -> kg.generateRSA(512, "k", m, one));
        one.load(slot, new Fixture.Script().cards("o1").pps("p"));
        // Once the set is loaded, the same kind of request succeeds and the key is filed under the
        // app name and ident given.
        Key k = kg.generateRSA(512, "cs key", "simple", "c1", null, m, one, null);
        Key r = sw.getKey("simple", "c1");
        assertTrue(r.isCardSetProtected() && !r.isModuleProtected());
        assertEquals(one, r.getCardSet());
        assertTrue(r.getExtraInfo().contains("protected by card set 'one'"));
        // Only the new key is listed for set one, and set two lists nothing.
        assertEquals(Arrays.asList(k), Arrays.asList(one.listKeys()));
        assertEquals(0, two.listKeys().length);

        // Set two is loaded first, so the refusal of load(two, m) comes from two being the wrong
        // set rather than from it not being loaded.
        two.load(slot, new Fixture.Script().cards("o2").pps("p"));
        fails(nfkmInvalidCardSetException.class, () -> r.load(m));
        fails(nfkmInvalidCardSetException.class, () -> r.load(two, m));
        one.unLoad(m);
        fails(nfkmNotLoadedException.class, () -> r.load(one, m));
        // Set one has to be loaded again before the key loads. loadPublic must run before
        // getKeySize, which then reports the 512 bits requested.
        one.load(slot, new Fixture.Script().cards("o1").pps("p"));
        assertNotNull(r.load(one, m));
        r.loadPublic(m);
        assertEquals(512, r.getKeySize().value);

        // new blobs under the same set, saved over the record
        r.makeBlobs(one);
        r.setName("again");
        r.save();
        assertEquals("again", sw.getKey("simple", "c1").getName());

        // loading through a slot loads the key's set from its cards
        one.unLoad();
        sw.setCallBack(new Fixture.Script().cards("o1").pps("p"));
        Key s = sw.getKey("simple", "c1");
        assertNotNull(s.load(slot));
        assertNotNull(s.getCardSet().getLogicalTokenID(m));
    }

    @Test
    public void moduleKeyTakesNoCardSet() throws Exception
    {
        world(false, false);
        CardSet one = ocs("o1", "one");
        one.load(slot, new Fixture.Script().cards("o1").pps("p"));
        Key k = kg.generateDES("k", m, null);
        Key r = sw.getKey(k.getAppName(), k.getIdent());
        // A module-protected key is refused with any card set, even a loaded one, both when
        // loading and when making blobs; load(m) on its own succeeds.
        fails(nfkmInvalidCardSetException.class, () -> r.load(one, m));
        r.load(m);
        fails(NFException.class, () -> r.makeBlobs(one));
    }

    @Test
    public void loadExportMergeAndUnload() throws Exception
    {
        world(false, false);
        Key g = kg.generateRSA(512, "k", m, null);
        Key k = sw.getKey("custom", g.getIdent());
        // Before any load, both the size and the public export throw nfkmNotLoadedException.
        fails(nfkmNotLoadedException.class, () -> k.getKeySize());
        fails(nfkmNotLoadedException.class, () -> k.exportPublic());
        M_KeyID id = k.load(m);
        // A second load returns the same ID object instead of loading the key again.
        assertSame(id, k.load(m));
        assertEquals(512, k.getKeySize().value);
        k.loadPublic(m);
        // The export needs loadPublic first. It equals the export from the generator's own object,
        // so the record read back and the original give the same public data.
        M_KeyData d = k.exportPublic();
        assertEquals(2, d.type);
        assertEquals(g.exportPublic(), d);
        // The exported bytes parse as an X.509 SubjectPublicKeyInfo through the standard JCA
        // KeyFactory.
        assertEquals("RSA", KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(d.data.value)).getAlgorithm());

        M_KeyID merged = k.mergeKeyIDs();
        assertNotNull(merged);
        k.destroyMergedKeyID(merged);
        // A merged ID can be destroyed only once; the second attempt fails in the module.
        fails(NFException.class, () -> k.destroyMergedKeyID(merged));

        k.unLoad(m);
        k.unLoadPublic(m);
        fails(nfkmNotLoadedException.class, () -> k.getKeySize());
        // Once unloaded, the key has nothing to merge, so mergeKeyIDs returns null.
        assertNull(k.mergeKeyIDs());
        // the IDs are gone from the module
        fails(NFException.class, () -> sw.destroyKey(id));
        M_KeyID again = k.load(m);
        k.loadPublic(m);
        // The overloads without a module also free the IDs, so destroying the new ID fails as
        // well.
        k.unLoad();
        k.unLoadPublic();
        fails(NFException.class, () -> sw.destroyKey(again));
    }

    @Test
    public void importKeyFromJavaCrypto() throws Exception
    {
        world(false, false);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(512);
        KeyPair kp = g.generateKeyPair();
        // The JCA encodings are PKCS#8 for the private key and X.509 for the public key. Both are
        // wrapped with the same type value that exportPublic returned in the earlier test.
        M_KeyData priv = new M_KeyData(2, new M_ByteBlock(kp.getPrivate().getEncoded()));
        M_KeyData pub = new M_KeyData(2, new M_ByteBlock(kp.getPublic().getEncoded()));
        Key k = kg.importKey(priv, pub, "imported", "simple", "i1", null, m, null, null);
        // Exporting the imported key's public half gives back exactly the bytes that were passed
        // in.
        assertArrayEquals(kp.getPublic().getEncoded(), k.exportPublic().data.value);
        Key r = sw.getKey("simple", "i1");
        assertEquals("imported", r.getName());
        r.load(m);
        assertEquals(512, r.getKeySize().value);

        Key u = kg.importUnrecordedKey(priv, pub, m, null, null);
        assertFalse(u.isRecorded());
        // An unrecorded import writes nothing, so only the key imported before it is listed.
        assertEquals(1, sw.listKeys(null).length);
        // a key value that is not a key
        M_KeyData bad = new M_KeyData(2, new M_ByteBlock(new byte[] { 1, 2, 3 }));
        fails(NFException.class, () -> kg.importKey(bad, null, "x", null, null, null, m, null, null));
    }

    @Test
    public void unrecordedKeyIsSavedAfterItsBlobs() throws Exception
    {
        world(false, false);
        M_KeyGenParams p = new M_KeyGenParams();
        p.type = 11;
        Key u = kg.generateUnrecordedKey(p, m, null, null);
        assertFalse(u.isRecorded());
        assertTrue(u.isModuleProtected());
        // Until makeBlobs runs, update and save both throw nfkmNoDataException and nothing is
        // listed.
        fails(nfkmNoDataException.class, () -> u.update());
        fails(nfkmNoDataException.class, () -> u.save());
        assertEquals(0, sw.listKeys(null).length);
        // Passing null for the card set makes module-protected blobs, which is what the saved
        // record is later checked to hold.
        u.makeBlobs(null);
        u.save();
        assertTrue(u.isRecorded());
        Key r = sw.getKey("custom", u.getIdent());
        assertTrue(r.hasPrivBlob());
        // The saved record carries the ESN of the module that made the blobs.
        assertEquals(m.getESN(), r.getData().esn.s);
    }

    @Test
    public void editSaveAndCopy() throws Exception
    {
        world(false, false);
        kg.generateDES("first", "simple", "k1", null, m, null, null);
        Key k = sw.getKey("simple", "k1");
        // setName and setEntries change only the object in memory; r is read back after save to
        // show that they were written.
        k.setName("renamed");
        k.setEntries(entry("e2"));
        k.save();
        Key r = sw.getKey("simple", "k1");
        assertEquals("renamed", r.getName());
        assertEquals("e2", data(r));

        // The copy keeps the name but has an empty ident. Setting "k2" and saving adds a second
        // record under the same app.
        Key c = new Key(r);
        assertEquals("", c.getIdent());
        c.setIdent("k2");
        c.save();
        assertEquals(2, sw.listKeys("simple").length);
        assertEquals("renamed", sw.getKey("simple", "k2").getName());

        // Changing both the app name and the ident before save writes the record under "other" and
        // "k3".
        r.setAppName("other");
        r.setIdent("k3");
        r.save();
        assertEquals("renamed", sw.getKey("other", "k3").getName());
    }

    @Test
    public void eraseKeys() throws Exception
    {
        world(false, false);
        // Keys are erased both through the object and through the static erase(app, ident).
        // Erasing a key that is gone, or one that never existed, throws NFException.
        Key a = kg.generateDES("a", "simple", "a", null, m, null, null);
        kg.generateDES("b", "simple", "b", null, m, null, null);
        a.erase();
        assertNull(sw.getKey("simple", "a"));
        Key.erase("simple", "b");
        assertEquals(0, sw.listKeys(null).length);
        fails(NFException.class, () -> a.erase());
        fails(NFException.class, () -> Key.erase("simple", "none"));
    }

    @Test
    public void keyGenCallBackChangesCommandAndRecord() throws Exception
    {
        world(false, false);
        // The callback can change the command before it is sent and the record before it is saved.
        // Here it asks for 768 bits in place of the 512 requested and renames the key. The cast
        // assumes the command is a key-pair request whose parameters are RSA.
        kg.setKeyGenCallBack(new KeyGenCallBack() {
            public M_Command modifyGenerateKeyCmd(M_Command c)
            {
                M_KeyGenParams p = ((M_Cmd_Args_GenerateKeyPair) c.args).params;
                ((M_KeyType_GenParams_RSAPrivate) p.params).lenbits = new M_Word(768);
                return c;
            }

            public NFKM_Key modifyKeyDetails(NFKM_Key k)
            {
                k.name = new NFKM_UTF8String("changed");
                return k;
            }
        });
        Key k = kg.generateRSA(512, "asked", m, null);
        // The key's size and its saved name show that both changes took effect.
        assertEquals(768, k.getKeySize().value);
        assertEquals("changed", sw.getKey("custom", k.getIdent()).getName());
    }

    @Test
    public void strictFipsGenerationSendsTheFipsCertificates() throws Exception
    {
        world(false, true);
        final List<M_Command> sent = new ArrayList<M_Command>();
        // The callback is only used to record every command sent, in order.
        kg.setKeyGenCallBack(new KeyGenCallBack() {
            public M_Command modifyGenerateKeyCmd(M_Command c)
            {
                sent.add(c);
                return c;
            }
        });
        // without FIPS auth the module refuses
        fails(NFException.class, () -> kg.generateDES3("k", m, null));
        // The callback runs before the module refuses, so the first refused command is recorded,
        // with flags 0 and so no certificates.
        assertEquals(0, sent.get(0).flags);

        // The admin card is inserted and the slot updated so that loadFipsAuth can find the card;
        // the callback supplies its passphrase.
        Fixture.insert("a1");
        slot.update();
        sw.setCallBack(new Fixture.Script().pps("a"));
        sw.loadFipsAuth(slot);
        Key k = kg.generateDES3("k", m, null);
        // The second command carries certificates, and the key in the first one equals the world's
        // FIPS authorisation for m.
        M_Command c = sent.get(1);
        assertEquals(M_Command.flags_certs, c.flags);
        M_Certificate cert = c.certs.certs[0];
        assertEquals(sw.getFipsAuth(m), ((M_CertType_CertBody_SigningKey) cert.body).key);
        assertTrue(k.isRecorded());
    }
}
