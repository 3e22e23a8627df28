/*
 * Runs kmversion.main with System.out redirected to a buffer, then checks the first two printed
 * lines and the last one.
 */
package com.solrilor.km;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class kmversionTest
{
    /** kmversion prints its version and check-in time, then the tags, its own first. */
    @Test
    public void printsTheVersionAndTheTags() throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(b, true));
        try {
            kmversion.main(new String[0]);
        } finally {
            // Restored in finally, so a failing main does not leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        String[] lines = b.toString().split("\n");
        assertEquals("This is kmversion 1.10.1cam1 2003-08-26 10:52:38", lines[0]);
        assertEquals("kmjava " + kmversion.versionnoString(), lines[1]);
        assertTrue(b.toString(), lines.length > 20 && lines[lines.length - 1].startsWith("kmjava/sworld/"));
    }
}
