/*
 * Round-trip tests for the km marshall records. Builders such as world(), key() and module() make
 * fully populated records, bytes() marshals one, and read() calls the type's UnmarshallContext
 * constructor by reflection. The tests check that records are equal after a write and read and
 * after a clone, that they read back at each level v, and that unknown trailing bytes are skipped.
 * They also check that unknown flag bits are refused both when writing and when reading, that
 * cut-short input gives UnmarshallNoDataLeft, and that printout names each public field. Each
 * builder call makes fresh objects, so a test can change one record without affecting another.
 */
package com.solrilor.km.marshall;

import static org.junit.Assert.*;

import com.solrilor.nfast.marshall.*;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class MarshallTest
{
    /**
     * A 20-byte hash filled with b, so each hash field in a record gets its own value; ident
     * reuses the same bytes.
     */
    static M_Hash h(int b) { M_Hash x = new M_Hash(); x.value = new byte[20]; Arrays.fill(x.value, (byte) b); return x; }

    static NFKM_CardSetIdent ident(int b) { NFKM_CardSetIdent x = new NFKM_CardSetIdent(); x.value = h(b).value; return x; }

    /**
     * Each int is cut to its low byte, so callers can write small byte values directly.
     */
    static M_ByteBlock bb(int... v) { byte[] b = new byte[v.length]; for (int i = 0; i < v.length; i++) b[i] = (byte) v[i]; return new M_ByteBlock(b); }

    static NFKM_UTF8String u(String s) { return new NFKM_UTF8String(s); }

    static NFKM_CardSet cardSet()
    {
        // The accented names exercise NFKM_UTF8String. The time is a whole number of seconds, so
        // it survives NFKM_Time's cut to seconds.
        return new NFKM_CardSet(u("öcs"), 3, 2, new NFKM_UTF8String[] { u("a"), u("bé") }, h(16),
                NFKM_CardSet.flags_Persistent, 60, new NFKM_CardSetInternalDataPointer(), new NFKM_Time(new Date(1600000000000L)));
    }

    static NFKM_SlotInfo slot(long state, NFKM_CardSet cs)
    {
        NFKM_SlotInfo s = new NFKM_SlotInfo();
        s.slotstate = state;
        s.cardset = cs;
        s.shareno = new M_Word(1);
        s.partialtag = new M_Word(4);
        return s;
    }

    static NFKM_ModuleInfo module()
    {
        NFKM_ModuleInfo m = new NFKM_ModuleInfo(new M_ModuleID(1), new NFKM_ChangeInfo(), 2, NFKM_ModuleInfo.flags_ShareTarget,
                new NFKM_String("ABCD-EF01"), h(15), new NFKM_ModuleInternalDataPointer(), 0x1000);
        // The null middle slot and the empty slot with no card set test null array members and the
        // zero presence word of NFKM_SlotInfo.
        return m.set_slots(new NFKM_SlotInfo[] { slot(5, cardSet()), null, slot(2, null) });
    }

    static NFKM_WorldInfo world()
    {
        M_ClientID cid = new M_ClientID();
        cid.value = h(9).value;
        NFKM_WorldInfo w = new NFKM_WorldInfo(new NFKM_ChangeInfo(), NFKM_WorldInfo.flags_Initialized | NFKM_WorldInfo.flags_Usable,
                h(1), h(2), h(3), h(4), h(5), bb(1, 2, 3), new NFKM_WorldInternalDataPointer(), cid, h(6), h(7), 3, 2, h(8), bb(4),
                h(10), bb(5), h(11), bb(6), h(12), bb(7), new NFKM_Time(new Date(1500000000000L)), 1, 2, 3, 4, 5, 6, bb(8), h(13),
                bb(9), 7, bb(10), new NFKM_String("ESN-1"), bb(11), bb(12), bb(13, 14, 15, 16, 17));
        // A null module entry checks that null members of the modules array survive a round trip.
        w.set_modules(new NFKM_ModuleInfo[] { module(), null });
        return w.set_existingobjects(new NFKM_ExistingObjectInfo[] {
                new NFKM_ExistingObjectInfo(new M_ModuleID(1), h(14), new NFKM_ChangeInfo(), new M_KeyID(77)) });
    }

    static NFKM_Key key()
    {
        return new NFKM_Key(bb(1), bb(2, 3), bb(4, 5, 6), u("clé"), new NFKM_String("simple"), new NFKM_String("k1"), h(17),
                new M_KeyMgmtFileEntry[] { new M_KeyMgmtFileEntry(1, bb(9, 9)) },
                NFKM_Key.flags_RecoveryEnabled | NFKM_Key.flags_ProtectionCardSet, ident(18), 5, 6, new NFKM_String("old"),
                bb(7), bb(8), new NFKM_String("ESN-2"), bb(10), bb(11), new NFKM_Time(new Date(1400000000000L)),
                new NFKM_String("see"), 100, 200, bb(12), bb(13));
    }

    static NFKM_Card card() { return new NFKM_Card(u("card one"), ident(19), 2, NFKM_Card.flags_RecoverablePIN, new NFKM_CardInternalDataPointer()); }

    static NFKM_KeyIdent keyIdent() { return new NFKM_KeyIdent(new NFKM_String("simple"), new NFKM_String("k1")); }

    static M_KeyMgmtFile file() throws Exception
    {
        return new M_KeyMgmtFile(h(20), 1, 2, new M_KeyMgmtFileEntry[] { new M_KeyMgmtFileEntry(3, new M_ByteBlock(bytes(key()))) });
    }

    static byte[] bytes(Marshallable m) throws MarshallTypeError
    {
        MarshallContext mc = new MarshallContext();
        m.marshall(mc);
        return mc.getBytes();
    }

    static Marshallable read(Class<?> c, UnmarshallContext uc) throws Exception
    {
        try {
            return (Marshallable) c.getConstructor(UnmarshallContext.class).newInstance(uc);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the constructor's exception, so tests can catch UnmarshallNoDataLeft or
            // MarshallTypeError directly instead of InvocationTargetException.
            throw (Exception) e.getCause();
        }
    }

    /** Writes m, reads it back, and clones it: each must equal m, and the reader must use every byte. */
    @SuppressWarnings("unchecked")
    static <T extends Marshallable> T roundTrip(T m) throws Exception
    {
        byte[] b = bytes(m);
        UnmarshallContext uc = new UnmarshallContext(b);
        T back = (T) read(m.getClass(), uc);
        assertEquals(b.length, uc.getPos());
        assertEquals(m, back);
        assertEquals(m.hashCode(), back.hashCode());
        Object copy = m.getClass().getMethod("clone").invoke(m);
        // assertNotSame rules out a clone that returns the same object.
        assertNotSame(m, copy);
        assertEquals(m, copy);
        return back;
    }

    @Test
    public void worldInfoRoundTripsWithModulesAndExistingObjects() throws Exception
    {
        NFKM_WorldInfo w = roundTrip(world());
        // With no v set by the builder, the world round-trips at level 9, the highest level tried
        // for it in shorterRecordReadsBackAtItsLevel.
        assertEquals(9, w.v);
        assertEquals(2, w.modules.length);
        assertNull(w.modules[1]);
        NFKM_SlotInfo[] slots = w.modules[0].slots;
        assertEquals(3, slots.length);
        assertNull(slots[1]);
        assertNull(slots[2].cardset);
        // The second name of the operator slot's card set, written as UTF-8, comes back with its
        // accented letter intact.
        assertEquals("bé", slots[0].cardset.names[1].s);
        assertEquals(77, w.existingobjects[0].id.value);
        assertEquals(new Date(1500000000000L), w.createtime.d);
        assertEquals("ESN-1", w.esn.s);
        assertArrayEquals(new byte[] { 13, 14, 15, 16, 17 }, w.modstatesig.value);
    }

    @Test
    public void otherRecordsRoundTripAndClone() throws Exception
    {
        assertEquals(0x1000, roundTrip(module()).e4flags.value);
        NFKM_CardSet cs = roundTrip(cardSet());
        assertEquals("öcs", cs.name.s);
        assertEquals(new Date(1600000000000L), cs.gentime.d);
        NFKM_Card c = roundTrip(card());
        assertEquals("card one", c.name.s);
        assertEquals(ident(19), c.cardset);
        assertEquals("k1", roundTrip(keyIdent()).ident.s);
        M_KeyMgmtFile f = roundTrip(file());
        // The key stored as the bytes of a file entry reads back as an equal key, so the entry
        // holds the plain key encoding.
        assertEquals(key(), new NFKM_Key(new UnmarshallContext(f.entries[0].data.value)));
        NFKM_Key k = roundTrip(key());
        assertEquals("clé", k.name.s);
        assertEquals(ident(18), k.cardset);
        assertArrayEquals(new byte[] { 13 }, k.modstatesig.value);
    }

    /** Each record is written at each of its levels with a word after it; it must read back at that level and stop at its end. */
    @Test
    public void shorterRecordReadsBackAtItsLevel() throws Exception
    {
        Marshallable[] recs = { world(), key(), module(), cardSet() };
        // The highest v for each record in recs, by position; every level from 0 up to it is
        // tried.
        int[] top = { 9, 7, 1, 1 };
        for (int r = 0; r < recs.length; r++) {
            for (int v = 0; v <= top[r]; v++) {
                Marshallable m = recs[r];
                // The same object is reused at each level, so v is set on it before each write.
                m.getClass().getField("v").setInt(m, v);
                MarshallContext mc = new MarshallContext();
                m.marshall(mc);
                int len = mc.getPos();
                // A marker word after the record shows whether the reader stopped exactly at the
                // record's end.
                mc.stuffWord(0xCAFE);
                UnmarshallContext uc = new UnmarshallContext(mc.getBytes());
                // The first word is the record's length, not counting the word itself: the
                // marshalled length minus 4.
                assertEquals(len - 4, uc.pullWord());
                uc.setPos(0);
                Marshallable back = read(m.getClass(), uc);
                String what = m.getClass().getSimpleName() + " v" + v;
                assertEquals(what, v, back.getClass().getField("v").getInt(back));
                assertEquals(what, 0xCAFE, uc.pullWord());
                // Re-marshalling the record that was read must give the original bytes, so fields
                // absent at a lower level stay absent.
                assertArrayEquals(what, Arrays.copyOf(mc.getBytes(), len), bytes(back));
            }
        }
        // At level 0 hkfips is not on the wire, so reading leaves it null.
        assertNull(new NFKM_WorldInfo(new UnmarshallContext(bytes(world0()))).hkfips);
    }

    static NFKM_WorldInfo world0() { NFKM_WorldInfo w = world(); w.v = 0; return w; }

    /** A record from a later writer, with unknown bytes inside its length and padding to 4 after them, is read up to its end. */
    @Test
    public void unknownTrailingBytesAndTheirPaddingAreSkipped() throws Exception
    {
        for (Marshallable m : new Marshallable[] { world(), key(), module(), cardSet(), card() }) {
            byte[] b = bytes(m);
            MarshallContext mc = new MarshallContext();
            // The length claims 6 bytes more than the known content. Those 6 bytes are followed by
            // 2 zero bytes of padding to reach a multiple of 4, so 8 bytes are appended in all.
            mc.stuffWord(b.length - 4 + 6);
            mc.stuffBytes(Arrays.copyOfRange(b, 4, b.length));
            mc.stuffBytes(new byte[] { 1, 2, 3, 4, 5, 6, 0, 0 });
            mc.stuffWord(0xBEEF);
            UnmarshallContext uc = new UnmarshallContext(mc.getBytes());
            // The record must equal the original, and the next read must give the word after the
            // padding.
            assertEquals(m, read(m.getClass(), uc));
            assertEquals(m.getClass().getSimpleName(), 0xBEEF, uc.pullWord());
        }
    }

    static void refused(Marshallable m)
    {
        try {
            bytes(m);
            fail(m.getClass().getSimpleName() + " written with unknown flags");
        } catch (MarshallTypeError e) {
            // expected
        }
    }

    /**
     * Finds the first whole word equal to from and writes the low 24 bits of to into bytes 1 to 3
     * of it, keeping byte 0. The unmarshalling constructor must then throw MarshallTypeError.
     */
    static void refused(Class<?> c, byte[] b, long from, long to) throws Exception
    {
        int i = 0;
        while (i < b.length && new UnmarshallContext(Arrays.copyOfRange(b, i, i + 4)).pullWord() != from) i += 4;
        // The search must find the value; i reaching the end would mean it is not in the encoding.
        assertTrue(i < b.length);
        b[i + 3] = (byte) to;
        b[i + 2] = (byte) (to >> 8);
        b[i + 1] = (byte) (to >> 16);
        try {
            read(c, new UnmarshallContext(b));
            fail(c.getSimpleName() + " read with unknown flags");
        } catch (MarshallTypeError e) {
            // expected
        }
    }

    @Test
    public void unknownFlagBitsAreRefused() throws Exception
    {
        NFKM_WorldInfo w = world();
        // For a world, 0xffff0000 marshals while 0x00010001 and a value above 32 bits do not, so
        // the check depends on which bits are set, not only on range.
        w.flags = 0xffff0000L;
        bytes(w);
        w.flags = 0x00010001L;
        refused(w);
        w.flags = 0x100000000L;
        refused(w);
        NFKM_ModuleInfo m = module();
        m.flags = 0x8000;
        refused(m);
        NFKM_Key k = key();
        k.flags = 0x2000;
        refused(k);
        NFKM_CardSet cs = cardSet();
        // For a card set every 32-bit value is accepted, and only a bit above 32 is refused.
        cs.flags = 0xffffffffL;
        bytes(cs);
        cs.flags = 0x100000000L;
        refused(cs);
        NFKM_Card c = card();
        c.flags = -1;
        refused(c);

        // The world's flags encode as 0x30000 (printed below as Initialized Usable 196608);
        // changing that word to 0x30001 must be refused on reading as well.
        refused(NFKM_WorldInfo.class, bytes(world()), 0x30000, 0x30001);
        refused(NFKM_ModuleInfo.class, bytes(module()), 0x10000, 0x10001);
        // 0x1fff marshals for a key, so it serves as the word to find, and it is turned into
        // 0x3fff, which includes the 0x2000 refused above.
        k.flags = 0x1fff;
        refused(NFKM_Key.class, bytes(k), 0x1fff, 0x3fff);
    }

    /** Cut after each whole word (a cut inside the last padding leaves every value readable). */
    @Test
    public void cutShortInputGivesUnmarshallNoDataLeft() throws Exception
    {
        for (Marshallable m : new Marshallable[] { world(), key(), file(), keyIdent(), card() }) {
            byte[] b = bytes(m);
            // Only whole-word cut points are tried, from 0 up to but not including the full
            // length; each must throw UnmarshallNoDataLeft instead of returning a record.
            for (int cut = 0; cut < b.length; cut += 4) {
                try {
                    read(m.getClass(), new UnmarshallContext(Arrays.copyOf(b, cut)));
                    fail(m.getClass().getSimpleName() + " read from " + cut + " of " + b.length + " bytes");
                } catch (UnmarshallNoDataLeft e) {
                    // expected
                }
            }
        }
    }

    static String print(Marshallable m)
    {
        StringWriter sw = new StringWriter();
        m.printout(new PrintoutContext(sw));
        return sw.toString();
    }

    @Test
    public void printoutPrintsEachField() throws Exception
    {
        // Each record's printout must contain "." plus the name of each non-static public field.
        Marshallable[] recs = { world(), module(), slot(5, cardSet()), cardSet(), card(), key(), keyIdent(), file(),
                new NFKM_ExistingObjectInfo(new M_ModuleID(1), h(14), new NFKM_ChangeInfo(), new M_KeyID(77)) };
        for (Marshallable m : recs) {
            String out = print(m);
            for (Field f : m.getClass().getFields())
                if (!Modifier.isStatic(f.getModifiers()))
                    assertTrue(m.getClass().getSimpleName() + " prints " + f.getName() + ":\n" + out, out.contains("." + f.getName()));
        }
        String w = print(world());
        // Flag fields print their known names, then their value in decimal.
        assertTrue(w, w.contains(".flags= Initialized Usable 196608"));
        assertTrue(w, w.contains(".esn= \"ESN-1\""));
        assertTrue(w, w.contains(".slotstate= Operator 5"));
        assertTrue(w, w.contains(".modstatesig= 0d0e0f1011"));
        String k = print(key());
        assertTrue(k, k.contains(".flags= RecoveryEnabled ProtectionCardSet 33"));
        assertTrue(print(module()).contains(".flags= ShareTarget 65536"));
        assertTrue(print(cardSet()).contains(".flags= Persistent 1"));
        assertTrue(print(card()).contains(".flags= RecoverablePIN 1"));
        assertEquals("= ShareTarget 65536\n", print(new NFKM_ModuleInfo_flags(NFKM_ModuleInfo.flags_ShareTarget)));
        assertEquals("= Usable 2\n", print(new NFKM_ModuleState(NFKM_ModuleState.Usable)));
        assertEquals("= PublicKey 8\n", print(new NFKM_Key_flags(NFKM_Key_flags.f_PublicKey)));
        assertEquals("= Persistent 1\n", print(new NFKM_CardSet_flags(NFKM_CardSet_flags.f_Persistent)));
        // Fields absent at level 0 are not printed: hkfips for a world and oldident for a key.
        assertFalse(print(world0()).contains(".hkfips"));
        NFKM_Key k0 = key();
        k0.v = 0;
        assertFalse(print(k0).contains(".oldident"));
    }
}
