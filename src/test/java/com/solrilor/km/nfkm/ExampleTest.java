/*
 * Runs examples/Example.java as a separate Java process against the NFAST_HOME that Fixture
 * prepares, feeding it standard input and requiring a zero exit status. The test runs it twice, so
 * the second run finds the world and key the first run left in the same home.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class ExampleTest
{
    static String run(String input, String... args) throws Exception
    {
        String[] cmd = new String[5 + args.length];
        String[] head = { "java", "-DNFAST_HOME=" + Fixture.home, "-cp", "target/classes", "examples/Example.java" };
        System.arraycopy(head, 0, cmd, 0, 5);
        System.arraycopy(args, 0, cmd, 5, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        OutputStream in = p.getOutputStream();
        in.write(input.getBytes());
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream s = p.getInputStream();
        // Reading to end of stream before waitFor drains the merged output so the child cannot
        // block on a full pipe.
        for (int c; (c = s.read()) >= 0; ) out.write(c);
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }

    /** The first run makes the world and a key, the second lists that key. */
    @Test
    public void makesTheWorldThenListsTheKey() throws Exception
    {
        Fixture.setUp();
        Fixture.newCards("admin1");
        Fixture.insert("admin1");
        String first = run("pw\npw\n", "mykey");
        assertTrue(first, first.contains("Making a new Security World") && first.contains("Generated key mykey"));
        String second = run("");
        assertFalse(second, second.contains("Making"));
        assertTrue(second, second.contains("World initialised: true") && second.contains("Key mykey (custom ")
                && second.contains("module-protected"));
    }
}
