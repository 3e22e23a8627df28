/*
 * Stand-in nfkmcmdadp: the key commands. "generatekey" is a session (INIT, then one request a
 * line: CLIENTID, MAKEACL, MAKEFIPSAUTH, MAKEBLOBS, RECORDKEY), "discardkey" removes key records,
 * and KEYINFOX in the getinfo session describes a key.
 */
package standin;

import com.solrilor.km.marshall.*;
import com.solrilor.nfast.marshall.*;

import java.util.*;

public class KeyCmds
{
    /** Runs the command if it is one of these; false otherwise. */
    static boolean run(Adp a) throws Exception
    {
        if (a.command.equals("generatekey")) generatekey(a);
        else if (a.command.equals("discardkey")) {
            List<NFKM_Key> keys = GetInfoCmds.keys(a.arg("appname"), a.arg("keyident"));
            if (keys.isEmpty()) throw a.fatal("command", "InvalidParameter", "There is no such key");
            for (NFKM_Key k : keys) Adp.deleteFile(Adp.keyFile(k.appname.s, k.ident.s));
            a.done("");
        } else return false;
        return true;
    }

    /** Answers a getinfo request if it is one of these; false otherwise. */
    static boolean info(Adp a, Map<String, String> f) throws Exception
    {
        if (!f.get("").equals("KEYINFOX")) return false;
        List<NFKM_Key> keys = GetInfoCmds.keys(f.get("appname"), f.get("keyident"));
        if (keys.size() != 1) {
            a.error("command", "InvalidParameter", "There is no such key");
            a.done("");
            return true;
        }
        NFKM_Key k = keys.get(0);
        byte[] blob = k.privblob.value.length > 0 ? k.privblob.value : k.pubblob.value;
        Device.Obj o = blob.length > 0 ? new KeyOps.Blob(blob).o : null;
        NFKM_CardSet cs = (k.flags & NFKM_Key.flags_ProtectionCardSet) != 0 ? Adp.cardSet(k.cardset.value) : null;
        String s = (o == null ? "Key without blobs" : o.type + " key of " + KeyOps.bits(o) + " bits")
                + ((k.flags & NFKM_Key.flags_ProtectionCardSet) != 0
                        ? ", protected by card set " + (cs == null ? Device.hex(k.cardset.value) : "'" + cs.name.s + "'")
                        : ", protected by the module")
                + (k.privblobrecov.value.length > 0 ? ", recoverable" : ", not recoverable")
                + (k.gentime != null && k.gentime.d != null ? ", created " + k.gentime.d : "");
        a.done("string=" + Adp.encode(s));
        return true;
    }

    static M_KeyID id(Map<String, String> f, String k)
    {
        return f.containsKey(k) ? new M_KeyID(Long.parseLong(f.get(k))) : null;
    }

    static void generatekey(final Adp a) throws Exception
    {
        a.send("INIT");
        String client = null;
        M_KeyID fipskey = null;
        for (;;) {
            final Map<String, String> f = Adp.fields(a.read());
            String what = f.get("");
            final String owner = client;
            if (what.equals("CLIENTID")) {
                client = f.get("clientid");
                fipskey = id(f, "fipskeyid");
                a.done("");
            } else if (what.equals("MAKEACL")) {
                M_ACL acl = new M_ACL();
                acl.flags = Long.parseLong(f.get("flags"));
                acl.perms = Long.parseLong(f.get("permsbase")) | Long.parseLong(f.get("permsmask"));
                if (f.containsKey("ocsid")) acl.cardset = GetInfoCmds.hash(Device.unhex(f.get("ocsid")));
                if (f.containsKey("seeinteg")) acl.seeinteg = GetInfoCmds.hash(Device.unhex(f.get("seeinteg")));
                a.done("data=" + GetInfoCmds.hex(acl));
            } else if (what.equals("MAKEFIPSAUTH")) {
                final M_KeyID fk = fipskey;
                Device.Obj o = Device.with(new Device.Op<Device.Obj>() {
                    public Device.Obj run(Device.State s) {
                        return owner == null || fk == null ? null : s.get(owner, fk.value);
                    }
                });
                if (o == null || !"fipsauth".equals(o.kind))
                    throw a.fatal("command", "InvalidIDKey", "The client has no FIPS auth key");
                M_KeyHash h = new M_KeyHash();
                h.value = o.hash;
                a.done("data=" + GetInfoCmds.hex(new M_CertificateList(new M_Certificate[] {
                    new M_Certificate(h, 1, new M_CertType_CertBody_SigningKey(fk)) })));
            } else if (what.equals("MAKEBLOBS")) {
                final byte[] cardset = f.containsKey("ocsid") ? Device.unhex(f.get("ocsid")) : null;
                Object k = Device.with(new Device.Op<Object>() {
                    public Object run(Device.State s) throws Exception {
                        Device.Obj priv = s.key(owner, Long.parseLong(f.get("privkeyid")));
                        Device.Obj pub = s.key(owner, Long.parseLong(f.get("pubkeyid")));
                        if (priv == null && pub == null) return "No such key";
                        if (cardset != null && (!f.containsKey("logtokenid")
                                || !s.token(owner, Long.parseLong(f.get("logtokenid")), cardset)))
                            return "The card set is not loaded";
                        try {
                            return KeyOps.keyRecord(priv, pub, Long.parseLong(f.get("flags")), cardset);
                        } catch (Adp.Failure e) {
                            return e.getMessage();
                        }
                    }
                });
                if (k instanceof String) throw a.fatal("command", "InvalidParameter", (String) k);
                a.done("data=" + GetInfoCmds.hex((NFKM_Key) k));
            } else if (what.equals("RECORDKEY")) {
                byte[] data = Device.unhex(f.get("data"));
                UnmarshallContext u = new UnmarshallContext(data);
                NFKM_Key k = new NFKM_Key(u);
                if (u.getPos() < data.length) {
                    k.modcert = new M_ByteBlock(Adp.marshall(new M_ModuleCert(u)));
                    k.flags |= NFKM_Key.flags_HasCertificate;
                    k.esn = new NFKM_String(Device.with(new Device.Op<String>() {
                        public String run(Device.State s) { return s.esn; }
                    }));
                }
                if (f.containsKey("esn")) k.esn = new NFKM_String(f.get("esn"));
                // A key made with an integrity key (cloned) names that key's ident, found by its hash in the ACL.
                byte[] acl = k.privblob.value.length > 0 ? new KeyOps.Blob(k.privblob.value).o.acl : null;
                M_Hash integ = acl == null ? null : new M_ACL(new UnmarshallContext(acl)).seeinteg;
                if (integ != null && (k.identseeinteg == null || k.identseeinteg.s.length() == 0))
                    for (NFKM_Key o : GetInfoCmds.keys(null, null))
                        if (o.hash.equals(integ)) k.identseeinteg = o.ident;
                Adp.writeFile(Adp.keyFile(k.appname.s, k.ident.s), k);
                a.done("");
            } else {
                a.error("command", "InvalidParameter", "Unknown request " + what);
                a.done("");
            }
        }
    }
}
