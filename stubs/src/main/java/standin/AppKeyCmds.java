/*
 * Stand-in nfkmcmdadp: the application key commands (genkeyapps, genkeyprops with CHECK,
 * generateappkey) and KEYAPPDESC in the getinfo session. Each application kind is one that
 * KeyGenerator names; its properties are the GenerateAppKey fields it uses.
 */
package standin;

import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_WorldInfo;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_KeyData;

import java.io.*;
import java.security.GeneralSecurityException;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AppKeyCmds
{
    static final String X509 = "x509dnscommon x509org x509orgunit x509locality x509province x509country x509email";

    /** Each kind: name, description, key types, properties when generating, when importing (null: none). */
    static final String[][] KINDS = {
        { "simple", "Simple named key", "RSA DSA DES3", "plainname ident type size recovery protect",
          "plainname ident pemreadfile recovery protect" },
        { "custom", "Key with its blob saved in a file", "RSA DSA DES3",
          "plainname type size recovery protect blobsavefile", "plainname pemreadfile blobsavefile recovery protect" },
        { "embed", "Key embedded in a key file for a TLS server", "RSA",
          "plainname size recovery protect embedsavefile " + X509, "plainname embedconvfile recovery protect" },
        { "hwcrhk", "Crypto hardware hook key", "RSA DSA DES3", "ident type size recovery protect",
          "ident pemreadfile recovery protect" },
        { "pkcs11", "PKCS #11 key", "RSA DSA DES3", "plainname type size recovery", null },
        { "ssleay", "SSLeay key file with a certificate request", "RSA",
          "type size recovery protect ssleaysavefile " + X509, "ssleayconvfile recovery protect x509dnscommon" },
        { "iis34", "IIS 3 and 4 key with a certificate request", "RSA",
          "type size recovery protect iis34savefile " + X509,
          "iis34convfile iis34oldpin iis34savefile recovery protect x509dnscommon" },
        { "nses35", "Enterprise Server 3.5 key with a certificate request", "RSA",
          "type size recovery protect nses35savefile " + X509,
          "nses35savefile nses35oldpin recovery protect x509dnscommon" },
        { "netscape", "Netscape server key", "RSA DSA", "plainname type size recovery", null },
    };

    static final Map<String, String> SIZES = new HashMap<String, String>();
    static {
        SIZES.put("RSA", "1024 2048 4096");
        SIZES.put("DSA", "1024 2048");
        SIZES.put("DES3", "168");
    }

    /** Entries: description, maximum length, pattern of a good value ("" any), required. */
    static final Map<String, String[]> ENTRIES = new HashMap<String, String[]>();
    static {
        ENTRIES.put("plainname", new String[] { "Name of the key", "64", "[^\\p{Cntrl}]*", "1" });
        ENTRIES.put("ident", new String[] { "Key identifier (lower-case letters, digits, hyphens)", "40", "[a-z0-9-]*", "1" });
        ENTRIES.put("x509dnscommon", new String[] { "Site DNS name (certificate common name)", "64", "[A-Za-z0-9.*-]*", "1" });
        ENTRIES.put("x509org", new String[] { "Organisation", "64", "", "" });
        ENTRIES.put("x509orgunit", new String[] { "Organisational unit", "64", "", "" });
        ENTRIES.put("x509locality", new String[] { "City or locality", "64", "", "" });
        ENTRIES.put("x509province", new String[] { "State or province", "64", "", "" });
        ENTRIES.put("x509country", new String[] { "Country (two-letter code)", "2", "([A-Z][A-Z])?", "" });
        ENTRIES.put("x509email", new String[] { "Email address", "64", "([^@ ]+@[^@ ]+)?", "" });
        ENTRIES.put("iis34oldpin", new String[] { "Passphrase of the key file to convert", "64", "", "" });
        ENTRIES.put("nses35oldpin", new String[] { "Passphrase of the key file to convert", "64", "", "" });
    }

    /** Files: description, and whether the file is read (else written). */
    static String[] file(String name, boolean importing)
    {
        if (name.equals("blobsavefile")) return new String[] { "File to save the key blob in", "save" };
        if (name.equals("nses35savefile") && importing) return new String[] { "Key file to convert (PEM)", "open" };
        if (name.endsWith("savefile")) return new String[] { "File to save the certificate request in", "save" };
        if (name.endsWith("convfile") || name.equals("pemreadfile")) return new String[] { "Key file to import (PEM)", "open" };
        return null;
    }

    static boolean secret(String name)
    {
        return name.endsWith("oldpin");
    }

    /** Runs the command if it is one of these; false otherwise. */
    static boolean run(Adp a) throws Exception
    {
        if (a.command.equals("genkeyapps")) apps(a);
        else if (a.command.equals("genkeyprops")) props(a);
        else if (a.command.equals("generateappkey")) generate(a);
        else return false;
        return true;
    }

    /** Answers a getinfo request if it is one of these; false otherwise. */
    static boolean info(Adp a, Map<String, String> f) throws Exception
    {
        if (!f.get("").equals("KEYAPPDESC")) return false;
        String[] k = kind(f.get("appname"));
        a.done("string=" + Adp.encode(k != null ? k[1] : f.get("appname")));
        return true;
    }

    static String[] kind(String name)
    {
        for (String[] k : KINDS) if (k[0].equals(name)) return k;
        return null;
    }

    /** The kind named by the appname argument, with properties for the mode asked for. */
    static String[] kind(Adp a, boolean importing) throws Exception
    {
        String[] k = kind(a.arg("appname"));
        if (k == null || (importing && k[4] == null))
            throw a.fatal("command", "InvalidParameter", "No application key " + (importing ? "importer " : "generator ")
                    + a.arg("appname"));
        return k;
    }

    static List<String> names(String[] kind, boolean importing)
    {
        return Arrays.asList(kind[importing ? 4 : 3].split(" "));
    }

    static void list(Adp a, List<String> lines)
    {
        a.send("LIST encoded=0");
        for (String l : lines) a.send(l);
        a.send("ENDLIST");
    }

    static void apps(Adp a) throws Exception
    {
        boolean importing = a.intArg("import", 0) != 0;
        List<String> l = new ArrayList<String>();
        for (String[] k : KINDS) if (!importing || k[4] != null) l.add(k[0] + " " + k[1]);
        list(a, l);
        a.done("");
    }

    /** The size options of a kind: those of each of its types. */
    static List<String> sizes(String[] kind)
    {
        List<String> l = new ArrayList<String>();
        for (String t : kind[2].split(" "))
            for (String s : SIZES.get(t).split(" ")) if (!l.contains(s)) l.add(s);
        return l;
    }

    /** Default values of a kind's properties. */
    static Map<String, String> defaults(String[] kind, boolean importing) throws Exception
    {
        Map<String, String> v = new LinkedHashMap<String, String>();
        NFKM_WorldInfo w = Adp.world();
        for (String n : names(kind, importing)) {
            if (n.equals("type")) v.put(n, kind[2].split(" ")[0]);
            else if (n.equals("size")) v.put(n, "2048");
            else if (n.equals("recovery")) v.put(n, w != null && (w.flags & NFKM_WorldInfo.flags_Recovery) != 0 ? "1" : "0");
            else if (n.equals("protect")) v.put(n, "module");
            else v.put(n, "");
        }
        return v;
    }

    /** The kind's properties in the layout GenKeyProps reads. */
    static List<String> layout(String[] kind, boolean importing) throws Exception
    {
        List<String> l = new ArrayList<String>();
        Map<String, String> def = defaults(kind, importing);
        for (String n : names(kind, importing)) {
            String[] e = ENTRIES.get(n), f = file(n, importing);
            if (n.equals("type")) {
                l.add("type Key type");
                l.add("menu " + def.get(n));
                for (String t : kind[2].split(" "))
                    l.add("  " + t + " " + (t.equals("DES3") ? "Triple DES key" : t + " key pair"));
            } else if (n.equals("size")) {
                l.add("size Key size in bits");
                l.add("menu " + def.get(n));
                for (String s : sizes(kind)) l.add("  " + s + " " + s + " bits");
            } else if (n.equals("protect")) {
                l.add("protect What protects the key");
                l.add("menu module");
                l.add("  module The module");
                l.add("  token An operator card set");
            } else if (n.equals("recovery")) {
                l.add("recovery Allow the key to be recovered");
                l.add("option " + def.get(n));
            } else if (e != null) {
                l.add(n + " " + e[0]);
                l.add("entry");
                l.add(e[1]);
                l.add(secret(n) ? "1" : "0");
                l.add(e[2]);
            } else {
                l.add(n + " " + f[0]);
                l.add("file");
                l.add(f[1]);
            }
        }
        return l;
    }

    /** Values of a kind's properties: the defaults, overridden by those given. */
    static Map<String, String> values(String[] kind, boolean importing, Map<String, String> given) throws Exception
    {
        Map<String, String> v = defaults(kind, importing);
        for (String n : v.keySet()) if (given.containsKey(n)) v.put(n, given.get(n));
        return v;
    }

    /** The valid options of each menu, the current value first when it is valid. */
    static List<String> menus(String[] kind, Map<String, String> v)
    {
        List<String> l = new ArrayList<String>();
        for (String n : v.keySet()) {
            List<String> opts;
            if (n.equals("type")) opts = Arrays.asList(kind[2].split(" "));
            else if (n.equals("size")) opts = Arrays.asList(SIZES.get(type(kind, v)).split(" "));
            else if (n.equals("protect")) opts = Arrays.asList("module", "token");
            else continue;
            StringBuilder sb = new StringBuilder(n);
            if (opts.contains(v.get(n))) sb.append(" ").append(v.get(n));
            for (String o : opts) if (!o.equals(v.get(n))) sb.append(" ").append(o);
            l.add(sb.toString());
        }
        return l;
    }

    /** The key type the values choose (RSA for a kind that has no type property). */
    static String type(String[] kind, Map<String, String> v)
    {
        String t = v.get("type");
        return t != null && Arrays.asList(kind[2].split(" ")).contains(t) ? t : kind[2].split(" ")[0];
    }

    /**
     * What is wrong with the values, by property name. The size is judged against the type only when
     * sizeToo, since a CHECK reports it among the menus instead.
     */
    static Map<String, String> problems(String[] kind, boolean importing, Map<String, String> v, boolean sizeToo)
            throws Exception
    {
        Map<String, String> p = new LinkedHashMap<String, String>();
        NFKM_WorldInfo w = Adp.world();
        for (Map.Entry<String, String> me : v.entrySet()) {
            String n = me.getKey(), val = me.getValue();
            String[] e = ENTRIES.get(n), f = file(n, importing);
            if (n.equals("type") && !Arrays.asList(kind[2].split(" ")).contains(val))
                p.put(n, "This kind of key cannot be of type " + val);
            else if (n.equals("size") && sizeToo && !Arrays.asList(SIZES.get(type(kind, v)).split(" ")).contains(val))
                p.put(n, "A " + type(kind, v) + " key cannot have " + val + " bits");
            else if (n.equals("recovery") && val.equals("1") && (w == null || (w.flags & NFKM_WorldInfo.flags_Recovery) == 0))
                p.put(n, "Key recovery is not enabled in this world");
            else if (e != null && !(secret(n) && val.equals("prompt"))) {
                if (val.length() == 0 && e[3].equals("1")) p.put(n, "A value is needed");
                else if (val.length() > Integer.parseInt(e[1])) p.put(n, "Longer than " + e[1] + " characters");
                else if (!val.matches(e[2].length() > 0 ? e[2] : ".*")) p.put(n, "Has characters that are not allowed");
                else if (n.equals("ident") && Adp.readFile(Adp.keyFile(kind[0], val)) != null)
                    p.put(n, "A " + kind[0] + " key with this identifier exists");
            } else if (f != null) {
                File file = new File(val);
                if (val.length() == 0) p.put(n, "A file name is needed");
                else if (f[1].equals("open") && !file.isFile()) p.put(n, "No such file: " + val);
                else if (f[1].equals("save") && !file.getAbsoluteFile().getParentFile().isDirectory())
                    p.put(n, "No such folder for " + val);
            }
        }
        return p;
    }

    /** Sends the kind's properties, then answers CHECK requests until the library closes our input. */
    static void props(Adp a) throws Exception
    {
        boolean importing = a.intArg("import", 0) != 0;
        String[] kind = kind(a, importing);
        list(a, layout(kind, importing));
        a.done("");
        for (;;) {
            Map<String, String> f = Adp.fields(a.read());
            if (!f.get("").equals("CHECK")) {
                a.error("command", "InvalidParameter", "Unknown request " + f.get(""));
                a.done("");
                continue;
            }
            Map<String, String> v = values(kind, importing, f);
            list(a, menus(kind, v));
            List<String> bad = new ArrayList<String>();
            for (Map.Entry<String, String> p : problems(kind, importing, v, false).entrySet())
                bad.add(p.getKey() + " " + p.getValue());
            list(a, bad);
            a.done("");
        }
    }

    /**
     * Makes (or, with import=1, reads from the PEM file the properties name) the key, records it
     * and writes the files the properties name. A secret value sent as "prompt" is asked for.
     */
    static void generate(Adp a) throws Exception
    {
        boolean importing = a.intArg("import", 0) != 0;
        String[] kind = kind(a, importing);
        String client = null;
        long token = 0;
        if (a.args.containsKey("ocsid") || a.args.containsKey("strictfips140")) {
            a.send("INIT");
            Map<String, String> f = Adp.fields(a.read());
            client = f.get("clientid");
            if (f.containsKey("logtokenid")) token = Long.parseLong(f.get("logtokenid"));
        }
        Map<String, String> v = values(kind, importing, a.args);
        for (String n : v.keySet()) if (secret(n) && v.get(n).equals("prompt")) v.put(n, a.reqPP("load"));
        Map<String, String> bad = problems(kind, importing, v, true);
        if (!bad.isEmpty()) {
            String n = bad.keySet().iterator().next();
            throw a.fatal("command", "InvalidParameter", n + ": " + bad.get(n));
        }
        // Protected by the card set when protect says so, or (for a kind without protect) when one is given.
        final byte[] ocs = a.args.containsKey("ocsid") && !"module".equals(v.get("protect")) ? Device.unhex(a.arg("ocsid")) : null;
        if (ocs == null && "token".equals(v.get("protect")))
            throw a.fatal("command", "InvalidParameter", "protect: A key protected by a card set needs a loaded card set");
        final String owner = client;
        final long lt = token;
        if (ocs != null && !Device.with(s -> s.token(owner, lt, ocs))) throw a.fatal("card", "TokenNotPresent", "The card set is not loaded");
        Device.Obj o;
        if (importing) {
            String file = null, pin = null;
            for (String n : v.keySet()) {
                String[] f = file(n, true);
                if (f != null && f[1].equals("open")) file = v.get(n);
                if (secret(n)) pin = v.get(n);
            }
            o = readPem(a, new File(file), pin);
        } else {
            long t = KeyOps.typeCode(type(kind, v));
            byte[][] k = KeyOps.newKey(t, Integer.parseInt(v.get("size")));
            o = KeyOps.newObj(t, k[0], k[1], null);
        }
        String ident = v.containsKey("ident") ? v.get("ident") : Device.hex(Device.random(20));
        NFKM_Key key = KeyOps.recordKey(KeyOps.typeCode(o.type), o.priv, o.pub, kind[0], ident, v.get("plainname"), ocs,
                v.get("recovery").equals("1") ? 1 : 2);
        for (String n : v.keySet()) {
            String[] f = file(n, importing);
            if (f == null || !f[1].equals("save")) continue;
            try (FileOutputStream out = new FileOutputStream(v.get(n))) {
                out.write(n.equals("blobsavefile") ? key.privblob.value : request(kind[0], ident, v, o.pub).getBytes("UTF-8"));
            }
        }
        a.done("ident=" + Adp.encode(ident));
    }

    static String pem(String label, byte[] der)
    {
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    /** A certificate request's content: the subject the properties give, then the public key in PEM. */
    static String request(String app, String ident, Map<String, String> v, byte[] pub)
    {
        StringBuilder sb = new StringBuilder("Subject:");
        String[][] parts = { { "CN", "x509dnscommon" }, { "O", "x509org" }, { "OU", "x509orgunit" }, { "L", "x509locality" },
                { "ST", "x509province" }, { "C", "x509country" }, { "emailAddress", "x509email" } };
        for (String[] p : parts)
            if (v.containsKey(p[1]) && v.get(p[1]).length() > 0) sb.append(" ").append(p[0]).append("=").append(v.get(p[1]));
        sb.append("\nKey: ").append(app).append(" ").append(ident).append("\n");
        return sb + pem("PUBLIC KEY", pub);
    }

    /** The RSA or DSA key in a PEM file: a PKCS #8 private key, plain or encrypted under the pin. */
    static Device.Obj readPem(Adp a, File f, String pin) throws Exception
    {
        String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
        boolean enc = text.contains("-----BEGIN ENCRYPTED PRIVATE KEY-----");
        int b = text.indexOf("-----BEGIN " + (enc ? "ENCRYPTED " : "") + "PRIVATE KEY-----"), e = text.indexOf("-----END", b);
        if (b < 0 || e < 0) throw a.fatal("command", "InvalidParameter", f + " holds no PEM private key");
        byte[] der = Base64.getMimeDecoder().decode(text.substring(text.indexOf('\n', b) + 1, e));
        if (enc) {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            try {
                // PBES2 names its key derivation and cipher in its parameters, e.g. PBEWithHmacSHA256AndAES_256
                String alg = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
                Cipher c = Cipher.getInstance(alg);
                c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg)
                        .generateSecret(new PBEKeySpec(pin == null ? new char[0] : pin.toCharArray())), info.getAlgParameters());
                der = info.getKeySpec(c).getEncoded();
            } catch (GeneralSecurityException x) {
                throw a.fatal("command", "DecryptFailed", "The passphrase does not open " + f);
            }
        }
        for (long t : new long[] { KeyOps.RSA, KeyOps.DSA }) {
            try {
                return KeyOps.imported(new M_KeyData(t, new M_ByteBlock(der)));
            } catch (GeneralSecurityException x) {
                // not a key of this type
            }
        }
        throw a.fatal("command", "InvalidParameter", f + " holds no RSA or DSA private key");
    }
}
