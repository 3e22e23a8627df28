/*
 * Stand-in for the nfkm command program nfkmcmdadp (the world's file keeper, not here). It is
 * started as "nfkmcmdadp COMMAND key=value..." and speaks the line protocol that the library's
 * Command class reads: messages on standard output, the library's replies on standard input. It
 * writes nothing on standard error unless it fails, and exits when its input closes.
 * This class holds the protocol and the world files; the commands are in the *Cmds classes.
 */
package standin;

import com.solrilor.km.marshall.*;
import com.solrilor.nfast.marshall.*;

import java.io.*;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.*;

public class Adp
{
    public final String command;
    public final Map<String, String> args;
    final BufferedReader in;
    final PrintStream out;

    Adp(String[] argv) throws IOException
    {
        command = argv.length > 0 ? argv[0] : "";
        args = parse(Arrays.asList(argv).subList(Math.min(1, argv.length), argv.length));
        in = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "ISO-8859-1");
    }

    public static void main(String[] argv)
    {
        try {
            Adp a = new Adp(argv);
            if (!GetInfoCmds.run(a) && !WorldCmds.run(a) && !CardSetCmds.run(a) && !KeyCmds.run(a)
                    && !AppKeyCmds.run(a))
                throw new Failure("unknown command " + a.command);
            System.exit(0);
        } catch (Closed e) {
            System.exit(0);
        } catch (Throwable e) {
            System.err.println("nfkmcmdadp: " + (e instanceof Failure ? e.getMessage() : e.toString()));
            System.exit(1);
        }
    }

    /** Ends the program with its message on standard error. */
    public static class Failure extends Exception
    {
        public Failure(String s) { super(s); }
    }

    /** The library closed our input. */
    static class Closed extends RuntimeException {}

    // ---- The line protocol

    static Map<String, String> parse(List<String> words)
    {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String w : words) {
            int e = w.indexOf('=');
            if (e > 0) m.put(w.substring(0, e), decode(w.substring(e + 1)));
        }
        return m;
    }

    /** A message's fields, and its first word under the key "". */
    public static Map<String, String> fields(String line)
    {
        List<String> words = new ArrayList<String>(Arrays.asList(line.trim().split(" +")));
        Map<String, String> m = parse(words.subList(1, words.size()));
        m.put("", words.get(0));
        return m;
    }

    public static String decode(String s)
    {
        try {
            return new String(URLDecoder.decode(s, "ISO-8859-1").getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void send(String line)
    {
        out.println(line);
    }

    /** The next line from the library; ends the program when the input is closed. */
    public String read() throws IOException
    {
        String l = in.readLine();
        if (l == null) throw new Closed();
        return l;
    }

    /** Sends a message and returns the fields of the reply. */
    public Map<String, String> ask(String line) throws IOException
    {
        send(line);
        return fields(read());
    }

    public void done(String fields)
    {
        send("DONE" + (fields.length() > 0 ? " " + fields : ""));
    }

    /** Reports an error; true when the library answers CONT, so the step is tried again. */
    public boolean error(String reason, String code, String mess) throws IOException
    {
        return ask("ERROR reason=" + reason + " code=" + code + " mess=" + encode(mess)).get("").equals("CONT");
    }

    /** Reports an error that the step cannot get past: the command ends whatever the answer. */
    public Failure fatal(String reason, String code, String mess) throws IOException
    {
        error(reason, code, mess);
        return new Failure(mess);
    }

    public String arg(String k) { return args.get(k); }

    public String arg(String k, String def) { return args.containsKey(k) ? args.get(k) : def; }

    public int intArg(String k, int def) { return args.containsKey(k) ? Integer.parseInt(args.get(k)) : def; }

    /**
     * Asks for a card. Returns the card the library pointed at, or null when it answered END.
     * The card's IC must match the slot's; otherwise the card is asked for again if the library
     * lets it go on.
     * @param ocsid the ident of the set being written, sent on the first request only
     */
    public Device.Card reqCard(String type, String action, int l, int n, byte[] ocsid) throws Exception
    {
        for (;;) {
            Map<String, String> r = ask("REQCARD type=" + type + " action=" + action + " l=" + l + " n=" + n
                    + (ocsid != null ? " ocsid=" + Device.hex(ocsid) : ""));
            ocsid = null;
            if (r.get("").equals("END")) return null;
            Device.Card c = card(Long.parseLong(r.get("slot")), Long.parseLong(r.get("ic")));
            if (c != null) return c;
            if (!error("card", "PhysTokenNotPresent", "The card in the slot is not the one expected"))
                throw new Failure("The card in the slot is not the one expected");
        }
    }

    /** The card in the slot, if it is still the one whose IC is ic; else null. */
    static Device.Card card(long slot, long ic) throws Exception
    {
        return Device.with(s -> slot == 0 && ic == s.ic ? s.slotCard() : null);
    }

    /** The card in slot=, which must still be the one whose IC is ic=. */
    public Device.Card namedCard() throws Exception
    {
        Device.Card c = card(intArg("slot", 0), intArg("ic", 0));
        if (c == null) throw fatal("card", "PhysTokenNotPresent", "The card in the slot is not the one named");
        return c;
    }

    public String reqPP(String action) throws IOException
    {
        return ask("REQPP action=" + action).get("passphrase");
    }

    public String reqCardName() throws IOException
    {
        return ask("REQCARDNAME").get("name");
    }

    /** Stores a card that reqCard or namedCard gave, under its name; its IC was checked there. */
    public static void writeCard(final Device.Card c) throws Exception
    {
        Device.with(new Device.Op<Object>() {
            public Object run(Device.State s) {
                s.cards.put(c.name, c);
                return null;
            }
        });
    }

    // ---- World files: $NFAST_HOME/kmdata/local, each an M_KeyMgmtFile holding one record

    static final int ENTRY_RECORD = 1;

    public static File dir()
    {
        File d = new File(Device.home(), "kmdata/local");
        d.mkdirs();
        return d;
    }

    public static byte[] marshall(Marshallable m) throws MarshallTypeError
    {
        MarshallContext mc = new MarshallContext();
        m.marshall(mc);
        return mc.getBytes();
    }

    /** The record in the world file of that name, or null when there is none. */
    public static UnmarshallContext readFile(String name) throws Exception
    {
        File f = new File(dir(), name);
        if (!f.exists()) return null;
        byte[] b = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(b);
        }
        M_KeyMgmtFile kf = new M_KeyMgmtFile(new UnmarshallContext(b));
        return new UnmarshallContext(kf.entries[0].data.value);
    }

    public static void writeFile(String name, Marshallable record) throws Exception
    {
        long t = System.currentTimeMillis();
        M_KeyMgmtFileEntry e = new M_KeyMgmtFileEntry();
        e.type = new M_Word(ENTRY_RECORD);
        e.data = new M_ByteBlock(marshall(record));
        M_Hash magic = new M_Hash();
        magic.value = Device.sha1("kmdata");
        M_KeyMgmtFile kf = new M_KeyMgmtFile(magic, t >>> 32, t & 0xffffffffL, new M_KeyMgmtFileEntry[] { e });
        try (FileOutputStream o = new FileOutputStream(new File(dir(), name))) {
            o.write(marshall(kf));
        }
    }

    public static boolean deleteFile(String name)
    {
        return new File(dir(), name).delete();
    }

    /** Names of the world files that start with prefix, in order. */
    public static List<String> files(String prefix)
    {
        List<String> l = new ArrayList<String>();
        String[] names = dir().list();
        if (names != null) for (String n : names) if (n.startsWith(prefix)) l.add(n);
        Collections.sort(l);
        return l;
    }

    /** The world record, or null when there is no world. */
    public static NFKM_WorldInfo world() throws Exception
    {
        UnmarshallContext u = readFile("world");
        return u == null ? null : new NFKM_WorldInfo(u);
    }

    public static NFKM_CardSet cardSet(byte[] ident) throws Exception
    {
        UnmarshallContext u = readFile("card_" + Device.hex(ident));
        return u == null ? null : new NFKM_CardSet(u);
    }

    public static String keyFile(String appname, String ident)
    {
        return "key_" + appname + "_" + ident;
    }
}
