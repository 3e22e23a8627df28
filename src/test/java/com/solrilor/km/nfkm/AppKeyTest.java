/*
 * Tests application key generators and importers on a SecurityWorld built by Fixture. Each test
 * sets up a fresh fixture, usually makes a world with one admin card through world(), then picks a
 * generator by application name. It fills the generator's properties with set() and checks
 * check(), generate(), reset() and cancel(). pem() writes RSA keys as PKCS #8 PEM files for the
 * import tests, and file() places every output under Fixture.home.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import com.solrilor.nfast.NFException;

import java.io.File;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Before;
import org.junit.Test;

public class AppKeyTest
{
    /**
     * Passed to the SecurityWorld, so it answers that world's card and passphrase requests; tests
     * read its errors and requests lists.
     */
    Fixture.Script cb = new Fixture.Script();
    SecurityWorld sw;
    Module m;

    @Before
    public void setUp() throws Exception
    {
        Fixture.setUp();
        sw = new SecurityWorld(cb);
        m = sw.getModules()[0];
    }

    void world(boolean recovery) throws Exception
    {
        // Card o... card a1 is made first and queued in the script with passphrase a, so
        // initialise can use it for the single card of the 1-of-1 admin set.
        Fixture.newCards("a1");
        cb.cards("a1").pps("a");
        sw.initialise(m, 1, 1, recovery, false, cb);
    }

    static List<String> names(AppKeyGenerator[] gens)
    {
        List<String> l = new ArrayList<String>();
        for (AppKeyGenerator g : gens) l.add(g.getAppName());
        return l;
    }

    static String names(AppKeyGenProperty[] props)
    {
        StringBuilder sb = new StringBuilder();
        for (AppKeyGenProperty p : props) sb.append(sb.length() > 0 ? " " : "").append(p.getName());
        return sb.toString();
    }

    static String problems(InvalidPropValue[] bad)
    {
        StringBuilder sb = new StringBuilder();
        // A null property, for a problem not tied to one property, is shown as *.
        for (InvalidPropValue b : bad) sb.append(b.property == null ? "*" : b.property.getName()).append(";");
        return sb.toString();
    }

    /**
     * Sets a property from a string according to its PropValue kind: strings and filenames take
     * the text directly, booleans are true only for "1", and menus take the index of the option
     * with that name. A name missing from the menu runs past the end of the options array.
     */
    static void set(AppKeyGenerator g, String name, String value) throws Exception
    {
        PropValue v = g.getProperty(name).getValue();
        if (v instanceof PropValueString) ((PropValueString) v).value = value;
        else if (v instanceof PropValueFilename) ((PropValueFilename) v).value = value;
        else if (v instanceof PropValueBoolean) ((PropValueBoolean) v).value = value.equals("1");
        else {
            PropValueMenu menu = (PropValueMenu) v;
            int i = 0;
            while (!menu.getOptions()[i].getName().equals(value)) i++;
            menu.value = i;
        }
    }

    @Test
    public void generatorsAndImportersListTheKinds() throws Exception
    {
        AppKeyGenerator[] gens = sw.getAppKeyGenerators();
        assertEquals(Arrays.asList("simple", "custom", "embed", "hwcrhk", "pkcs11", "ssleay", "iis34", "nses35", "netscape"),
                names(gens));
        // Every generator is for generating, not importing, and has a description.
        for (AppKeyGenerator g : gens) assertFalse(g.isImporting() || g.getAppDescription().isEmpty());
        AppKeyGenerator[] imps = sw.getAppKeyImporters();
        assertEquals(Arrays.asList("simple", "custom", "embed", "hwcrhk", "ssleay", "iis34", "nses35"), names(imps));
        assertTrue(imps[0].isImporting());
        AppKeyGenerator ssl = sw.getAppKeyGenerator("ssleay");
        assertEquals(gens[5].getAppDescription(), ssl.getAppDescription());
        assertTrue(sw.getAppKeyImporter("iis34").isImporting());
        assertNull(sw.getAppKeyGenerator("nope"));
        // pkcs11 is a generator but has no importer, so asking for it as an importer gives null.
        assertNull(sw.getAppKeyImporter("pkcs11"));
    }

    @Test
    public void propertiesWithTheirDefaults() throws Exception
    {
        // The world is made with recovery enabled, and the recovery default asserted below is
        // true.
        world(true);
        AppKeyGenerator g = sw.getAppKeyGenerator("custom");
        assertEquals("plainname type size recovery protect blobsavefile", names(g.getProperties()));
        PropValueMenu type = (PropValueMenu) g.getProperty("type").getValue();
        assertEquals("RSA", type.toString());
        assertEquals(3, type.getOptions().length);
        assertEquals("2048", g.getProperty("size").getValue().toString());
        assertTrue(((PropValueBoolean) g.getProperty("recovery").getValue()).value);
        assertEquals("module", g.getProperty("protect").getValue().toString());
        PropValueString name = (PropValueString) g.getProperty("plainname").getValue();
        assertEquals("", name.defaultValue());
        assertFalse(name.isSecret());
        assertEquals(PropValueFilename.opSave, ((PropValueFilename) g.getProperty("blobsavefile").getValue()).getOperation());
        assertNull(g.getProperty("nope"));

        AppKeyGenerator imp = sw.getAppKeyImporter("iis34");
        assertEquals("iis34convfile iis34oldpin iis34savefile recovery protect x509dnscommon", names(imp.getProperties()));
        assertEquals(PropValueFilename.opOpen, ((PropValueFilename) imp.getProperty("iis34convfile").getValue()).getOperation());
        assertTrue(((PropValueString) imp.getProperty("iis34oldpin").getValue()).isSecret());
        g.cancel();
        imp.cancel();
    }

    @Test
    public void checkMendsMenusAndNamesInvalidValues() throws Exception
    {
        world(false);
        AppKeyGenerator g = sw.getAppKeyGenerator("simple");
        // A fresh simple generator has no plainname or ident, so check reports both.
        assertEquals("plainname;ident;", problems(g.check()));
        set(g, "plainname", "web");
        set(g, "ident", "Bad!");
        set(g, "type", "DES3");
        set(g, "recovery", "1");
        // The ident Bad! is rejected, and recovery is refused in this world, which was made
        // without recovery.
        assertEquals("ident;recovery;", problems(g.check()));
        // Switching the type to DES3 made check move the size to 168 and mark the first size
        // option invalid, so check mends menus as well as reporting problems.
        assertEquals("168", g.getProperty("size").getValue().toString());
        MenuOption[] sizes = ((PropValueMenu) g.getProperty("size").getValue()).getOptions();
        assertFalse(sizes[0].isValid());
        set(g, "type", "RSA");
        set(g, "ident", "web-1");
        set(g, "recovery", "0");
        assertEquals(0, g.check().length);
        // After going back to RSA, check picks size 1024, not the 2048 shown after reset.
        assertEquals("1024", g.getProperty("size").getValue().toString());
        set(g, "size", "4096");
        assertEquals(0, g.check().length);
        assertEquals("4096", g.getProperty("size").getValue().toString());
        // Which menu options are valid follows the current type: under RSA the first size is valid
        // and the fourth is not.
        assertTrue(sizes[0].isValid() && !sizes[3].isValid());

        // reset restores the defaults, including size 2048.
        g.reset();
        assertEquals("", g.getProperty("plainname").getValue().toString());
        assertEquals("2048", g.getProperty("size").getValue().toString());
        set(g, "plainname", "kept until cancel");
        // cancel also brings values back to their defaults, and it can be called twice.
        g.cancel();
        assertEquals("", g.getProperty("plainname").getValue().toString());
        g.cancel();
    }

    String file(String name)
    {
        return new File(Fixture.home, name).getPath();
    }

    static String read(String f) throws Exception
    {
        return new String(Files.readAllBytes(new File(f).toPath()), "UTF-8");
    }

    static String b64(byte[] b)
    {
        // Base64 with 64-character lines, the line form PEM bodies use, so an encoded key can be
        // found inside the written files.
        return Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(b);
    }

    KeyPair pem(String f, String pin) throws Exception
    {
        return pem(f, pin, "PBEWithSHA1AndDESede");
    }

    /** A new RSA key pair written to a PEM file: PKCS #8, encrypted with alg under pin when one is given. */
    KeyPair pem(String f, String pin, String alg) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        byte[] der = kp.getPrivate().getEncoded();
        if (pin != null) {
            Cipher c = Cipher.getInstance(alg);
            // The pin is the PBE password, with 1000 iterations.
            c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(pin.toCharArray())),
                    new PBEParameterSpec(new byte[8], 1000));
            AlgorithmParameters ap = c.getParameters();
            if (alg.startsWith("PBEWithHmac")) {    // PBES2, which names alg in its parameters
                ap = AlgorithmParameters.getInstance("PBES2");
                // The encoding of the cipher's parameters is loaded into a PBES2 parameters
                // object, which EncryptedPrivateKeyInfo then writes as the algorithm identifier.
                ap.init(c.getParameters().getEncoded());
            }
            der = new EncryptedPrivateKeyInfo(ap, c.doFinal(der)).getEncoded();
        }
        // An unencrypted key gets the plain label and an encrypted key the encrypted label, as PEM
        // readers expect.
        String label = pin != null ? "ENCRYPTED PRIVATE KEY" : "PRIVATE KEY";
        Files.write(new File(f).toPath(), ("-----BEGIN " + label + "-----\n" + b64(der) + "\n-----END " + label + "-----\n").getBytes());
        return kp;
    }

    @Test
    public void generateMakesARecordedModuleKey() throws Exception
    {
        world(false);
        AppKeyGenerator g = sw.getAppKeyGenerator("simple");
        set(g, "plainname", "web");
        set(g, "ident", "web-1");
        set(g, "size", "1024");
        // With no card set the key is module-protected; loading it on m then exposes its size.
        Key k = g.generate(m, null);
        assertEquals("simple", k.getAppName());
        assertEquals("web-1", k.getIdent());
        assertEquals("web", k.getName());
        assertTrue(k.isModuleProtected());
        k.load(m);
        assertEquals(1024, k.getKeySize().value);
        assertEquals("Simple named key", k.getAppDescription());
        AppKeyGenerator again = sw.getAppKeyGenerator("simple");
        set(again, "plainname", "web");
        set(again, "ident", "web-1");
        // A second generator with the same ident is refused, because the key generated above
        // already uses that ident.
        assertEquals("ident;", problems(again.check()));
        again.cancel();
    }

    @Test
    public void generateUnderACardSet() throws Exception
    {
        world(false);
        Fixture.newCards("o1");
        Slot slot = m.getSlot(0);
        // A 1-of-1 card set named ops is made on card o1 in slot 0 and then loaded, each step with
        // its own script.
        CardSet cs = sw.createCardSet(slot, 1, 1, false, 0, "ops", new Fixture.Script().cards("o1").pps("p1"));
        cs.load(slot, new Fixture.Script().cards("o1").pps("p1"));
        AppKeyGenerator g = sw.getAppKeyGenerator("hwcrhk");
        set(g, "ident", "ops-key");
        set(g, "type", "DSA");
        set(g, "size", "1024");
        set(g, "protect", "token");
        // With protect set to token, the key is put under the card set passed to generate.
        Key k = g.generate(m, cs);
        assertTrue(k.isCardSetProtected());
        assertEquals(cs.getID(), k.getCardSet().getID());
        k.load(cs, m);
        assertEquals(1024, k.getKeySize().value);

        set(g, "ident", "no-set");
        try {
            // A token-protected key with no card set fails with a message that mentions the card
            // set.
            g.generate(m, null);
            fail();
        } catch (NFException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("card set"));
        }
    }

    @Test
    public void generateRefusesInvalidValues() throws Exception
    {
        world(false);
        AppKeyGenerator g = sw.getAppKeyGenerator("custom");
        set(g, "blobsavefile", file("blob"));
        try {
            g.generate(m, null);
            fail();
        } catch (nfkmInvalidPropValuesException e) {
            // generate checks the properties first and reports each problem as name: problem.
            assertEquals("plainname: A value is needed", e.getMessage());
        }
        set(g, "plainname", "x");
        set(g, "blobsavefile", file("no/such/blob"));
        try {
            g.generate(m, null);
            fail();
        } catch (nfkmInvalidPropValuesException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("blobsavefile: "));
        }
        // Neither failed attempt wrote the blob file, so the checks run before anything is
        // written.
        assertFalse(new File(file("blob")).exists());
    }

    @Test
    public void secretEntryReachesTheProgramAsThePassphrase() throws Exception
    {
        world(false);
        KeyPair kp = pem(file("old.pem"), "old pin");
        AppKeyGenerator g = sw.getAppKeyImporter("iis34");
        set(g, "iis34convfile", file("old.pem"));
        set(g, "iis34savefile", file("req.txt"));
        set(g, "x509dnscommon", "www.example.com");
        set(g, "iis34oldpin", "wrong");
        try {
            g.generate(m, null);
            fail();
        } catch (NFException e) {
            // The wrong pin fails with a single DecryptFailed error reported to the callback.
            assertEquals(Arrays.asList("DecryptFailed"), cb.errors);
        }
        set(g, "iis34oldpin", "old pin");
        Key k = g.generate(m, null);
        assertEquals("iis34", k.getAppName());
        // The pin from iis34oldpin reaches the program, so no passphrase load request goes to the
        // callback.
        assertFalse(cb.requests.toString(), cb.requests.contains("pp load"));
        String req = read(file("req.txt"));
        // The request file names the common name and holds the Base64 of the imported public key.
        assertTrue(req, req.contains("CN=www.example.com") && req.contains(b64(kp.getPublic().getEncoded())));
    }

    /** A PEM encrypted as openssl does by default: PBES2, naming its key derivation and cipher. */
    @Test
    public void importOpensAPbes2Pem() throws Exception
    {
        world(false);
        KeyPair kp = pem(file("aes.pem"), "PIN", "PBEWithHmacSHA256AndAES_256");
        AppKeyGenerator g = sw.getAppKeyImporter("iis34");
        set(g, "iis34convfile", file("aes.pem"));
        set(g, "iis34savefile", file("req.txt"));
        set(g, "x509dnscommon", "www.example.com");
        set(g, "iis34oldpin", "PIN");
        // A PBES2 file must import too; its public key appearing in the request shows that the
        // right key was read.
        g.generate(m, null);
        assertTrue(read(file("req.txt")).contains(b64(kp.getPublic().getEncoded())));
    }

    @Test
    public void keyGeneratorMakesAndImportsEachKind() throws Exception
    {
        world(false);
        KeyGenerator kg = sw.getKeyGenerator();
        String web = "www.example.com", pem = file("k.pem");
        KeyPair kp = pem(pem, null);
        // One key of each kind, nine generated and then seven imported, in the order of kinds
        // below.
        Key[] made = {
            kg.generateSimpleAppKey("s", "s-1", "RSA", 1024, false, m, null),
            kg.generateCustomAppKey("c", file("c.blob"), "DES3", 168, false, m, null),
            kg.generateEmbedAppKey("e", file("e.key"), 1024, false, m, null, web, "Org", null, null, null, "GB", null),
            kg.generateHwcrhkAppKey("h-1", "DSA", 1024, false, m, null),
            kg.generatePKCS11AppKey("p", "RSA", 1024, false, m, null),
            kg.generateSSLeayAppKey("RSA", 1024, file("s.key"), false, m, null, web, null, null, null, null, null, null),
            kg.generateIIS34AppKey("RSA", 1024, file("i.req"), false, m, null, web, null, null, null, null, null, null),
            kg.generateNses35AppKey("RSA", 1024, file("n.req"), false, m, null, web, null, null, null, null, null, null),
            kg.generateNetscapeAppKey("ns", "RSA", 1024, false, m, null),
            kg.importSimpleAppKey("is", "is-1", pem, false, m, null),
            kg.importCustomAppKey("ic", pem, file("ic.blob"), false, m, null),
            kg.importEmbedAppKey("ie", pem, false, m, null),
            kg.importHwcrhkAppKey("ih-1", pem, false, m, null),
            kg.importSSLeayAppKey(pem, false, web, m, null),
            kg.importIIS34AppKey(pem, file("ii.req"), false, m, null, web),
            kg.importNses35AppKey(pem, false, m, null, web),
        };
        String kinds = "simple custom embed hwcrhk pkcs11 ssleay iis34 nses35 netscape simple custom embed hwcrhk ssleay iis34 nses35";
        for (int i = 0; i < made.length; i++) {
            assertEquals(kinds.split(" ")[i], made[i].getAppName());
            assertTrue(made[i].isModuleProtected());
        }
        assertEquals("s-1", made[0].getIdent());
        // Across all sixteen calls, the callback gets exactly two passphrase load requests.
        assertEquals(2, Collections.frequency(cb.requests, "pp load"));
        // The custom kinds write the private blob to the given file, byte for byte equal to the
        // privblob stored with the key.
        assertArrayEquals(made[1].getData().privblob.value, Files.readAllBytes(new File(file("c.blob")).toPath()));
        assertArrayEquals(made[10].getData().privblob.value, Files.readAllBytes(new File(file("ic.blob")).toPath()));
        for (String f : new String[] { "e.key", "s.key", "i.req", "n.req" })
            assertTrue(f, read(file(f)).contains("CN=" + web) && read(file(f)).contains("BEGIN PUBLIC KEY"));
        // The embed output also holds the organisation and country passed in.
        assertTrue(read(file("e.key")).contains("O=Org C=GB"));
        assertTrue(read(file("ii.req")).contains(b64(kp.getPublic().getEncoded())));
        made[9].loadPublic(m);
        // The simple import's exported public key matches the one in the PEM file.
        assertArrayEquals(kp.getPublic().getEncoded(), made[9].exportPublic().data.value);
        // The world lists every key made here, sixteen in all.
        assertEquals(kinds.split(" ").length, sw.getKeys(null, null).length);
    }
}
