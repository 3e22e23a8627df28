/*
 * Builds and sends key generation and import requests for one SecurityWorld, then wraps each
 * result in a Key. Application-key methods fill a GenerateAppKey and hand it to generateAppKey.
 * That method calls generate with the module's ESN, card set, client and FIPS details, then builds
 * a Key from the method string and the returned ident. The RSA, DSA, DES, DES3, generateKey,
 * importKey and unrecorded overloads all reach _generateKey. _generateKey picks ACL masks from the
 * key type, sends commands through sw.transact, and then either records the key with GenerateKey
 * or builds a Key in memory. A KeyGenCallBack, replaceable with setKeyGenCallBack, may rewrite
 * every command before it is sent and the key details before recording.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.M_KeyMgmtFileEntry;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.km.marshall.NFKM_UTF8String;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ACL;
import com.solrilor.nfast.marshall.M_AppData;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateKey;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateKeyPair;
import com.solrilor.nfast.marshall.M_Cmd_Args_Import;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateKey;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateKeyPair;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Import;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_DSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_RSAPrivate;
import com.solrilor.nfast.marshall.M_ModuleCert;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Its only constructor is package-private, so instances are made within this package and each is
 * tied to the SecurityWorld passed in.
 */
public class KeyGenerator
{
    /**
     * Static, so all KeyGenerator instances share one generator; it stays null until the first
     * getIdent call, which creates it under the class lock.
     */
    private static Random randomr = null;

    /**
     * Set once by the constructor and used for every call that reaches the world: gcb, card set
     * and log token lookups, FIPS keys, transact and destroyKey.
     */
    private SecurityWorld sw;
    /**
     * The constructor replaces this null with a default KeyGenCallBack; it must stay non-null,
     * because _generateKey calls modifyGenerateKeyCmd and modifyKeyDetails on it without a check.
     */
    private KeyGenCallBack kgcb = null;

    /**
     * Writes only the identity of the two references, as hex hashCodes, or "= null" when unset;
     * their contents are not printed.
     */
    public void printout( PrintoutContext pc )
    {
        // Each pushIndent is matched by a popIndent, so each label nests only its own line.
        pc.pushIndent(".sw");
        if (sw == null) pc.println("= null");
        else pc.println("= "+Integer.toHexString( sw.hashCode() ));
        pc.popIndent();
        pc.pushIndent(".kgcb");
        if (kgcb == null) pc.println("= null");
        else pc.println("= "+Integer.toHexString( kgcb.hashCode() ));
        pc.popIndent();
    }

    public void setKeyGenCallBack(KeyGenCallBack kgcb)
    {
        // debugFunc returns an id that debugFuncEnd uses to close the same trace entry.
        int dfid = SecurityWorld.getDebug().debugFunc(this,"setKeyGenCallBack",kgcb);
        // The new callback takes effect from the next _generateKey call onward, for every command
        // and key record it builds.
        this.kgcb = kgcb;
        SecurityWorld.getDebug().debugFuncEnd(dfid,null);
    }

    /**
     * Returns a fresh random ident from 20 bytes of SecureRandom output, passed through
     * Command.bin2Hex. The lock is on this class, so it also guards the lazy creation of the
     * shared static generator for every SecurityWorld.
     */
    String getIdent() 
    {
        synchronized (KeyGenerator.class)
        {
            // The first caller creates the generator; every later caller reuses it, so the null
            // check must stay inside the synchronized block.
            if (randomr == null) randomr = new SecureRandom();
            // Each call draws fresh bytes, so two keys made without an explicit ident get
            // independent idents.
            byte[] randm = new byte[20];
            randomr.nextBytes(randm);
            return Command.bin2Hex(randm);
        }
    }

    /**
     * Every app-key method fills a GenerateAppKey and hands it to generateAppKey with a method
     * string. Generate variants pass false for importing; import variants pass true.
     */
    public Key generateIIS34AppKey(String keytype, Integer keysize, String savefile, Boolean recover, Module m, CardSet cs, String dnscommon, String org, String orgunit, String locality, String province, String country, String email) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.type   = keytype;
        a.size   = keysize;
        a.recovery = recover;
        // A null card set selects "module" protection, and any card set selects "token"; cs is
        // also passed on to generateAppKey for the card set id and log token.
        a.protect = (cs==null)?"module":"token";
        a.iis34savefile = savefile;
        a.x509dnscommon = dnscommon;
        a.x509org = org;
        a.x509orgunit = orgunit;
        a.x509country = country;
        a.x509locality = locality;
        a.x509province = province;
        a.x509email = email;
        
        // "iis34" is both the method GenerateAppKey runs and the app name of the returned Key;
        // false marks a fresh generation rather than an import.
        return generateAppKey(a,false,"iis34",m,cs);
    }

    public Key importIIS34AppKey(String convfile, String savefile, Boolean recover, Module m, CardSet cs, String dnscommon) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        a.iis34savefile = savefile;
        a.iis34convfile = convfile;
        // The import variant sets iis34oldpin to the literal "prompt" and passes the convert file
        // separately from the save file.
        a.iis34oldpin   = "prompt";
        a.x509dnscommon = dnscommon;
        
        return generateAppKey(a,true,"iis34",m,cs);
    }

    public Key generateNses35AppKey(String keytype, Integer keysize, String savefile, Boolean recover, Module m, CardSet cs, String dnscommon, String org, String orgunit, String locality, String province, String country, String email) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.type   = keytype;
        a.size   = keysize;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        a.nses35savefile = savefile;
        a.x509dnscommon = dnscommon;
        a.x509org = org;
        a.x509orgunit = orgunit;
        a.x509country = country;
        a.x509locality = locality;
        a.x509province = province;
        a.x509email = email;
        
        return generateAppKey(a,false,"nses35",m,cs);
    }

    public Key importNses35AppKey(String convfile, Boolean recover, Module m, CardSet cs, String dnscommon) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        // Here the convert file goes into nses35savefile, because this builder has no separate
        // convert field to fill.
        a.nses35savefile = convfile;
        a.nses35oldpin   = "prompt";
        a.x509dnscommon = dnscommon;
        
        return generateAppKey(a,true,"nses35",m,cs);
    }

    public Key generateCustomAppKey(String name, String blobsavefile, String blobkeytype, Integer blobkeysize, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.plainname = name;
        a.blobsavefile = blobsavefile;
        a.type   = blobkeytype;
        a.size   = blobkeysize;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        
        // With "custom", plainname and blobsavefile carry the key name and output file, and type
        // and size come from the blob arguments.
        return generateAppKey(a,false,"custom",m,cs);
    }

    public Key importCustomAppKey(String name, String pemreadfile, String blobsavefile, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.plainname = name;
        a.pemreadfile = pemreadfile;
        a.blobsavefile = blobsavefile;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        
        return generateAppKey(a,true,"custom",m,cs);
    }

    public Key generateEmbedAppKey(String name, String embedsavefile, Integer embedkeysize, Boolean recover, Module m, CardSet cs, String dnscommon, String org, String orgunit, String locality, String province, String country, String email) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.plainname = name;
        // The embed builders set no key type, only a size; the import variant takes just a name
        // and a convert file.
        a.size   = embedkeysize;
        a.embedsavefile = embedsavefile;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        a.x509dnscommon = dnscommon;
        a.x509org = org;
        a.x509orgunit = orgunit;
        a.x509country = country;
        a.x509locality = locality;
        a.x509province = province;
        a.x509email = email;
        
        return generateAppKey(a,false,"embed",m,cs);
    }

    public Key importEmbedAppKey(String name, String embedconvfile, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.plainname = name;
        a.embedconvfile = embedconvfile;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        
        return generateAppKey(a,true,"embed",m,cs);
    }

    public Key generateHwcrhkAppKey(String ident, String keytype, Integer keysize, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        // hwcrhk keys are named by ident rather than plainname.
        a.ident = ident;
        a.type   = keytype;
        a.size   = keysize;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        
        return generateAppKey(a,false,"hwcrhk",m,cs);
    }

    public Key importHwcrhkAppKey(String ident, String pemreadfile, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.ident = ident;
        a.pemreadfile = pemreadfile;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        
        return generateAppKey(a,true,"hwcrhk",m,cs);
    }

    public Key generateNetscapeAppKey(String name, String keytype, Integer keysize, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.plainname = name;
        a.type   = keytype;
        a.size   = keysize;
        // protect is not set here, unlike the builders above; cs still reaches generateAppKey for
        // the card set id and log token.
        a.recovery = recover;
        
        return generateAppKey(a,false,"netscape",m,cs);
    }

    public Key generatePKCS11AppKey(String name, String keytype, Integer keysize, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.plainname = name;
        a.type   = keytype;
        a.size   = keysize;
        // As in the netscape builder, protect is not set, and only name, type, size and recovery
        // are filled.
        a.recovery = recover;
        
        return generateAppKey(a,false,"pkcs11",m,cs);
    }

    public Key generateSimpleAppKey(String name, String ident, String keytype, Integer keysize, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.plainname = name;
        a.ident = ident;
        a.type   = keytype;
        a.size   = keysize;
        a.recovery = recover;
        // The simple method is the only one that takes both a plain name and an ident.
        a.protect = (cs==null)?"module":"token";
        
        return generateAppKey(a,false,"simple",m,cs);
    }

    public Key importSimpleAppKey(String name, String ident, String pemreadfile, Boolean recover, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.plainname = name;
        a.ident = ident;
        a.pemreadfile = pemreadfile;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        
        return generateAppKey(a,true,"simple",m,cs);
    }

    public Key generateSSLeayAppKey(String keytype, Integer keysize, String ssleaysavefile, Boolean recover, Module m, CardSet cs, String dnscommon, String org, String orgunit, String locality, String province, String country, String email) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.type   = keytype;
        a.size   = keysize;
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        a.ssleaysavefile = ssleaysavefile;
        a.x509dnscommon = dnscommon;
        a.x509org = org;
        a.x509orgunit = orgunit;
        a.x509country = country;
        a.x509locality = locality;
        a.x509province = province;
        a.x509email = email;
        
        return generateAppKey(a,false,"ssleay",m,cs);
    }

    public Key importSSLeayAppKey(String ssleayconvfile, Boolean recover, String dnscommon, Module m, CardSet cs) throws NFException
    {
        GenerateAppKey a = new GenerateAppKey(sw.gcb);
        a.recovery = recover;
        a.protect = (cs==null)?"module":"token";
        // The SSLeay import takes its key from ssleayconvfile and sets only the common name of the
        // X.509 fields.
        a.ssleayconvfile = ssleayconvfile;
        a.x509dnscommon = dnscommon;
        
        return generateAppKey(a,true,"ssleay",m,cs);
    }

    // Generates or imports an application key via GenerateAppKey and loads the result
    private final Key generateAppKey(final GenerateAppKey gkparams,
                                     final boolean importing,
                                     final String method,
                                     final Module m,
                                     final CardSet cs) throws NFException
    {
        // new Boolean boxes the flag for the debug call's argument list.
        int dfid = SecurityWorld.getDebug().debugFunc(this,"generateAppKey",gkparams,new Boolean(importing),method,m,cs);
        try
        {
            // Returns the new key's ident; method becomes its app name.
            String ident = gkparams.generate(null,
                                               m.getESN(),
                                               importing,
                                               method,
                                               sw.getCardsetid(cs),
                                               sw.getConnection().getClient(),
                                               sw.getLogtokenid(cs,m),
                                               sw.getFipsAuth(m),
                                               sw.getFipsLT(m));

            // The Key is built from the same method string used as app name and the ident returned
            // by generate, so generateIIS34AppKey yields a Key with app name "iis34".
            Key res = new Key(method,ident,sw);
            res.update();
            SecurityWorld.getDebug().debugFuncEnd(dfid,null,res);
            return res;
        }
        catch (NFException e)
        {
            // The exception is logged against the same trace id and rethrown unchanged.
            SecurityWorld.getDebug().debugFuncException(dfid,e);
            throw e;
        }
    }

    public Key generateRSA(int lenbits,
                           String name,
                           Module m,
                           CardSet cs)
        throws NFException
    {
        // The null appname, ident, entries, clonefrom and recovery fall back in _generateKey to
        // app name "custom", a fresh getIdent value and GenerateKey.RecoveryDefault.
        return generateRSA(lenbits, name, null, null, null, m, cs, null, null);
    }

    public Key generateRSA(int lenbits,
                           String name,
                           String appname,
                           String ident,
                           M_KeyMgmtFileEntry[] entries,
                           Module m,
                           CardSet cs,
                           Boolean recovery)
        throws NFException
    {
        return generateRSA(lenbits, name, appname, ident, entries, m, cs, null, recovery);
    }

    public Key generateRSA(int lenbits,
                           String name,
                           String appname,
                           String ident,
                           M_KeyMgmtFileEntry[] entries,
                           Module m,
                           CardSet cs,
                           Key clonefrom,
                           Boolean recovery)
        throws NFException
    {
        M_KeyGenParams params = new M_KeyGenParams();
        M_KeyType_GenParams_RSAPrivate kparams = new M_KeyType_GenParams_RSAPrivate();
        // Type 2 matches case 2 in _generateKey, which makes a key pair, giving the private half
        // sign and decrypt and the public half verify and encrypt.
        params.type = 2L;
        params.params=kparams;
        kparams.flags = 0;
        // Only the bit length varies per call; flags stay 0, and lenbits is wrapped in an M_Word
        // for the command.
        kparams.lenbits = new M_Word(lenbits);
        return generateKey(params, name, appname, ident, entries, m, cs, clonefrom, recovery);
    }


    public Key generateDSA(int lenbits,
                           String name,
                           Module m,
                           CardSet cs)
        throws NFException
    {
        return generateDSA(lenbits, name, null, null, null, m, cs, null, null);
    }

    public Key generateDSA(int lenbits,
                           String name,
                           String appname,
                           String ident,
                           M_KeyMgmtFileEntry[] entries,
                           Module m,
                           CardSet cs,
                           Boolean recovery)
        throws NFException
    {
        return generateDSA(lenbits, name, appname, ident, entries, m, cs, null, recovery);
    }

    public Key generateDSA(int lenbits,
                           String name,
                           String appname,
                           String ident,
                           M_KeyMgmtFileEntry[] entries,
                           Module m,
                           CardSet cs,
                           Key clonefrom,
                           Boolean recovery)
        throws NFException
    {
        M_KeyGenParams params = new M_KeyGenParams();
        M_KeyType_GenParams_DSAPrivate kparams = new M_KeyType_GenParams_DSAPrivate();
        // Type 19 matches case 19 in _generateKey: a key pair with sign on the private ACL and
        // verify on the public ACL.
        params.type = 19L;
        params.params=kparams;
        kparams.dlg = null;
        kparams.flags = 0;
        kparams.lenbits = new M_Word(lenbits);
        return generateKey(params, name, appname, ident, entries, m, cs, clonefrom, recovery);
    }


    public Key generateDES(String name,
                           Module m,
                           CardSet cs)
        throws NFException
    {
        return generateDES(name, null, null, null, m, cs, null, null);
    }

    public Key generateDES(String name,
                           String appname,
                           String ident,
                           M_KeyMgmtFileEntry[] entries,
                           Module m,
                           CardSet cs,
                           Boolean recovery)
        throws NFException
    {
        return generateDES(name, appname, ident, entries, m, cs, null, recovery);
    }

    public Key generateDES(String name,
                           String appname,
                           String ident,
                           M_KeyMgmtFileEntry[] entries,
                           Module m,
                           CardSet cs,
                           Key clonefrom,
                           Boolean recovery)
        throws NFException
    {
        M_KeyGenParams params = new M_KeyGenParams();
        // Type 11 is not a listed case in _generateKey, so it takes the default: a single key with
        // encrypt and decrypt, no public ACL, and a GenerateKey command rather than
        // GenerateKeyPair.
        params.type = 11L;
        params.params=null;
        return generateKey(params, name, appname, ident, entries, m, cs, clonefrom, recovery);
    }


    public Key generateDES3(String name,
                            Module m,
                            CardSet cs)
        throws NFException
    {
        return generateDES3(name, null, null, null, m, cs, null, null);
    }

    public Key generateDES3(String name,
                            String appname,
                            String ident,
                            M_KeyMgmtFileEntry[] entries,
                            Module m,
                            CardSet cs,
                            Boolean recovery)
        throws NFException
    {
        return generateDES3(name, appname, ident, entries, m, cs, null, recovery);
    }

    public Key generateDES3(String name,
                            String appname,
                            String ident,
                            M_KeyMgmtFileEntry[] entries,
                            Module m,
                            CardSet cs,
                            Key clonefrom,
                            Boolean recovery)
        throws NFException
    {
        M_KeyGenParams params = new M_KeyGenParams();
        // Type 12 also falls to the default case, producing a single encrypt and decrypt key.
        params.type = 12L;
        params.params=null;
        return generateKey(params, name, appname, ident, entries, m, cs, clonefrom, recovery);
    }


    public Key generateKey(M_KeyGenParams params,
                           String name,
                           String appname,
                           String ident,
                           M_KeyMgmtFileEntry[] entries,
                           Module m,
                           CardSet cs,
                           Boolean recovery)
        throws NFException
    {
        // Passes a null clonefrom, so neither ACL carries a clone hash and no identseeinteg is
        // set.
        return generateKey(params, name, appname, ident, entries, m, cs, null, recovery);
    }

    public Key generateKey(M_KeyGenParams params,
                           String name,
                           String appname,
                           String ident,
                           M_KeyMgmtFileEntry[] entries,
                           Module m,
                           CardSet cs,
                           Key clonefrom,
                           Boolean recovery)
        throws NFException
    {
        // Public generate and import always record the key (record = true).
        return _generateKey(params, null, null, name, appname, ident, entries, m, cs, clonefrom, recovery, true);
    }


    public Key importKey(M_KeyData prkblob,
                         M_KeyData pukblob,
                         String name,
                         String appname,
                         String ident,
                         M_KeyMgmtFileEntry[] entries,
                         Module m,
                         CardSet cs,
                         Boolean recovery)
        throws NFException
    {
        return importKey(prkblob, pukblob, name, appname, ident, entries, m, cs, null, recovery);
    }

    public Key importKey(M_KeyData prkblob,
                         M_KeyData pukblob,
                         String name,
                         String appname,
                         String ident,
                         M_KeyMgmtFileEntry[] entries,
                         Module m,
                         CardSet cs,
                         Key clonefrom,
                         Boolean recovery)
        throws NFException
    {
        // With params null, _generateKey reads the algorithm from prkblob.type, so prkblob must be
        // non-null even when only a public blob is supplied.
        return _generateKey(null, prkblob, pukblob, name, appname, ident, entries, m, cs, clonefrom, recovery, true);
    }


    public Key generateUnrecordedKey(M_KeyGenParams params,
                                     Module m,
                                     CardSet cs,
                                     Boolean recovery)
        throws NFException
    {
        return generateUnrecordedKey(params, m, cs, null, recovery);
    }

    public Key generateUnrecordedKey(M_KeyGenParams params,
                                     Module m,
                                     CardSet cs,
                                     Key clonefrom,
                                     Boolean recovery)
        throws NFException
    {
        // record false skips makeBlobs and recordKey; name, appname, ident and entries are null,
        // so the in-memory Key gets app name "custom" and a fresh ident.
        return _generateKey(params, null, null, null, null, null, null, m, cs, clonefrom, recovery, false);
    }


    public Key importUnrecordedKey(M_KeyData prkblob,
                                M_KeyData pukblob,
                                Module m,
                                CardSet cs,
                                Boolean recovery)
        throws NFException
    {
        return importUnrecordedKey(prkblob, pukblob, m, cs, null, recovery);
    }

    public Key importUnrecordedKey(M_KeyData prkblob,
                                   M_KeyData pukblob,
                                   Module m,
                                   CardSet cs,
                                   Key clonefrom,
                                   Boolean recovery)
        throws NFException
    {
        // Same in-memory path as generateUnrecordedKey, but the handles come from import commands
        // instead of generation.
        return _generateKey(null, prkblob, pukblob, null, null, null, null, m, cs, clonefrom, recovery, false);
    }


    /**
     * Core of every generate and import. Exactly one of params or prkblob selects the algorithm;
     * params wins when both are given. ident is the key's ident string. When record is true, the
     * key handles are turned into blobs and recorded, and both handles are destroyed if recording
     * fails.
     */
    private final Key _generateKey(M_KeyGenParams params,
                                   M_KeyData   prkblob,
                                   M_KeyData   pukblob,
                                   String name,
                                   String appname,
                                   String ident,
                                   M_KeyMgmtFileEntry[] entries,
                                   Module m,
                                   CardSet cs,
                                   Key clonefrom,
                                   Boolean recovery,
                                   boolean record)
        throws NFException
    {
        // The trace array carries every argument except m.
        int dfid = SecurityWorld.getDebug().debugFunc(this,"_generateKey",new Object[]{params,prkblob,pukblob,name,appname,ident,entries,cs,clonefrom,recovery,new Boolean(record)});
        try
        {
            NFKM_Key key = null;
            M_KeyID prk = null, puk = null;
            M_ModuleCert prkcert = null;
            Key res = null;

            // params decides when present, so generateRSA gives 2 and importKey gives
            // prkblob.type; if both are null this line throws NullPointerException before any
            // command is sent.
            int prkalgorithm = (params != null? (int)params.type : (int)prkblob.type);

            // The card set ident is looked up once and reused for both ACLs and for the stored or
            // in-memory key, so all of them name the same card set.
            NFKM_CardSetIdent csident = sw.getCardsetid(cs);

            // Maps the three-state Boolean: null gives RecoveryDefault, Boolean.TRUE gives
            // RecoveryRequired and Boolean.FALSE gives RecoveryDisabled; the result feeds both
            // ACLs, makeBlobs and, unrecorded, the key flags.
            int dbflags = recovery==null? GenerateKey.RecoveryDefault : (recovery.booleanValue()? GenerateKey.RecoveryRequired : GenerateKey.RecoveryDisabled);

            if (appname == null) appname = "custom";
            if (ident == null) ident = getIdent();

            M_Hash hashid = null;
	    // Refreshes the source key before reading its hash, so both new ACLs are built against
	    // that key's current hash; its ident later becomes identseeinteg.
	    if (clonefrom != null)
            {
                clonefrom.update();
                hashid = clonefrom.getData().hash;
            }

            // After this point wop must be stopped on every path: the inner catch stops it with
            // the error message, and success stops it with an empty string.
            GenerateKey wop = new GenerateKey(sw.gcb);
            try
            {
                M_KeyID fipsauth = sw.getFipsAuth(m);
                M_KeyID fipsltt = sw.getFipsLT(m);
                // The client and FIPS keys are set on wop before makeACL, makeFipsAuth and
                // makeBlobs use it.
                wop.setClientID(sw.getConnection().getClient(), fipsauth, fipsltt);

                boolean is_pair = false;
                // puk_mode starts at 0 so case 6, which sets no public mask, still builds a public
                // ACL with no operation bits.
                int prk_mode, puk_mode = 0;

                // Key type selects whether a key pair is made and the ACL operation masks
                switch (prkalgorithm)
                {
                // For type 2, prk_mode is Sign|Decrypt and puk_mode is Verify|Encrypt.
                case 2:
                    is_pair = true;
                    prk_mode = GenerateKey.DefOpPerms_Sign | GenerateKey.DefOpPerms_Decrypt;
                    puk_mode = GenerateKey.DefOpPerms_Verify | GenerateKey.DefOpPerms_Encrypt;
                    break;
                // Type 6 is a pair whose private half only decrypts and whose public mask stays 0.
                case 6:
                    is_pair = true;
                    prk_mode = GenerateKey.DefOpPerms_Decrypt;
                    break;
                case 19:
                    is_pair = true;
                    prk_mode = GenerateKey.DefOpPerms_Sign;
                    puk_mode = GenerateKey.DefOpPerms_Verify;
                    break;
                // These eight types make a single key that may both sign and verify, with no
                // public half.
                case 25:
                case 26:
                case 27:
                case 28:
                case 34:
                case 35:
                case 36:
                case 37:
                    prk_mode = GenerateKey.DefOpPerms_Sign | GenerateKey.DefOpPerms_Verify;
                    break;
                default:
                    // Any other type, including the 11 and 12 set by generateDES and generateDES3,
                    // becomes a single key that may encrypt and decrypt.
                    prk_mode = GenerateKey.DefOpPerms_Encrypt | GenerateKey.DefOpPerms_Decrypt;
                    break;
                }

                // The private ACL always exists; the 0 argument is the same for both ACLs.
                M_ACL prkacl = wop.makeACL(dbflags,
                                           prk_mode,
                                           0,
                                           csident,
                                           hashid);

                M_ACL pukacl = null;
                // A public ACL is built only for pair types, and its flags add wop.PublicKey to
                // the recovery flags.
                if (is_pair)
                   pukacl = wop.makeACL(dbflags|wop.PublicKey,
                                        puk_mode,
                                        0,
                                        csident,
                                        hashid);

                M_CertificateList certs = null;
                // Certificates are made only when the module has a FIPS auth key, and then they
                // are attached to every command built below.
                if (fipsauth != null)
                {
                    certs = wop.makeFipsAuth();
                }

                if (params != null)
                {
                    M_Command cmdobj = new M_Command();
                    M_Reply reply = null;
                    if (is_pair)
                    {
                        M_Cmd_Reply_GenerateKeyPair kp_res = null;
                        M_Cmd_Args_GenerateKeyPair gk_args = new M_Cmd_Args_GenerateKeyPair();
                        // Command 10 carries both ACLs and returns two key handles, while command
                        // 9 below returns one.
                        cmdobj.cmd=10L;
                        cmdobj.args=gk_args;

                        gk_args.flags |= 1L;
                        gk_args.params = params;
                        gk_args.module = m.getID();
                        gk_args.aclpriv = prkacl;
                        gk_args.aclpub  = pukacl;

                        if (certs != null)
                        {
                            cmdobj.flags = M_Command.flags_certs;
                            cmdobj.certs= certs;
                        }

                        // The callback may replace the command; whatever it returns is what
                        // sw.transact sends.
                        cmdobj = kgcb.modifyGenerateKeyCmd(cmdobj);

                        reply = sw.transact(cmdobj);

                        kp_res = (M_Cmd_Reply_GenerateKeyPair)reply.reply;

                        prk = kp_res.keypriv;
                        puk = kp_res.keypub;
                        // The private certificate is kept for recordKey or, unrecorded, for
                        // setCert.
                        prkcert = kp_res.certpriv;
                    }
                    else
                    {
                        // Single-key path: only prk and prkcert are set, so puk stays null.
                        M_Cmd_Reply_GenerateKey gk_res = null;
                        M_Cmd_Args_GenerateKey gk_args = new M_Cmd_Args_GenerateKey();
                        cmdobj.cmd=9L;
                        cmdobj.args=gk_args;

                        gk_args.flags |= 1L;
                        gk_args.params = params;
                        gk_args.module = m.getID();
                        gk_args.acl = prkacl;

                        if (certs != null)
                        {
                            cmdobj.flags = M_Command.flags_certs;
                            cmdobj.certs = certs;
                        }

                        cmdobj = kgcb.modifyGenerateKeyCmd(cmdobj);

                        reply = sw.transact(cmdobj);
                        gk_res = (M_Cmd_Reply_GenerateKey)reply.reply;
                        prk = gk_res.key;
                        prkcert = gk_res.cert;
                    }
                }
                else
                {
                    // Import path: each blob is sent as its own command 11, and either may be
                    // null; with a null prkblob, prk stays null.
                    if (prkblob != null)
                    {
                        M_Command cmdobj = new M_Command();
                        M_Reply reply = null;
                        M_Cmd_Reply_Import imp_res = null;
                        M_Cmd_Args_Import gk_args = new M_Cmd_Args_Import();
                        cmdobj.cmd=11L;
                        cmdobj.args=gk_args;
                        gk_args.module = m.getID();
                        gk_args.data = prkblob;
                        gk_args.acl = prkacl;
                        gk_args.appdata = new M_AppData();
                        // Each import carries 64 bytes of application data, all zero since the
                        // array is new.
                        gk_args.appdata.value = new byte[64];
                        
                        if (certs != null)
                        {
                            cmdobj.flags = M_Command.flags_certs;
                            cmdobj.certs= certs;
                        }

                        cmdobj = kgcb.modifyGenerateKeyCmd(cmdobj);
                        
                        reply = sw.transact(cmdobj);
                        
                        imp_res = (M_Cmd_Reply_Import)reply.reply;
                        prk = imp_res.key;
                    }
                    
                    // The public blob uses pukacl, which is built only for pair types.
                    if (pukblob != null)
                    {
                        M_Command cmdobj = new M_Command();
                        M_Reply reply = null;
                        M_Cmd_Reply_Import imp_res = null;
                        M_Cmd_Args_Import gk_args = new M_Cmd_Args_Import();
                        cmdobj.cmd=11L;
                        cmdobj.args=gk_args;
                        gk_args.module = m.getID();
                        gk_args.data = pukblob;
                        gk_args.acl = pukacl;
                        gk_args.appdata = new M_AppData();
                        gk_args.appdata.value = new byte[64];
                        
                        if (certs != null)
                        {
                            cmdobj.flags = M_Command.flags_certs;
                            cmdobj.certs= certs;
                        }

                        cmdobj = kgcb.modifyGenerateKeyCmd(cmdobj);

                        reply = sw.transact(cmdobj);
                        imp_res = (M_Cmd_Reply_Import)reply.reply;
                        puk = imp_res.key;
                    }
                }

                // Recording turns the handles into an NFKM_Key with makeBlobs, fills its names,
                // and stores it with recordKey.
                if (record)
                {
                    key = wop.makeBlobs(prk, puk, dbflags, csident, sw.getLogtokenid(cs,m));

                    key.appname = new NFKM_String(appname);
                    key.ident = new NFKM_String(ident);
                    // Name, entries and clone ident are set only when given; app name and ident
                    // always have values because of the defaults above.
                    if (name != null) key.name = new NFKM_UTF8String(name);
                    if (entries!= null) key.entries = entries;
                    if (clonefrom != null) key.identseeinteg = clonefrom.getData().ident;

                    // The callback sees the key after all fields are filled and may return a
                    // different object, which is the one recorded.
                    key = kgcb.modifyKeyDetails(key);

                    try
                    {
                        // If recording fails, prk is destroyed, and puk too when the key is a
                        // pair; the rethrown error then reaches the catch that stops wop.
                        wop.recordKey(key, prkcert, m.getID(), null);
                    }
                    catch (NFException nfe)
                    {
                        sw.destroyKey(prk);

                        if (is_pair) sw.destroyKey(puk);

                        throw nfe;
                    }
                    
                    // The certificate flag is set only after recordKey succeeds, on the same
                    // object handed to the new Key.
                    key.flags |= NFKM_Key.flags_HasCertificate;
                    res = new Key(key,sw,true);
                }
                else
                {
                    // Unrecorded path: the Key is filled in memory with the card set, recovery
                    // flags, names and certificate, and nothing is stored.
                    res = new Key(sw);
                    key = res.getData();
                    key.cardset = csident;
                    key.flags = dbflags;
                    res.setAppName(new String(appname));
                    res.setIdent(new String(ident));
                    if (name != null) res.setName(new String(name));
                    if (entries!= null) res.setEntries(entries);
                    if (clonefrom != null) key.identseeinteg = clonefrom.getData().ident;
                    // The certificate is tied to the module's ESN; for imports prkcert is null.
                    res.setCert(prkcert,m.getESN());
                }
            }
            catch (NFException e1)
            {
                // Stops the operation with the failure text before rethrowing, so a failed command
                // does not leave wop open.
                wop.stop(e1.getMessage());
                throw e1;
            }

            // Stopped before the handles are attached, on both the recorded and unrecorded paths.
            wop.stop("");

            // Both handles and the module go to the Key for every path; puk is null for single
            // keys.
            res.setKeyIDs(prk, puk, m);

            SecurityWorld.getDebug().debugFuncEnd(dfid,null,res);
            
            return res;
        }
        catch (NFException e)
        {            
            // Logs against the trace id opened at entry and rethrows, covering failures from
            // before wop was created too.
            SecurityWorld.getDebug().debugFuncException(dfid,e);
            throw e;
        }
    }

    KeyGenerator( SecurityWorld sw )
    {
        // sw is assigned before the debug call so the trace entry sees a bound instance.
        this.sw = sw;
        int dfid = SecurityWorld.getDebug().debugFunc(this,"KeyGenerator",sw);
        // The default callback makes kgcb non-null from construction, which _generateKey relies
        // on.
        kgcb = new KeyGenCallBack();
        SecurityWorld.getDebug().debugFuncEnd(dfid,this);
    }
}
