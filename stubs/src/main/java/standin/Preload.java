/*
 * Stand-in nfkmcmdadp: the preloaded objects. A tokens file names a client of the module and the
 * objects (module, hash, key ID) that client holds for other programs: its first line is the
 * client ID in hex, then one line "MODULE HASH KEYID" an object. A program started with
 * NFAST_NFKM_TOKENSFILE naming that file attaches to the client and finds the objects.
 */
package standin;

import com.solrilor.km.marshall.*;
import com.solrilor.nfast.marshall.*;

import java.io.*;
import java.util.*;

public class Preload
{
    static final String VAR = "NFAST_NFKM_TOKENSFILE";

    /** The tokens file of this session, or null. */
    static File tokens;

    /**
     * STARTEXISTING: with saveexisting=1, the tokens file named by NFAST_NFKM_TOKENSFILE or a new
     * one, with a new client when the file is new; with saveexisting=0, the one named by
     * NFAST_NFKM_TOKENSFILE if it exists. Replies with the file and its client, or an empty
     * tokenfile= when there is none.
     */
    static String start(Adp a, Map<String, String> f) throws Exception
    {
        String name = System.getenv(VAR);
        boolean save = "1".equals(f.get("saveexisting"));
        tokens = name != null && name.length() > 0 ? new File(name) : null;
        if (save && tokens == null) {
            File dir = new File(Device.home(), "sim");
            dir.mkdirs();
            tokens = File.createTempFile("tokens", "", dir);
            tokens.delete();
        }
        if (tokens != null && !tokens.exists()) {
            if (!save) tokens = null;
            else try (PrintWriter w = new PrintWriter(new FileWriter(tokens))) {
                w.println(Device.hex(Device.random(20)));
            }
        }
        return tokens == null ? "tokenfile=" : "tokenfile=" + Adp.encode(tokens.getPath()) + " clientid=" + lines(tokens).get(0);
    }

    static List<String> lines(File t) throws IOException
    {
        List<String> l = new ArrayList<String>();
        try (BufferedReader r = new BufferedReader(new FileReader(t))) {
            for (String s; (s = r.readLine()) != null; ) l.add(s);
        }
        return l;
    }

    /** Adds the existing client and objects to the world record. */
    static void existing(NFKM_WorldInfo w) throws Exception
    {
        if (tokens == null) return;
        List<String> l = lines(tokens);
        w.existingclient = new M_ClientID();
        w.existingclient.value = Device.unhex(l.get(0));
        w.existingobjects = new NFKM_ExistingObjectInfo[l.size() - 1];
        for (int i = 1; i < l.size(); i++) {
            String[] o = l.get(i).split(" ");
            w.existingobjects[i - 1] = new NFKM_ExistingObjectInfo(new M_ModuleID(Long.parseLong(o[0])),
                    GetInfoCmds.hash(Device.unhex(o[1])), new NFKM_ChangeInfo(), new M_KeyID(Long.parseLong(o[2])));
        }
    }

    /** SAVEOBJ: records an object of the client as an existing object. */
    static boolean info(Adp a, Map<String, String> f) throws Exception
    {
        if (!f.get("").equals("SAVEOBJ")) return false;
        final long id = Long.parseLong(f.get("keyid"));
        // A session restarted without STARTEXISTING looks for the tokens file of the client that
        // holds the object: the one NFAST_NFKM_TOKENSFILE names, or one an earlier session made.
        List<File> files = new ArrayList<File>();
        if (tokens != null) files.add(tokens);
        else {
            String name = System.getenv(VAR);
            if (name != null && name.length() > 0) files.add(new File(name));
            File[] made = new File(Device.home(), "sim").listFiles((d, n) -> n.startsWith("tokens"));
            if (made != null) files.addAll(Arrays.asList(made));
        }
        File held = null;
        for (File t : files) {
            final String owner = t.exists() ? lines(t).get(0) : null;
            if (owner != null && Device.with(s -> s.get(owner, id) != null)) held = t;
        }
        if (held == null) throw a.fatal("command", "InvalidParameter", "Object " + id + " is not held by the preloading client");
        tokens = held;
        try (PrintWriter w = new PrintWriter(new FileWriter(tokens, true))) {
            w.println("1 " + f.get("objecthash") + " " + id);
        }
        a.done("");
        return true;
    }
}
