/*
 * Tests SecurityWorld's accessors, its module and slot lookups, its printout and slot tracking,
 * all on a world that has not been initialised. setUp only resets Fixture and creates no cards, so
 * each world here is uninitialised; slotFollowsTheCards makes and inserts its own card. The
 * fixture has one module with one slot, and the lookups are checked against that layout.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.io.StringWriter;

import org.junit.Before;
import org.junit.Test;

public class SecurityWorldTest
{
    @Before
    public void setUp() throws Exception
    {
        Fixture.setUp();
    }

    @Test
    public void worldWithoutInitialisation() throws Exception
    {
        SecurityWorld sw = new SecurityWorld();
        // getData is null until isInitialised runs, and after that call it returns data.
        assertNull(sw.getData());
        assertFalse(sw.isInitialised());
        assertNotNull(sw.getData());
        assertNull(sw.getCreationDate());
        assertTrue(sw.getCallBack() instanceof DefaultCallBack);
        assertNotNull(sw.getConnection());
        NFConnection conn = new NFConnection();
        sw.setConnection(conn);
        assertSame(conn, sw.getConnection());
        Fixture.Script cb = new Fixture.Script();
        sw.setCallBack(cb);
        // Setting a null callback keeps the one set before.
        sw.setCallBack(null);
        assertSame(cb, sw.getCallBack());

        assertSame(cb, new SecurityWorld(cb).getCallBack());
        SecurityWorld given = new SecurityWorld(conn, cb);
        assertSame(conn, given.getConnection());
        assertSame(cb, given.getCallBack());
        // Given a null callback, this constructor falls back to DefaultCallBack, and update still
        // works on the uninitialised world.
        SecurityWorld debug = new SecurityWorld(conn, null, new Debug());
        assertTrue(debug.getCallBack() instanceof DefaultCallBack);
        debug.update();
        assertFalse(debug.isInitialised());
    }

    /**
     * Calls printout through reflection so one helper serves SecurityWorld, Module and Slot alike.
     * A class without printout(PrintoutContext) makes getMethod throw NoSuchMethodException.
     */
    static String print(Object o) throws Exception
    {
        StringWriter w = new StringWriter();
        o.getClass().getMethod("printout", PrintoutContext.class).invoke(o, new PrintoutContext(w));
        return w.toString();
    }

    @Test
    public void printoutOfWorldModuleAndSlot() throws Exception
    {
        SecurityWorld sw = new SecurityWorld();
        sw.update();
        Module m = sw.getModules()[0];
        String w = print(sw);
        assertTrue(w, w.contains(".data") && w.contains(".modules[0]") && w.contains(m.getESN()) && w.contains(".gi"));
        String mo = print(m);
        assertTrue(mo, mo.contains(".esn= " + m.getESN()) && mo.contains(".state= ") && mo.contains(".slots[0]"));
        String s = print(m.getSlot(0));
        // An empty slot prints as "Empty 2", which matches the state 2 that slotFollowsTheCards
        // reads from an empty slot.
        assertTrue(s, s.contains(".slotstate= Empty 2") && s.contains(".id= 0"));
    }

    @Test
    public void modulesAndSlots() throws Exception
    {
        SecurityWorld sw = new SecurityWorld();
        Module[] mods = sw.getModules();
        assertEquals(1, mods.length);
        Module m = mods[0];
        // getModule takes the module number, which starts at 1, so getModule(2) is null; slot
        // indexes start at 0, so getSlot(1) is null.
        assertSame(m, sw.getModule(1));
        assertNull(sw.getModule(2));
        assertSame(m, sw.getModule(m.getESN()));
        assertNull(sw.getModule("no-such-esn"));
        assertEquals(1, m.getID().value);
        // The uninitialised module is in init mode and not usable, and update does not change
        // that.
        assertTrue(m.isInInitMode());
        assertFalse(m.isUsable());
        m.update();
        assertTrue(m.isInInitMode());
        assertEquals(1, m.getSlots().length);
        Slot s = m.getSlot(0);
        assertEquals(0, s.getID().value);
        assertNull(m.getSlot(1));

        // A module from a second world is a different object, yet it is equal and has the same
        // hash code, so equality does not rest on object identity.
        Module other = new SecurityWorld().getModules()[0];
        assertNotSame(m, other);
        assertEquals(m, other);
        assertEquals(m.hashCode(), other.hashCode());
        assertFalse(m.equals(s));
    }

    @Test
    public void slotFollowsTheCards() throws Exception
    {
        SecurityWorld sw = new SecurityWorld();
        Module m = sw.getModules()[0];
        Slot s = m.getSlot(0);
        assertEquals(2, s.getSlotState());
        assertEquals(0, s.getIC().value);
        assertNull(s.getCardSet());

        Fixture.newCards("c1");
        Fixture.insert("c1");
        m.update();
        // update keeps the same Slot object and refreshes its state: empty is state 2, and with a
        // card inserted it is 3.
        assertSame(s, m.getSlot(0));
        assertEquals(3, s.getSlotState());
        assertNull(s.getCardSet());
        long ic = s.getIC().value;
        assertTrue(ic != 0);

        Fixture.insert(null);
        s.update();
        assertEquals(2, s.getSlotState());
        Fixture.insert("c1");
        sw.update();
        assertEquals(3, s.getSlotState());
        // Removing the card and inserting it again gives a new IC, which tells the two insertions
        // apart.
        assertTrue(s.getIC().value != ic);
        assertTrue(s.getIC().value != 0);
        Fixture.insert(null);
        // No update runs after the card is removed, yet getIC already reads 0.
        assertEquals("IC of an empty slot", 0, s.getIC().value);
    }

    @Test
    public void freshWorldHasNoKeysOrCardSets() throws Exception
    {
        SecurityWorld sw = new SecurityWorld();
        assertEquals(0, sw.listKeys(null).length);
        assertEquals(0, sw.getKeys(null, null).length);
        assertEquals(0, sw.getKeysSummary(null, null).length);
        assertNull(sw.getKey("simple", "nokey"));
        assertEquals(0, sw.getCardSets(null).length);
    }
}
