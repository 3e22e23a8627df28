/*
 * Stand-in module: the key commands (GenerateKey, GenerateKeyPair, Import, LoadBlob, Export,
 * GetKeyInfoEx, MergeKeyIDs), with real key material from Java's crypto, and the module's key
 * blobs. A blob is this stand-in's own encoding of a key and what protects it: the world's module
 * key (its hash), a card set (its ident), the world's recovery key (its hash), or nothing for a
 * public key. The public static helpers also serve the application-key commands.
 */
package standin;

import com.solrilor.km.marshall.*;
import com.solrilor.nfast.marshall.*;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.*;
import java.util.Arrays;

public class KeyOps
{
    /** What protects a blob. */
    static final int MODULE = 1, CARDSET = 2, RECOVERY = 3, PUBLIC = 4;

    /** Key type numbers as the library uses them. */
    public static final long RSA = 2, DSA = 19, DES = 11, DES3 = 12;

    /** The reply to c if it is a key command; null otherwise. */
    static M_Reply transact(Device.State s, String owner, M_Command c, M_Reply r) throws Exception
    {
        Marshallable a = c.args;
        if (a instanceof M_Cmd_Args_GenerateKey || a instanceof M_Cmd_Args_GenerateKeyPair || a instanceof M_Cmd_Args_Import) {
            M_ModuleID m = a instanceof M_Cmd_Args_GenerateKey ? ((M_Cmd_Args_GenerateKey) a).module
                    : a instanceof M_Cmd_Args_GenerateKeyPair ? ((M_Cmd_Args_GenerateKeyPair) a).module : ((M_Cmd_Args_Import) a).module;
            if (m.value != 1) return Device.error(r, M_Status.InvalidModule);
            if (!fipsAuthorised(s, owner, c)) return Device.error(r, M_Status.AccessDenied);
        }
        if (a instanceof M_Cmd_Args_GenerateKey) {
            M_Cmd_Args_GenerateKey g = (M_Cmd_Args_GenerateKey) a;
            if (g.params.type != DES && g.params.type != DES3) return Device.error(r, M_Status.InvalidParameter);
            M_Cmd_Reply_GenerateKey rep = new M_Cmd_Reply_GenerateKey();
            Device.Obj o = s.add(owner, newObj(g.params.type, newKey(g.params.type, 0)[0], null, g.acl));
            rep.key = new M_KeyID(o.id);
            if ((g.flags & 1) != 0) rep.cert = cert(s, o);
            r.reply = rep;
            return r;
        }
        if (a instanceof M_Cmd_Args_GenerateKeyPair) {
            M_Cmd_Args_GenerateKeyPair g = (M_Cmd_Args_GenerateKeyPair) a;
            long t = g.params.type;
            if (t != RSA && t != DSA) return Device.error(r, M_Status.InvalidParameter);
            M_Word bits = t == RSA ? ((M_KeyType_GenParams_RSAPrivate) g.params.params).lenbits
                    : ((M_KeyType_GenParams_DSAPrivate) g.params.params).lenbits;
            byte[][] k;
            try {
                k = newKey(t, (int) bits.value);
            } catch (GeneralSecurityException | InvalidParameterException e) {
                return Device.error(r, M_Status.InvalidParameter);
            }
            Device.Obj priv = s.add(owner, newObj(t, k[0], k[1], g.aclpriv));
            M_Cmd_Reply_GenerateKeyPair rep = new M_Cmd_Reply_GenerateKeyPair();
            rep.keypriv = new M_KeyID(priv.id);
            rep.keypub = new M_KeyID(s.add(owner, newObj(t, null, k[1], g.aclpub)).id);
            if ((g.flags & 1) != 0) rep.certpriv = cert(s, priv);
            r.reply = rep;
            return r;
        }
        if (a instanceof M_Cmd_Args_Import) {
            M_Cmd_Args_Import g = (M_Cmd_Args_Import) a;
            Device.Obj o;
            try {
                o = imported(g.data);
            } catch (GeneralSecurityException e) {
                return Device.error(r, M_Status.InvalidData);
            }
            if (o == null) return Device.error(r, M_Status.InvalidParameter);
            if (g.acl != null) o.acl = Adp.marshall(g.acl);
            M_Cmd_Reply_Import rep = new M_Cmd_Reply_Import();
            rep.key = new M_KeyID(s.add(owner, o).id);
            r.reply = rep;
            return r;
        }
        if (a instanceof M_Cmd_Args_LoadBlob) {
            M_Cmd_Args_LoadBlob g = (M_Cmd_Args_LoadBlob) a;
            if (g.module.value != 1) return Device.error(r, M_Status.InvalidModule);
            Blob b;
            try {
                b = new Blob(g.blob.value);
            } catch (Exception e) {
                return Device.error(r, M_Status.InvalidData);
            }
            int kind = b.kind;
            byte[] by = b.by;
            NFKM_WorldInfo w = Adp.world();
            if (kind == MODULE && (w == null || s.modstate != NFKM_ModuleState.Usable || !Arrays.equals(by, w.hkm.value)))
                return Device.error(r, M_Status.DecryptFailed);
            if (kind == CARDSET || kind == RECOVERY) {
                // The card set's logical token, or the recovery key, must be the client's.
                Device.Obj t = (g.flags & 1) != 0 ? s.get(owner, g.idkb.value) : null;
                if (t == null) return Device.error(r, M_Status.TokenNotPresent);
                if (kind == CARDSET ? !"logtoken".equals(t.kind) || !Arrays.equals(t.cardset, by)
                        : !"adminkey".equals(t.kind) || !Arrays.equals(t.hash, by))
                    return Device.error(r, M_Status.IncorrectToken);
                if (kind == CARDSET) b.o.cardset = by;
            }
            M_Cmd_Reply_LoadBlob rep = new M_Cmd_Reply_LoadBlob();
            rep.idka = new M_KeyID(s.add(owner, b.o).id);
            r.reply = rep;
            return r;
        }
        if (a instanceof M_Cmd_Args_Export || a instanceof M_Cmd_Args_GetKeyInfoEx) {
            M_KeyID id = a instanceof M_Cmd_Args_Export ? ((M_Cmd_Args_Export) a).key : ((M_Cmd_Args_GetKeyInfoEx) a).key;
            Device.Obj o = s.key(owner, id.value);
            if (o == null) return Device.error(r, M_Status.InvalidIDKey);
            if (a instanceof M_Cmd_Args_GetKeyInfoEx) {
                M_Cmd_Reply_GetKeyInfoEx rep = new M_Cmd_Reply_GetKeyInfoEx();
                rep.length = new M_Word(bits(o));
                r.reply = rep;
                return r;
            }
            if (o.priv != null) return Device.error(r, M_Status.AccessDenied);
            M_Cmd_Reply_Export rep = new M_Cmd_Reply_Export();
            rep.data = new M_KeyData(typeCode(o.type), new M_ByteBlock(o.pub));
            r.reply = rep;
            return r;
        }
        if (a instanceof M_Cmd_Args_MergeKeyIDs) {
            M_KeyID[] ids = ((M_Cmd_Args_MergeKeyIDs) a).keys;
            long[] merged = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                Device.Obj o = s.key(owner, ids[i].value);
                if (o == null) return Device.error(r, M_Status.InvalidIDKey);
                merged[i] = o.id;
            }
            Device.Obj n = s.add(owner, "merged");
            n.merged = merged;
            M_Cmd_Reply_MergeKeyIDs rep = new M_Cmd_Reply_MergeKeyIDs();
            rep.newkey = new M_KeyID(n.id);
            r.reply = rep;
            return r;
        }
        return null;
    }

    static byte[] bytes(byte[] b)
    {
        return b.length == 0 ? null : b;
    }

    /**
     * In a strict-FIPS world, a command that makes a key must carry a certificate of the client's
     * FIPS auth key.
     */
    static boolean fipsAuthorised(Device.State s, String owner, M_Command c) throws Exception
    {
        NFKM_WorldInfo w = Adp.world();
        if (w == null || (w.flags & NFKM_WorldInfo.flags_StrictFIPS140) == 0) return true;
        if ((c.flags & M_Command.flags_certs) == 0) return false;
        for (M_Certificate cert : c.certs.certs) {
            Device.Obj f = cert.type == 1 ? s.get(owner, ((M_CertType_CertBody_SigningKey) cert.body).key.value) : null;
            if (f != null && "fipsauth".equals(f.kind) && Arrays.equals(f.hash, cert.keyhash.value)
                    && Arrays.equals(f.hash, w.hkfips.value))
                return true;
        }
        return false;
    }

    /** The module's certificate of a key it generated: its ESN, the key's type and hash, signed. */
    static M_ModuleCert cert(Device.State s, Device.Obj o) throws Exception
    {
        byte[] secret = s.secrets.get("modulecert");
        if (secret == null) s.secrets.put("modulecert", secret = Device.random(20));
        MarshallContext mc = new MarshallContext();
        mc.stuffString(s.esn);
        mc.stuffWord(typeCode(o.type));
        mc.stuffByteBlock(o.hash);
        M_ModuleCert c = new M_ModuleCert();
        c.msg = new M_ByteBlock(mc.getBytes());
        c.sig = new M_ByteBlock(Device.sha1(secret, c.msg.value));
        return c;
    }

    // ---- Key material

    static String name(long type)
    {
        return type == RSA ? "RSA" : type == DSA ? "DSA" : type == DES ? "DES" : type == DES3 ? "DES3" : null;
    }

    /** The key type number the library uses for a type name, or 0. */
    static long typeCode(String type)
    {
        for (long t : new long[] { RSA, DSA, DES, DES3 }) if (name(t).equals(type)) return t;
        return 0;
    }

    static String alg(long type)
    {
        return type == DES3 ? "DESede" : name(type);
    }

    /**
     * New key material of a type (RSA, DSA, DES, DES3) and length in bits (0: 1024 for RSA and
     * DSA; DES and DES3 have one length): {private key (PKCS#8) or secret, public key (X.509) or
     * null}.
     */
    public static byte[][] newKey(long type, int bits) throws GeneralSecurityException
    {
        if (name(type) == null) throw new InvalidParameterException("Unknown key type " + type);
        if (type == DES || type == DES3)
            return new byte[][] { javax.crypto.KeyGenerator.getInstance(alg(type)).generateKey().getEncoded(), null };
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg(type));
        g.initialize(bits > 0 ? bits : 1024);
        KeyPair p = g.generateKeyPair();
        return new byte[][] { p.getPrivate().getEncoded(), p.getPublic().getEncoded() };
    }

    /**
     * A key object (not yet in the module) of that type, private or secret material and public
     * material (either may be null), and ACL. The hash is of the public half when there is one, so
     * both halves of a pair share it.
     */
    public static Device.Obj newObj(long type, byte[] priv, byte[] pub, M_ACL acl) throws Exception
    {
        Device.Obj o = new Device.Obj();
        o.kind = "key";
        o.type = name(type);
        o.priv = priv;
        o.pub = pub;
        o.hash = Device.sha1(o.type.getBytes("UTF-8"), pub != null ? pub : priv);
        if (acl != null) {
            o.acl = Adp.marshall(acl);
            if (acl.cardset != null) o.cardset = acl.cardset.value;
        }
        return o;
    }

    /** The key object of a key value (M_KeyData as the library's callers make it); null for an unknown type. */
    static Device.Obj imported(M_KeyData d) throws Exception
    {
        byte[] b = d.data.value;
        if (d.type == DES || d.type == DES3) {
            if (b.length != (d.type == DES ? 8 : 24)) throw new InvalidKeyException("bad length");
            return newObj(d.type, b, null, null);
        }
        if (d.type != RSA && d.type != DSA) return null;
        KeyFactory kf = KeyFactory.getInstance(alg(d.type));
        PrivateKey k;
        try {
            k = kf.generatePrivate(new PKCS8EncodedKeySpec(b));
        } catch (InvalidKeySpecException e) {
            return newObj(d.type, null, kf.generatePublic(new X509EncodedKeySpec(b)).getEncoded(), null);
        }
        KeySpec pub;
        if (k instanceof RSAPrivateCrtKey)
            pub = new RSAPublicKeySpec(((RSAPrivateCrtKey) k).getModulus(), ((RSAPrivateCrtKey) k).getPublicExponent());
        else if (k instanceof DSAPrivateKey) {
            DSAParams p = ((DSAPrivateKey) k).getParams();
            BigInteger y = p.getG().modPow(((DSAPrivateKey) k).getX(), p.getP());
            pub = new DSAPublicKeySpec(y, p.getP(), p.getQ(), p.getG());
        } else throw new InvalidKeyException("The private key does not give its public key");
        return newObj(d.type, k.getEncoded(), kf.generatePublic(pub).getEncoded(), null);
    }

    /** The key's length in bits: the modulus of RSA, the prime of DSA, the secret less parity bits. */
    static long bits(Device.Obj o) throws Exception
    {
        if (o.pub == null) return o.priv.length * 7;
        PublicKey k = KeyFactory.getInstance(o.type).generatePublic(new X509EncodedKeySpec(o.pub));
        return k instanceof RSAPublicKey ? ((RSAPublicKey) k).getModulus().bitLength()
                : ((DSAPublicKey) k).getParams().getP().bitLength();
    }

    // ---- Blobs and key records

    static byte[] blob(int kind, byte[] by, Device.Obj o) throws Exception
    {
        MarshallContext mc = new MarshallContext();
        mc.stuffWord(kind);
        mc.stuffByteBlock(by);
        mc.stuffWord(typeCode(o.type));
        mc.stuffByteBlock(kind == PUBLIC || o.priv == null ? new byte[0] : o.priv);
        mc.stuffByteBlock(o.pub == null ? new byte[0] : o.pub);
        mc.stuffByteBlock(o.acl == null ? new byte[0] : o.acl);
        return mc.getBytes();
    }

    /**
     * The record of a key with its blobs: the private (or secret) object's protected by the
     * module, or by the card set when cardset is given, and by the world's recovery key when the
     * recovery bits of flags (0 the world's setting, 1 on, 2 off) ask for it; the public object's
     * unprotected. Either object may be null. Names are empty, for the caller to set.
     */
    public static NFKM_Key keyRecord(Device.Obj priv, Device.Obj pub, long flags, byte[] cardset) throws Exception
    {
        NFKM_WorldInfo w = Adp.world();
        if (w == null) throw new Adp.Failure("There is no security world");
        boolean recov = (flags & 3) == 1 || ((flags & 3) == 0 && (w.flags & NFKM_WorldInfo.flags_Recovery) != 0);
        if (recov && priv != null && Arrays.equals(w.hkre.value, new byte[20]))
            throw new Adp.Failure("Key recovery is not enabled in this security world");
        NFKM_CardSetIdent cs = new NFKM_CardSetIdent();
        cs.value = cardset == null ? new byte[20] : cardset;
        M_Hash hash = new M_Hash();
        hash.value = (priv != null ? priv : pub).hash;
        long t = System.currentTimeMillis();
        M_ByteBlock none = new M_ByteBlock(new byte[0]);
        return new NFKM_Key(
                new M_ByteBlock(priv == null ? new byte[0] : blob(cardset == null ? MODULE : CARDSET, cardset == null ? w.hkm.value : cardset, priv)),
                new M_ByteBlock(pub == null ? new byte[0] : blob(PUBLIC, new byte[0], pub)),
                new M_ByteBlock(priv == null || !recov ? new byte[0] : blob(RECOVERY, w.hkre.value, priv)),
                new NFKM_UTF8String(""), new NFKM_String(""), new NFKM_String(""), hash, new M_KeyMgmtFileEntry[0],
                (flags & 3) | (cardset == null ? NFKM_Key.flags_ProtectionModule : NFKM_Key.flags_ProtectionCardSet), cs,
                t >>> 32, t & 0xffffffffL, new NFKM_String(""), none, none, new NFKM_String(""), none, none,
                new NFKM_Time(), new NFKM_String(""), 0, 0, none, none);
    }

    /**
     * For the application-key commands: records a key of that type (RSA, DSA, DES, DES3) from the
     * given material (PKCS#8 private key or secret; X.509 public key or null) as the key file
     * key_APPNAME_IDENT, its blobs protected by the module (cardset null) or by the card set of
     * that ident, with a recovery blob as recovery (0 the world's setting, 1 on, 2 off) says.
     * Returns the record written.
     */
    public static NFKM_Key recordKey(long type, byte[] priv, byte[] pub, String appname, String ident, String name,
            byte[] cardset, long recovery) throws Exception
    {
        NFKM_Key k = keyRecord(newObj(type, priv, pub, null), pub == null ? null : newObj(type, null, pub, null), recovery, cardset);
        k.appname = new NFKM_String(appname);
        k.ident = new NFKM_String(ident);
        k.name = new NFKM_UTF8String(name == null ? "" : name);
        Adp.writeFile(Adp.keyFile(appname, ident), k);
        return k;
    }

    /** A blob's parts: what protects it (kind and hash) and the key object it holds. */
    static class Blob
    {
        int kind;
        byte[] by;
        Device.Obj o;

        Blob(byte[] blob) throws Exception
        {
            UnmarshallContext u = new UnmarshallContext(blob);
            kind = (int) u.pullWord();
            by = u.pullByteBlock();
            o = newObj(u.pullWord(), bytes(u.pullByteBlock()), bytes(u.pullByteBlock()), null);
            o.acl = bytes(u.pullByteBlock());
        }
    }
}
