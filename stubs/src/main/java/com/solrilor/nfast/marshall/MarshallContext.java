// Stand-in for the module-access library's marshalling buffer. Everything is written as 32-bit big-
// endian words; byte blocks and strings as a length word, the bytes, then zero padding to a
// multiple of 4.
package com.solrilor.nfast.marshall;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MarshallContext {
    private byte[] buf = new byte[64];
    private int pos;

    private void room(int n) {
        if (pos + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
    }

    /** Writes the low 32 bits of w. */
    public void stuffWord(long w) {
        room(4);
        for (int i = 3; i >= 0; i--) buf[pos++] = (byte) (w >>> (8 * i));
    }

    /** Overwrites the word at p (written earlier) with w. */
    public void pushWordAtPos(long w, int p) {
        int save = pos;
        pos = p;
        stuffWord(w);
        pos = save;
    }

    /** Writes n zero bytes. */
    public void pad(int n) {
        room(n);
        pos += n;
    }

    /** Writes the bytes as they are, with no length and no padding. */
    public void stuffBytes(byte[] b) {
        room(b.length);
        System.arraycopy(b, 0, buf, pos, b.length);
        pos += b.length;
    }

    /** Writes a length word, the bytes, and padding to a multiple of 4. */
    public void stuffByteBlock(byte[] b) {
        stuffWord(b.length);
        stuffBytes(b);
        pad((4 - (b.length & 3)) & 3);
    }

    /** Writes the string's UTF-8 bytes as a byte block. */
    public void stuffString(String s) {
        stuffByteBlock(s.getBytes(StandardCharsets.UTF_8));
    }

    public int getPos() { return pos; }

    public byte[] getBytes() { return Arrays.copyOf(buf, pos); }

    // Helpers for the types of this package.
    void put(Marshallable m, String what) throws MarshallTypeError {
        if (m == null) throw new MarshallTypeError(what + " must not be null");
        m.marshall(this);
    }

    /** A presence word (0 or 1), then the value when present. */
    void putOptional(Marshallable m) throws MarshallTypeError {
        stuffWord(m == null ? 0 : 1);
        if (m != null) m.marshall(this);
    }

    void putArray(Marshallable[] a, String what) throws MarshallTypeError {
        int n = a == null ? 0 : a.length;
        stuffWord(n);
        for (int i = 0; i < n; i++) put(a[i], what + "[" + i + "]");
    }

    static byte[] bytesOf(Marshallable m) throws MarshallTypeError {
        MarshallContext mc = new MarshallContext();
        m.marshall(mc);
        return mc.getBytes();
    }

    static String hex(byte[] b) {
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    /** Same class and same marshalled bytes; a value that cannot be marshalled equals only itself. */
    public static boolean equals(Marshallable a, Object b) {
        if (a == b) return true;
        if (b == null || a.getClass() != b.getClass()) return false;
        try {
            return Arrays.equals(bytesOf(a), bytesOf((Marshallable) b));
        } catch (MarshallTypeError e) {
            return false;
        }
    }

    public static int hashCode(Marshallable a) {
        try {
            return Arrays.hashCode(bytesOf(a));
        } catch (MarshallTypeError e) {
            return System.identityHashCode(a);
        }
    }

    /** A copy made by marshalling a and reading the bytes back with its class's (UnmarshallContext) constructor. */
    public static Object clone(Marshallable a) {
        try {
            return a.getClass().getConstructor(UnmarshallContext.class)
                    .newInstance(new UnmarshallContext(bytesOf(a)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot clone " + a.getClass().getName() + ": " + e, e);
        }
    }
}
