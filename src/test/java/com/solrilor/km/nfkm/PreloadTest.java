/*
 * Tests saving already loaded card sets and keys as preloaded objects, and checks that a separate
 * JVM started through nfkmUtils.execWithPreloadedObjects finds them and loads them with no card
 * inserted. setUp initialises a world with admin card a1 and creates card o1; each test then
 * builds its own SecurityWorld over it. Saves succeed only in a world constructed with the last
 * constructor flag set to true, and only for objects that are loaded. This class's main is the
 * child program, so run() and main must agree on the argument order: app name, ident, then an
 * optional second ident.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_KeyID;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Before;
import org.junit.Test;

public class PreloadTest
{
    @Before
    public void setUp() throws Exception
    {
        Fixture.setUp();
        Fixture.newCards("a1", "o1");
        SecurityWorld sw = new SecurityWorld();
        sw.initialise(sw.getModules()[0], 1, 1, false, false, new Fixture.Script().cards("a1").pps("a"));
    }

    @Test
    public void savingNeedsAWorldMadeForIt() throws Exception
    {
        try {
            // Built over a connection given here, with the flag set to true, the world is refused
            // with nfkmPreloadedException.
            new SecurityWorld(new NFConnection(), null, null, true);
            fail();
        } catch (nfkmPreloadedException e) {}
        // This world was built without the flag. All three saves are refused with
        // nfkmPreloadedException even though nothing is loaded, so that check comes before the
        // check for a loaded object.
        SecurityWorld sw = new SecurityWorld();
        Module m = sw.getModules()[0];
        CardSet cs = sw.createCardSet(m.getSlot(0), 1, 1, false, 0, "ops", new Fixture.Script().cards("o1").pps("p"));
        Key k = sw.getKeyGenerator().generateRSA(1024, "rsa", m, null);
        try {
            cs.saveExistingObject(m);
            fail();
        } catch (nfkmPreloadedException e) {}
        try {
            k.saveExistingObject(m);
            fail();
        } catch (nfkmPreloadedException e) {}
        try {
            // k.load(m) is evaluated before the save is called, so the key is loaded by the time
            // the save is refused.
            sw.saveExistingObject(m, k.getData().hash, k.load(m));
            fail();
        } catch (nfkmPreloadedException e) {}
    }

    /** Saves a loaded card set and a key of it, and a program started with them finds both. */
    @Test
    public void anotherProgramUsesThePreloadedObjects() throws Exception
    {
        // A world made for preloading, built with a null connection and an empty script.
        SecurityWorld sw = new SecurityWorld(null, new Fixture.Script(), null, true);
        Module m = sw.getModules()[0];
        CardSet cs = sw.createCardSet(m.getSlot(0), 1, 1, false, 0, "ops", new Fixture.Script().cards("o1").pps("p"));
        Key other = sw.getKeyGenerator().generateRSA(1024, "other", m, null);
        // Saving an object that is not loaded throws nfkmNotLoadedException.
        try {
            cs.saveExistingObject(m);
            fail();
        } catch (nfkmNotLoadedException e) {}
        try {
            sw.getKey(other.getAppName(), other.getIdent()).saveExistingObject(m);
            fail();
        } catch (nfkmNotLoadedException e) {}
        cs.load(m.getSlot(0), new Fixture.Script().cards("o1").pps("p"));
        cs.saveExistingObject(m);
        Key k = sw.getKeyGenerator().generateRSA(1024, "rsa", m, cs);
        k.load(cs, m);
        k.saveExistingObject(m);
        // The module-protected key is saved through the world's own method, using its record hash
        // and its freshly loaded ID.
        sw.saveExistingObject(m, other.getData().hash, other.load(m));
        assertEquals("loaded", run(k, other.getIdent()));
    }

    /** A save that is refused ends the library's session; the saves after it still reach the client. */
    @Test
    public void savesGoOnAfterARefusedOne() throws Exception
    {
        SecurityWorld sw = new SecurityWorld(null, new Fixture.Script(), null, true);
        Module m = sw.getModules()[0];
        CardSet cs = sw.createCardSet(m.getSlot(0), 1, 1, false, 0, "ops", new Fixture.Script().cards("o1").pps("p"));
        // The key is made under the loaded set, so the set is saved before the key is saved.
        cs.load(m.getSlot(0), new Fixture.Script().cards("o1").pps("p"));
        Key k = sw.getKeyGenerator().generateRSA(1024, "rsa", m, cs);
        try {
            // This save with a made-up key ID is refused with an NFException, yet the saves that
            // follow must still reach the child.
            sw.saveExistingObject(m, k.getData().hash, new M_KeyID(999999));
            fail();
        } catch (NFException e) {}
        cs.saveExistingObject(m);
        k.load(cs, m);
        k.saveExistingObject(m);
        assertEquals("loaded", run(k));
    }

    /** Runs main with the preloaded objects and returns its first line. */
    static String run(Key k, String... other) throws Exception
    {
        // The slot is emptied so the child can succeed only by using the preloaded objects and not
        // a card.
        Fixture.insert(null);
        // The child JVM gets NFAST_HOME as a system property and this class as its main. With no
        // second ident, String.join gives "", so the child sees only two arguments.
        Process p = nfkmUtils.execWithPreloadedObjects("java -DNFAST_HOME=" + Fixture.home
                + " -cp target/classes:target/test-classes com.solrilor.km.nfkm.PreloadTest "
                + k.getAppName() + " " + k.getIdent() + " " + String.join(" ", other));
        // Only the first line the child prints is read, and the child must exit with status 0.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(0, p.waitFor());
        return line;
    }

    /** The program started with the preloaded objects: loads the set and the keys with no card. */
    public static void main(String[] args) throws Exception
    {
        SecurityWorld sw = new SecurityWorld();
        Module m = sw.getModules()[0];
        Key k = sw.getKey(args[0], args[1]);
        CardSet cs = k.getCardSet();
        // A logical token ID that is not null shows the set was preloaded. The set then loads from
        // the slot with no callback, and the key loads under it.
        if (cs.getLogicalTokenID(m) != null) {
            cs.load(m.getSlot(0));
            // The second key is checked only when a third argument was given. If anything fails,
            // nothing is printed and run() reads a null line.
            if (k.load(cs, m) != null && (args.length < 3 || sw.getKey(args[0], args[2]).load(m) != null))
                System.out.println("loaded");
        }
    }
}
