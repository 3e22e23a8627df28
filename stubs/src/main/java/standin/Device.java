/*
 * Stand-in for the hardware security module (a device, not rebuilt here). One module, ID 1, with
 * smartcard slot 0, the cards known to it and the objects it holds. Its state lives in
 * $NFAST_HOME/sim/module and is read and written whole under a file lock, so the library's
 * process, the nfkmcmdadp stand-in and the card tool all see the same module.
 */
package standin;

import com.solrilor.km.marshall.NFKM_ModuleState;
import com.solrilor.nfast.marshall.*;

import java.io.*;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;

public class Device
{
    public static class Card implements Serializable
    {
        public String name;             // the name the card tool knows it by
        public byte[] cardset;          // null for a blank card, else the hash of its set
        public boolean admin;
        public String cardname = "";    // the name written on it
        public int shareno;
        public byte[] pphash;           // hash of its passphrase
        public byte[] share;            // the secret of its set
    }

    /** An object in the module: a key, a logical token, an admin key or a FIPS auth key. */
    public static class Obj implements Serializable
    {
        public long id;
        public String owner;            // client ID in hex
        public String kind;             // "key", "logtoken", "adminkey", "fipsauth", "merged"
        public String type;             // key type: "RSA", "DSA", "DES", "DES3", ...
        public byte[] priv, pub;        // encoded key material (or the secret of a symmetric key)
        public byte[] hash;             // the object's hash
        public byte[] cardset;          // the card set a logical token or a key belongs to
        public long[] merged;           // the IDs a merged ID stands for
        public byte[] acl;              // the marshalled M_ACL a key was made with
    }

    public static class State implements Serializable
    {
        public String esn;
        public long modstate = NFKM_ModuleState.InitMode;
        public boolean shareTarget;
        public long ic;
        public String slotCard;         // name of the card in slot 0, or null
        public long nextId = 1;
        public Map<String, Card> cards = new TreeMap<String, Card>();
        public Map<Long, Obj> objects = new TreeMap<Long, Obj>();
        public Map<String, byte[]> secrets = new TreeMap<String, byte[]>(); // named world secrets

        public Card slotCard() { return slotCard == null ? null : cards.get(slotCard); }

        public Obj add(String owner, String kind)
        {
            Obj o = new Obj();
            o.kind = kind;
            return add(owner, o);
        }

        /** Puts the object in the module as the client's, with a new ID. */
        public Obj add(String owner, Obj o)
        {
            o.id = nextId++;
            o.owner = owner;
            objects.put(o.id, o);
            return o;
        }

        /** The object of that ID that the client may use, or null. */
        public Obj get(String owner, long id)
        {
            Obj o = objects.get(id);
            return o != null && o.owner.equals(owner) ? o : null;
        }

        /** The client's key object of that ID, or null. */
        public Obj key(String owner, long id)
        {
            Obj o = get(owner, id);
            return o != null && "key".equals(o.kind) ? o : null;
        }

        /** Whether the client's object of that ID is the logical token of the card set. */
        public boolean token(String owner, long id, byte[] cardset)
        {
            Obj t = get(owner, id);
            return t != null && "logtoken".equals(t.kind) && Arrays.equals(t.cardset, cardset);
        }
    }

    /** Work on the module's state; what it returns is handed back. */
    public interface Op<T> { T run(State s) throws Exception; }

    static final SecureRandom random = new SecureRandom();

    public static String home()
    {
        String h = System.getProperty("NFAST_HOME");
        if (h == null || h.length() == 0) h = System.getenv("NFAST_HOME");
        if (h == null || h.length() == 0) h = "/opt/nfast";
        return h;
    }

    /** Runs op on the state under the lock and writes the state back. */
    public static synchronized <T> T with(Op<T> op) throws Exception
    {
        File dir = new File(home(), "sim");
        dir.mkdirs();
        File f = new File(dir, "module");
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, "lock"), "rw");
             FileChannel ch = lockFile.getChannel();
             FileLock lock = ch.lock()) {
            State s;
            if (f.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                    s = (State) in.readObject();
                }
            } else {
                s = new State();
                s.esn = String.format("%04X-%04X-%04X", random.nextInt(0x10000), random.nextInt(0x10000), random.nextInt(0x10000));
            }
            T r = op.run(s);
            File tmp = new File(dir, "module.tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(s);
            }
            if (!tmp.renameTo(f)) throw new IOException("cannot write " + f);
            return r;
        }
    }

    public static byte[] random(int n)
    {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    public static byte[] sha1(byte[]... parts)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] sha1(String s)
    {
        try {
            return sha1(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    public static byte[] unhex(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ---- Commands

    /** Handles one command from a client and returns the module's reply. */
    public static M_Reply transact(final M_ClientID client, final M_Command c)
    {
        final String owner = hex(client.value);
        try {
            return with(new Op<M_Reply>() {
                public M_Reply run(State s) throws Exception {
                    M_Reply r = new M_Reply();
                    r.cmd = c.cmd;
                    r.status = M_Status.OK;
                    if (c.args instanceof M_Cmd_Args_GetSlotList) {
                        if (((M_Cmd_Args_GetSlotList) c.args).module.value != 1) return error(r, M_Status.InvalidModule);
                        M_Cmd_Reply_GetSlotList rep = new M_Cmd_Reply_GetSlotList();
                        M_SlotListData d = new M_SlotListData();
                        d.token = new M_PhysToken();
                        d.token.module = new M_ModuleID(1);
                        d.token.slot = new M_SlotID(0);
                        d.token.ic = new M_Word(s.slotCard == null ? 0 : s.ic);
                        rep.slots = new M_SlotListData[] { d };
                        r.reply = rep;
                        return r;
                    }
                    if (c.args instanceof M_Cmd_Args_GetKeyInfo) {
                        Obj o = s.get(owner, ((M_Cmd_Args_GetKeyInfo) c.args).key.value);
                        if (o == null) return error(r, M_Status.InvalidIDKey);
                        M_Cmd_Reply_GetKeyInfo rep = new M_Cmd_Reply_GetKeyInfo();
                        rep.type = new M_Word(KeyOps.typeCode(o.type));
                        rep.hash = new M_KeyHash();
                        rep.hash.value = o.hash;
                        r.reply = rep;
                        return r;
                    }
                    if (c.args instanceof M_Cmd_Args_Destroy) {
                        Obj o = s.get(owner, ((M_Cmd_Args_Destroy) c.args).key.value);
                        if (o == null) return error(r, M_Status.InvalidIDKey);
                        s.objects.remove(o.id);
                        return r;
                    }
                    M_Reply k = KeyOps.transact(s, owner, c, r);
                    return k != null ? k : error(r, M_Status.UnknownCommand);
                }
            });
        } catch (Exception e) {
            M_Reply r = new M_Reply();
            r.cmd = c.cmd;
            return error(r, M_Status.HostError);
        }
    }

    static M_Reply error(M_Reply r, long status)
    {
        r.status = status;
        r.reply = null;
        return r;
    }
}
