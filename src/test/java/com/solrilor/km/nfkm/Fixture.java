package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Device;

/**
 * A fresh NFAST_HOME for each test, whose launchers point at the repository's stand-ins, and a
 * scripted callback that inserts the cards and gives the passphrases a test lists.
 */
public class Fixture
{
    public static File home;

    public static void setUp() throws Exception
    {
        home = Files.createTempDirectory("nfast").toFile();
        File repo = new File("stubs/nfast").getAbsoluteFile();
        new File(home, "tcl/bin").mkdirs();
        new File(home, "bin").mkdirs();
        Files.createSymbolicLink(new File(home, "tcl/bin/nfkmcmdadp").toPath(), new File(repo, "tcl/bin/nfkmcmdadp").toPath());
        Files.createSymbolicLink(new File(home, "bin/card").toPath(), new File(repo, "bin/card").toPath());
        System.setProperty("NFAST_HOME", home.getPath());
        nfkmUtils.Home = null;
    }

    /** Makes blank cards. */
    public static void newCards(final String... names) throws Exception
    {
        Device.with(new Device.Op<Object>() {
            public Object run(Device.State s) {
                for (String n : names) {
                    Device.Card c = new Device.Card();
                    c.name = n;
                    s.cards.put(n, c);
                }
                return null;
            }
        });
    }

    /** Puts the card in slot 0, or takes the card out when name is null. */
    public static void insert(final String name) throws Exception
    {
        Device.with(new Device.Op<Object>() {
            public Object run(Device.State s) {
                s.slotCard = name;
                if (name != null) s.ic++;
                return null;
            }
        });
    }

    /**
     * Answers card requests by inserting the next listed card, passphrase requests with the next
     * listed passphrase and card name requests with the next listed name. Errors are recorded and
     * the command goes on while retries are left.
     */
    public static class Script implements CmdCallBack2
    {
        public LinkedList<String> cards = new LinkedList<String>();
        public LinkedList<String> pps = new LinkedList<String>();
        public LinkedList<String> names = new LinkedList<String>();
        public List<String> errors = new ArrayList<String>();
        public List<String> requests = new ArrayList<String>();
        public int retries = 3;

        public Script cards(String... c) { cards.addAll(Arrays.asList(c)); return this; }

        public Script pps(String... p) { pps.addAll(Arrays.asList(p)); return this; }

        public Script names(String... n) { names.addAll(Arrays.asList(n)); return this; }

        public boolean errorCallBack(String cmd, String code, String detail)
        {
            errors.add(code);
            return retries-- <= 0;
        }

        public Slot reqCardCallBack(String type, String action, int count, Slot slot) throws NFException
        {
            return reqCardCallBack(type, action, count, 0, slot);
        }

        public Slot reqCardCallBack(String type, String action, int count, int n, Slot slot) throws NFException
        {
            requests.add(type + " " + action);
            if (cards.isEmpty()) throw new NFException("no card left for " + type + " " + action);
            try {
                insert(cards.removeFirst());
            } catch (Exception e) {
                throw new NFException(e.toString());
            }
            return slot;
        }

        public String reqPPCallBack(String how) throws NFException
        {
            requests.add("pp " + how);
            return pps.isEmpty() ? "" : pps.removeFirst();
        }

        public String reqCardNameCallBack() throws NFException
        {
            return names.isEmpty() ? "" : names.removeFirst();
        }
    }

    /** Puts the card in slot 0 with the card tool, as a person would. */
    public static void cardTool(String card)
    {
        try {
            Process p = new ProcessBuilder(home + "/bin/card", "insert", card).start();
            p.getInputStream().close();
            p.waitFor();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lines one at a time, so that the console callback's reader takes no more than it asks for. */
    static InputStream typed(String text)
    {
        return new ByteArrayInputStream(text.getBytes()) {
            public int available() { return 0; }
            public synchronized int read(byte[] b, int off, int len) {
                int i = 0, c = 0;
                while (i < len && c != '\n' && (c = read()) >= 0) b[off + i++] = (byte) c;
                return i == 0 ? -1 : i;
            }
        };
    }

    /**
     * Runs body with text typed on standard input. Whenever a printed line matches prompt, the
     * next listed card goes in with the card tool; after "a different card" the callback reads the
     * slot again before it waits, so that card comes a little later. Returns what was printed.
     */
    public static String console(String text, final String prompt, final LinkedList<String> cards, Callable<?> body)
        throws Exception
    {
        final StringBuilder seen = new StringBuilder();
        PrintStream out = System.out;
        InputStream in = System.in;
        System.setOut(new PrintStream(new OutputStream() {
            StringBuilder line = new StringBuilder();
            public void write(int b) {
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                seen.append(line).append('\n');
                if (line.toString().matches("(?i).*insert a different card.*")) {
                    final String c = cards.removeFirst();
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            cardTool(c);
                        }
                    }.start();
                } else if (line.toString().matches(prompt)) cardTool(cards.removeFirst());
                line.setLength(0);
            }
        }, true));
        System.setIn(typed(text));
        try {
            body.call();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return seen.toString();
    }
}
