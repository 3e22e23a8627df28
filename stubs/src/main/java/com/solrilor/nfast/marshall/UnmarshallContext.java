// Stand-in for the module-access library's unmarshalling reader, the reverse of MarshallContext.
package com.solrilor.nfast.marshall;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UnmarshallContext {
    private final byte[] buf;
    private int pos;

    public UnmarshallContext(byte[] data) { buf = data; }

    private void need(int n) throws UnmarshallNoDataLeft {
        if (n < 0 || pos < 0 || buf.length - pos < n)
            throw new UnmarshallNoDataLeft("need " + n + " bytes at position " + pos + " of " + buf.length);
    }

    /** Reads a 32-bit big-endian word as an unsigned value. */
    public long pullWord() throws UnmarshallNoDataLeft {
        need(4);
        long w = 0;
        for (int i = 0; i < 4; i++) w = (w << 8) | (buf[pos++] & 0xff);
        return w;
    }

    /** Reads n bytes as they are. */
    public byte[] pullBytes(int n) throws UnmarshallNoDataLeft {
        need(n);
        byte[] b = Arrays.copyOfRange(buf, pos, pos + n);
        pos += n;
        return b;
    }

    /** Reads a length word, the bytes, and skips the padding. */
    public byte[] pullByteBlock() throws UnmarshallNoDataLeft {
        long n = pullWord();
        if (n > buf.length - pos) throw new UnmarshallNoDataLeft("byte block of " + n + " bytes at position " + pos + " of " + buf.length);
        byte[] b = pullBytes((int) n);
        skipPad(pos);
        return b;
    }

    public String pullString() throws UnmarshallNoDataLeft {
        return new String(pullByteBlock(), StandardCharsets.UTF_8);
    }

    public int getPos() { return pos; }

    public void setPos(int p) { pos = p; }

    /** Moves to p rounded up to a multiple of 4. */
    public void skipPad(int p) { pos = (p + 3) & ~3; }

    // Helper for the types of this package: reads a presence word, then the value when present.
    boolean present() throws UnmarshallNoDataLeft { return pullWord() != 0; }
}
