/*
 * Wraps one key record of a security world and manages where that key is loaded. The record lives
 * in data and is filled lazily: keystate records whether only the name pair, a summary or the full
 * record is held, and ensuredata calls update to fetch the full record from sw.gi when needed.
 * Handles loaded onto each Module are cached in keyids and pubkeyids; load and loadPublic fill
 * them by loading the stored blobs with sw.transact, and unLoad, mergeKeyIDs, exportPublic and
 * getKeySize reuse them. New keys are built in memory, given blobs by makeBlobs, then written by
 * save, which fetches the stored record back.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.M_KeyMgmtFileEntry;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_KeyIdent;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.km.marshall.NFKM_Time;
import com.solrilor.km.marshall.NFKM_UTF8String;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ASCIIString;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_Export;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadBlob;
import com.solrilor.nfast.marshall.M_Cmd_Args_MergeKeyIDs;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Export;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadBlob;
import com.solrilor.nfast.marshall.M_Cmd_Reply_MergeKeyIDs;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleCert;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Key {

    public static final int NFKM_APPENTRY_NOT_BLOB         = 0x10000; //Not a blob entry
    public static final int NFKM_APPENTRY_BLOB_PROTECTED   = 0x20000;
    public static final int NFKM_APPENTRY_BLOB_RECOVERY    = 0x30000;
    public static final int NFKM_APPENTRY_BLOB_PUBLIC      = 0x40000;
    public static final int NFKM_APPENTRY_typemax          = 0x50000;
    private static final int NFKM_NKF_Protection_mask   = 0x70;
    private static final int NFKM_NKF_Recovery_mask     = 0x3;
    private static final int NFKM_NKF_ProtectionUnknown = 0x0;
    private static final int NFKM_NKF_RecoveryUnknown   = 0x0;

    /**
     * The key record; its appname and ident fields identify the key for update, equals, hashCode
     * and erase, so they must be non-null for most methods to work.
     */
    private NFKM_Key data = null;
    private SecurityWorld sw = null;
    /**
     * Keyed by Module; each module maps to at most one handle, so a second load on the same module
     * returns the cached handle instead of loading the blob again.
     */
    private Hashtable keyids = new Hashtable();   //Hashtable of the M_KeyID's this is loaded as on different modules
    /**
     * Public-key handles per Module, filled by loadPublic and setKeyIDs and read by exportPublic
     * and getKeyInfoEx.
     */
    private Hashtable pubkeyids = new Hashtable();
    /**
     * Cached CardSet object, rebuilt by getCardSet only when the record names a different cardset
     * identifier.
     */
    private CardSet cardset = null;
    /**
     * The module certificate and ESN set through setCert are handed to recordKey by the next save,
     * which then clears both so they are used only once.
     */
    private M_ModuleCert cert = null;
    private String esn = null;
    /**
     * Shared by every Key: nullCardSet compares the record's cardset identifier against nullcs
     * holding these bytes.
     */
    private static byte[] nullbytes = new byte[20];
    private static NFKM_CardSetIdent nullcs = new NFKM_CardSetIdent();
    /**
     * One of the STATE_ values below; it decides whether ensuredata must fetch the full record and
     * whether update is allowed at all.
     */
    private int keystate;

    /**
     * LIST holds only appname and ident, SUMMARY a partial record, GET the full record, and
     * UNRECORDED a key not stored in the security world; only LIST and SUMMARY ever trigger a
     * fetch.
     */
    private static final int STATE_LIST       = 0;
    private static final int STATE_SUMMARY    = 1;
    private static final int STATE_GET        = 2;
    private static final int STATE_UNRECORDED = 3;

    /**
     * Dumps every field under its own indented label, printing "= null" for absent values and one
     * labelled entry per cached module handle, tagged with that module's ESN.
     */
    public void printout(PrintoutContext context)
    {
	context.pushIndent(".data");
	if (data != null) data.printout(context);
	else context.println("= null");
	context.popIndent();
	context.pushIndent(".keystate");
	context.println("= "+keystate);
	context.popIndent();
	context.pushIndent(".sw");
	// Only the security world's hash code is printed in hex, not its contents.
	if (sw != null) context.println("= "+Integer.toHexString(sw.hashCode()));
	else context.println("= null");
	context.popIndent();
	{
	    Enumeration en = keyids.keys();
	    for(;en.hasMoreElements();)
	    {
		Module module = (Module) en.nextElement();
		M_KeyID value = (M_KeyID) keyids.get(module);
		context.pushIndent(".keyid ( module="+module.getESN()+" )");
		if (value != null) value.printout(context);
		else context.println("= null");
		context.popIndent();
	    }
	}
	{
	    Enumeration en = pubkeyids.keys();
	    for(;en.hasMoreElements();)
	    {
		Module module = (Module) en.nextElement();
		M_KeyID value = (M_KeyID) pubkeyids.get(module);
		context.pushIndent(".pubkeyid ( module="+module.getESN()+" )");
		if (value != null) value.printout(context);
		else context.println("= null");
		context.popIndent();
	    }
	}
	context.pushIndent(".cert");
	if (cert != null) cert.printout(context);
	else context.println("= null");
	context.popIndent();
	context.pushIndent(".esn");
	if (esn != null) context.println("= "+esn);
	else context.println("= null");
	context.popIndent();
    }

    /**
     * Builds "Key@" plus appname, underscore and ident, writing "null" for any missing part; for
     * appname "simple" and ident "k1" the result is "Key@simple_k1".
     */
    public String toString()
    {
	String appname,ident;
	appname = data==null||data.appname==null||data.appname.s==null
	    ?"null":data.appname.s;
	ident = data==null||data.ident==null||data.ident.s==
	    null?"null":data.ident.s;
	return "Key@"+appname+"_"+ident;
    }

    /**
     * Two keys are equal when their appname and ident strings match, whatever their load state or
     * cached handles; both getters read data directly, so no fetch happens here.
     */
    public boolean equals(Object o)
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "equals", o);
        if (!(o instanceof Key))
        {
            return false;
        }
        Key k = (Key) o;
        boolean equal;
        equal = getAppName().equals(k.getAppName()) && getIdent().equals(k.getIdent());
        SecurityWorld.getDebug().debugFuncEnd(sf, null, new Boolean(equal));
        return equal;
    }

    /**
     * Combines the two name fields as 31 times the appname hash plus the ident hash, computed in
     * long and cast to int; with hashes 5 and 7 this gives 31*5+7 = 162, and a null field
     * contributes 0.
     */
    public int hashCode()
    {
        // Generate a hash code from the Key's app name and ident
        M_ASCIIString appname =  this.data == null ? null : this.data.appname;
        M_ASCIIString ident   =  this.data == null ? null : this.data.ident;

        return (int)(31L * (31L * 0 +
                            (appname == null ? 0 : appname.hashCode()) ) +
                     (ident   == null ? 0 : ident.hashCode()) );

    }


    /**
     * Replaces data with the record fetched by appname and ident and marks the key as fully
     * loaded; it rejects unrecorded keys and any lookup that does not return exactly one match.
     */
    public void update() throws NFException
    {
	int sf = SecurityWorld.getDebug().debugFunc(this, "update");
	try {
            if (keystate == STATE_UNRECORDED) {
                throw new nfkmNoDataException(
                    "This key is unrecorded and so can't be updated from the security world.");
            }
	    // Holding the security world's lock keeps the lookup and the replacement of data together
	    // with respect to other code that locks the same world.
	    synchronized(sw){
		NFKM_Key[] keys;
		keys = sw.gi.getKeys(getAppName(), getIdent(), false);
		// Zero matches and several matches are both treated as the key not existing, and data is
		// left untouched.
		if (keys == null || keys.length != 1) {
                    throw new nfkmNoDataException(
                         "This key does not exist in the security world.");
                }
		data = keys[0];
                keystate = STATE_GET;
                SecurityWorld.getDebug().debugFuncEnd(sf, this);
            }
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    // Get the entire data from the security world iff we don't already have it
    private final void ensuredata() throws NFException {
        ensuredata(false);
    }

    // Get the entire data from the security world iff we only have the list entry,
    // or we only have the summary and the summary is not enough.
    private final void ensuredata(boolean summaryEnough) throws NFException {
        // An UNRECORDED key falls through without a fetch, since its in-memory record is all there
        // is; a GET key is already complete.
        if ( keystate == STATE_LIST ||
            (keystate == STATE_SUMMARY && !summaryEnough) ) {
            update();
        }
    }

    public M_KeyID load(Module module) throws NFException
    {
        return load(null, module);
    }

    /**
     * Returns the handle for the private key on module, reusing the cache first, then an object
     * the security world already tracks under the record's hash, and only then loading the private
     * blob with the cardset check; the result is cached in keyids.
     */
    public M_KeyID load(CardSet card, Module module) throws NFException
    {
        M_KeyID k;
        int sf = SecurityWorld.getDebug().debugFunc(this, "load", card,module);
        try{
            if (keyids.containsKey(module)) {
                k = (M_KeyID) keyids.get(module);
            } else {
                ensuredata();
                if (hasPrivBlob()) {
                    k = sw.checkExistingObjects(data.hash, module.getID());
                    if (k == null) {
                        // The cardset check runs only when a new blob load is needed, so reusing
                        // an existing object does not require card to match.
                        checkLoadedCardSet(card, module);
                        k = loadBlob(data.privblob, card, module);
                    }
                    keyids.put(module, k);
                } else {
                    throw new nfkmNoDataException("The key has no private keyblob.");
                }
            }
            SecurityWorld.getDebug().debugFuncEnd(sf, this, k);
            return k;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Loads the key's own cardset onto the slot before loading the key, so callers need not pass a
     * cardset; a module already in the cache skips both steps.
     */
    public M_KeyID load(Slot s) throws NFException
    {
        M_KeyID k;
        Module module = s.getModule();
        if (keyids.containsKey(module)) {
            k = (M_KeyID) keyids.get(module);
        } else {
            CardSet cs = getCardSet();
            if (cs != null) cs.load(s);
            k = load(cs,module);
        }
        return k;
    }

    /**
     * Removes the module's cached handle and asks the security world to destroy it; a module never
     * loaded passes whatever Hashtable.remove returns for a missing key, null.
     */
    public void unLoad(Module module) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "unLoad", module);
        try {
            sw.destroyKey((M_KeyID) keyids.remove(module));
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    /**
     * Walks the cached modules and unloads each in turn.
     */
    public void unLoad() throws NFException
    {
        for (Enumeration en = keyids.keys(); en.hasMoreElements();)
            unLoad((Module) en.nextElement());
    }

    /**
     * Sends every cached private handle in one command and returns the single merged handle from
     * the reply; with no cached handles no command is sent and null is returned.
     */
    public M_KeyID mergeKeyIDs() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "mergeKeyIDs");
        try {
            M_KeyID[] ids = (M_KeyID[]) keyids.values().toArray(new M_KeyID[0]);
            M_KeyID ret = null; // If Key has never been loaded, return null
            if (ids.length > 0) {
                M_Command m = new M_Command();
                M_Cmd_Args_MergeKeyIDs a = new M_Cmd_Args_MergeKeyIDs();
                // The command number is paired with the MergeKeyIDs argument block built above;
                // changing one without the other breaks the reply cast.
                m.cmd = 24L;
                m.args = a;
                a.keys = ids;
                M_Cmd_Reply_MergeKeyIDs r = (M_Cmd_Reply_MergeKeyIDs)
                    sw.transact(m).reply;
                ret = r.newkey;
            }
            SecurityWorld.getDebug().debugFuncEnd(sf, this, ret);
            return ret;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    /**
     * Counterpart to mergeKeyIDs: the merged handle is not stored in keyids, so the caller must
     * release it here.
     */
    public void destroyMergedKeyID(M_KeyID newID) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "destroyMergedKeyID", newID);
        try {
            sw.destroyKey(newID);
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf,e);
            throw e;
        }
    }

    /**
     * Like load but for the public blob: no cardset is involved and no existing-object lookup is
     * made, so only the pubkeyids cache avoids a fresh load.
     */
    public M_KeyID loadPublic(Module module) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "loadPublic", module);
        try {
            M_KeyID k;
            if (pubkeyids.containsKey(module)) {
                k = (M_KeyID) pubkeyids.get(module);
            } else {
                ensuredata();
                if (hasPubBlob()) {
                    k = loadBlob(data.pubblob, null, module);
                    pubkeyids.put(module, k);
                } else {
                    throw new nfkmNoDataException("The key has no public keyblob.");
                }
            }
            SecurityWorld.getDebug().debugFuncEnd(sf, this, k);
            return k;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    /**
     * Removes and destroys the cached public handle for one module.
     */
    public void unLoadPublic(Module module) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "unLoadPublic");
        try {
            sw.destroyKey((M_KeyID) pubkeyids.remove(module));
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    /**
     * Releases every cached public handle, one module at a time.
     */
    public void unLoadPublic() throws NFException
    {
        for (Enumeration en = pubkeyids.keys(); en.hasMoreElements();)
            unLoadPublic((Module) en.nextElement());
    }

    /**
     * Exports the public key through the first cached public handle, from whichever module the
     * enumeration yields first; loadPublic must have succeeded on at least one module beforehand.
     */
    public M_KeyData exportPublic() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "exportPublic");
        try {
            Enumeration en = pubkeyids.elements();
            M_KeyID id;
            if (en.hasMoreElements()) {
                id = (M_KeyID) en.nextElement();
            } else {
                throw new nfkmNotLoadedException("The public key needs to be " +
                    "loaded into at least one module before Key.exportPublic()"+
                    " is called.");
            }
            M_Command m = new M_Command();
            M_Cmd_Args_Export a = new M_Cmd_Args_Export();
            m.cmd = 18L;
            m.args = a;
            a.key = id;
            M_Cmd_Reply_Export r = (M_Cmd_Reply_Export) sw.transact(m).reply;
            SecurityWorld.getDebug().debugFuncEnd(sf, null, r.data);
            return r.data;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    /**
     * Builds and sends one LoadBlob command for the given blob on module and returns the new
     * handle from the reply.
     */
    private final M_KeyID loadBlob(M_ByteBlock blob, CardSet cs, Module module) throws NFException
    {
        M_Command m = new M_Command();
        M_Cmd_Args_LoadBlob a = new M_Cmd_Args_LoadBlob();
        m.cmd = 32L;
        m.args = a;
        a.blob = blob;
        a.module = module.getID();
        // For a cardset-protected load, the lowest flag bit is set and the cardset's logical token
        // on this module is sent alongside the blob.
        if (cs != null) {
            a.flags |= 1L;
            a.idkb = cs.getLogicalTokenID(module);
        }
        M_Cmd_Reply_LoadBlob r = (M_Cmd_Reply_LoadBlob) sw.transact(m).reply;
        return r.idka;
    }

    /**
     * Returns the cached private handle, or one the security world already holds for the record's
     * hash, caching the latter; unlike load it never loads a blob and returns null when nothing is
     * found.
     */
    public M_KeyID getKeyID(Module module)
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getKeyID", module);
        M_KeyID res;
        res = (M_KeyID)keyids.get(module);

        if (res == null) {
            res = sw.checkExistingObjects(data.hash, module.getID());
            if (res != null) {
                keyids.put(module,res);
            }
        }
        SecurityWorld.getDebug().debugFuncEnd(sf, null, res );
        return res;
    }

    /**
     * Cache lookup only; returns null for a module on which the public key has not been loaded.
     */
    public M_KeyID getPublicKeyID(Module module)
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getPublicKeyID",module);
        M_KeyID res = (M_KeyID)pubkeyids.get(module);
        SecurityWorld.getDebug().debugFuncEnd(sf, null, res);
        return res;
    }

    /**
     * Erases the stored key named by this object's appname and ident, using the security world's
     * gcb; cached handles and data are not touched.
     */
    public void erase() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "erase");
        try {
            EraseKey eraseop = new EraseKey(sw.gcb);
            eraseop.go(getAppName(), getIdent());
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    /**
     * Static variant that erases by name without a Key object, passing null in place of the
     * world's gcb.
     */
    public static void erase(String appname, String ident) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(Key.class, "erase", appname, ident);
        try {
            EraseKey eraseop = new EraseKey(null);
            eraseop.go(appname, ident);
            SecurityWorld.getDebug().debugFuncEnd(sf, Key.class);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    /**
     * A summary is enough here because only flags and the cardset identifier are read; the cached
     * CardSet is kept while its ID still equals the record's cardset and dropped when the key is
     * not cardset protected.
     */
    public CardSet getCardSet() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getCardSet");
        try {
            ensuredata(true);
            if (isCardSetProtected()) {
                if (cardset == null || !cardset.getID().equals(data.cardset))
                    cardset = new CardSet(data.cardset, sw);
            } else {
                cardset = null;
            }
            SecurityWorld.getDebug().debugFuncEnd(sf, this, cardset);
            return cardset;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    public NFKM_Key getData(){return data;}

    /**
     * Reads the display name from the summary, fetching the record only for a key in LIST state.
     */
    public String getName() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getName");
        try {
            ensuredata(true);
            SecurityWorld.getDebug().debugFuncEnd(sf, this, data.name.s);
            return data.name.s;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Returns null when the record carries no generation time.
     */
    public Date getCreationDate() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getCreationDate");
        try {
            ensuredata(true);
            Date d = data.gentime==null?null:data.gentime.d;
            SecurityWorld.getDebug().debugFuncEnd(sf, this, d);
            return d;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Changes only the in-memory record; the full record is fetched first so a later save writes
     * every field, and save is what stores the change.
     */
    public void setName(String s) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "setName", s);
        try {
            ensuredata();
            data.name.s = s;
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    // This getter returns the raw app name data field directly; the other
    // getter, getAppDescription, returns the more user-friendly version
    public String getAppName() {
        // Reads data directly without ensuredata, so it works in every state, including LIST.
        int sf = SecurityWorld.getDebug().debugFunc(this, "getAppName");
        SecurityWorld.getDebug().debugFuncEnd(sf, this,data.appname.s);
        return data.appname.s;
    }

    // This function returns the more user-friendly app description of a key.
    public String getAppDescription() throws NFException {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getAppDescription");
        String ret =  sw.gi.getKeyAppDesc(getAppName());
        SecurityWorld.getDebug().debugFuncEnd(sf, null, ret );
        return ret;
    }


    /**
     * Passes appname and ident to sw.gi.getKeyInfoX and returns its text.
     */
    public String getExtraInfo() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getExtraInfo");
        String ret =  sw.gi.getKeyInfoX(getAppName(),getIdent());
        SecurityWorld.getDebug().debugFuncEnd(sf, null, ret );
        return ret;
    }

    /**
     * Changing appname also changes what update looks up and what equals and hashCode compare, so
     * a key kept in a hash-based collection should be removed before this is called.
     */
    public void setAppName(String s) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "setAppName", s);
        try {
            ensuredata();
            data.appname.s = s;
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Like getAppName, reads data without fetching, so it works in every state.
     */
    public String getIdent()
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getIdent");
        SecurityWorld.getDebug().debugFuncEnd(sf, this,data.ident.s);
        return data.ident.s;
    }

    /**
     * Same effect on update, equals and hashCode as setAppName, since ident is the other half of
     * the lookup pair.
     */
    public void setIdent(String s) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "setIdent", s);
        try {
            ensuredata();
            data.ident.s = s;
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }

    /**
     * Entries are part of the full record, so a summary is not accepted here.
     */
    public M_KeyMgmtFileEntry[] getEntries() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getEntries");
        try {
            ensuredata();
            SecurityWorld.getDebug().debugFuncEnd(sf, this, data.entries);
            return data.entries;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Replaces the array reference in the in-memory record; save is what stores it.
     */
    public void setEntries(M_KeyMgmtFileEntry[] e) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "setEntries", e);
        try {
            ensuredata();
            data.entries = e;
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException ne) {
            SecurityWorld.getDebug().debugFuncException(sf, ne);
            throw ne;
	}
    }

    /**
     * Returns the length field of the GetKeyInfoEx reply for one loaded handle.
     */
    public M_Word getKeySize() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "getKeySize");
        try {
            return getKeyInfoEx().length;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Prefers a private handle and falls back to a public one only when no private handle is
     * cached; with neither loaded it throws before any command is sent.
     */
    private final M_Cmd_Reply_GetKeyInfoEx getKeyInfoEx() throws NFException
    {
        M_Command m = new M_Command();
        M_Cmd_Args_GetKeyInfoEx a = new M_Cmd_Args_GetKeyInfoEx();
        m.cmd = 129L;
        m.args = a;
        Enumeration en = keyids.isEmpty() ? pubkeyids.elements() : keyids.elements();
        if (!en.hasMoreElements()) throw new nfkmNotLoadedException("The key needs to be loaded into at least one module before Key.getKeySize() is called.");
        a.key = (M_KeyID) en.nextElement();
        return (M_Cmd_Reply_GetKeyInfoEx) sw.transact(m).reply;
    }
    /**
     * Rebuilds the stored blobs from the private key loaded on the first cached module, wrapping
     * under card when one is given, then swaps in the new record while keeping the old name,
     * appname, ident, entries and identseeinteg.
     */
    public void makeBlobs(CardSet card) throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "makeBlobs");
        try {
            ensuredata();
            Enumeration en = keyids.keys();
            Module module;
            if (en.hasMoreElements()) {
                module = (Module) en.nextElement();
            } else {
                throw new nfkmNotLoadedException("There is no private key "+
                    "loaded on any module.");
            }
            GenerateKey gen = new GenerateKey(sw.gcb);
            try {
                // The FIPS authorisation and logical token are taken for the same module whose
                // handles are passed to makeBlobs below.
                gen.setClientID(sw.getConnection().getClient(),
                    sw.getFipsAuth(module), sw.getFipsLT(module));
                // Verifies card against the current record before any blob is made, so a key not
                // cardset protected rejects a card and a protected one requires its own loaded
                // cardset.
                checkLoadedCardSet(card, module);
                NFKM_Key newdata;
                if (card == null) {
                    newdata = gen.makeBlobs(getKeyID(module),
                        getPublicKeyID(module), data.flags, null, null);
                } else {
                    newdata = gen.makeBlobs(getKeyID(module),
                          getPublicKeyID(module), data.flags,
                          data.cardset, card.getLogicalTokenID(module));
                }
                // makeBlobs returns only blob-related fields, so the identifying and descriptive
                // fields are carried over from the record being replaced.
                newdata.name = data.name;
                newdata.appname = data.appname;
                newdata.ident = data.ident;
                newdata.entries = data.entries;
                newdata.identseeinteg = data.identseeinteg;
                data = newdata;
            } catch (NFException e) {
                gen.stop(e.getMessage());
            }
            gen.stop("");
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Writes the record with the pending cert and esn, then refetches it; when any handle is
     * cached the matching blob must already exist, so a key loaded but never given blobs is
     * rejected.
     */
    public void save() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "save");
        try {
            if ((!keyids.isEmpty() && !hasPrivBlob()) || (!pubkeyids.isEmpty() && !hasPubBlob()))
                throw new nfkmNoDataException("Cannot save this key until the key blobs have been created.");
            GenerateKey gen = new GenerateKey(sw.gcb);
            try {
                gen.setClientID(sw.getConnection().getClient(), null, null);
                gen.recordKey(data, cert, null, esn);
            } catch (NFException e) {
                gen.stop(e.getMessage());
            }
            gen.stop("");
            // Must precede update, which refuses to run while the key is UNRECORDED.
            keystate = STATE_GET;
            update();       // Now we can get the complete data
            cert = null;
            esn = null;
            SecurityWorld.getDebug().debugFuncEnd(sf, this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

//info methods
    public boolean isRecorded() {
        int sf = SecurityWorld.getDebug().debugFunc(this, "isRecorded");
        SecurityWorld.getDebug().debugFuncEnd(sf, null, new Boolean(keystate != STATE_UNRECORDED));
	return (keystate != STATE_UNRECORDED);
    }

    /**
     * Explicit recovery bits decide first; when flags masked with 0x3 are 0, the key falls back to
     * the security world's own recovery setting.
     */
    public boolean isRecoverable() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "isRecoverable");
        try {
            ensuredata(true);
            boolean recoverable;
            long flags = data.flags & NFKM_NKF_Recovery_mask;
            recoverable = flags == NFKM_Key.flags_RecoveryEnabled || (flags == NFKM_NKF_RecoveryUnknown && sw.isRecoveryEnabled());
            SecurityWorld.getDebug().debugFuncEnd(sf, null, new Boolean(recoverable));
            return(recoverable);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Explicit protection bits under mask 0x70 decide first; when those bits are 0, a missing or
     * all-zero cardset identifier means module protection.
     */
    public boolean isModuleProtected() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "isModuleProtected");
        try {
            ensuredata(true);
            boolean moduleProtected;
            long flags = data.flags & NFKM_NKF_Protection_mask;
            moduleProtected = flags == NFKM_Key.flags_ProtectionModule || (flags == NFKM_NKF_ProtectionUnknown && nullCardSet());
            SecurityWorld.getDebug().debugFuncEnd(sf, null, new Boolean(moduleProtected));
            return(moduleProtected);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * Mirror of isModuleProtected for the unknown case: a real cardset identifier means cardset
     * protection, so for unknown flags exactly one of the two holds.
     */
    public boolean isCardSetProtected() throws NFException
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "isCardSetProtected");
        try {
            ensuredata(true);
            boolean cardSetProtected;
            long flags = data.flags & NFKM_NKF_Protection_mask;
            cardSetProtected = flags == NFKM_Key.flags_ProtectionCardSet || (flags == NFKM_NKF_ProtectionUnknown && !nullCardSet());
            SecurityWorld.getDebug().debugFuncEnd(sf, null, new Boolean(cardSetProtected));
            return(cardSetProtected);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
	}
    }

    /**
     * A present but zero-length block counts as no blob, which is how the in-memory constructor
     * leaves all three blobs.
     */
    public boolean hasPrivBlob() throws NFException
    {
        ensuredata();
        return(data.privblob!=null&&data.privblob.value.length>0);
    }

    public boolean hasPubBlob() throws NFException
    {
        ensuredata();
        return(data.pubblob!=null&&data.pubblob.value.length>0);
    }

    public boolean hasPrivBlobRecov() throws NFException
    {
        ensuredata();
        return(data.privblobrecov!=null&&data.privblobrecov.value.length>0);
    }

    /**
     * A null identifier and one equal to nullcs are both treated as no cardset.
     */
    private final boolean nullCardSet()
    {
        nullcs.value = nullbytes;
        return(data.cardset == null || data.cardset.equals(nullcs));
    }

    /**
     * Without cardset protection card must be null; with it, card must carry the record's cardset
     * identifier and have a logical token on module, each failure raising its own exception.
     */
    private final void checkLoadedCardSet(CardSet card, Module module) throws NFException
    {
        if (!isCardSetProtected()) {
            if (card != null)
                throw new nfkmInvalidCardSetException("This key is not cardset protected.");
        } else {
            if (card == null || !card.getID().equals(data.cardset)) {
                throw new nfkmInvalidCardSetException("The cardset supplied to Key.load does not protect the key.");
            }
            if (card.getLogicalTokenID(module) == null)
                throw new nfkmNotLoadedException("The cardset supplied to Key.load is not loaded on this module.");
        }
    }

    /**
     * Package-level hook that records handles created elsewhere for module m; a null argument
     * leaves the existing cache entry in place.
     */
    void setKeyIDs(M_KeyID privID, M_KeyID pubID, Module m)
    {
	if(privID!=null) keyids.put(m, privID);
	if(pubID!=null) pubkeyids.put(m, pubID);
    }

    /**
     * Stores the certificate and ESN that the next save passes to recordKey.
     */
    void setCert(M_ModuleCert c, String esn)
    {
	cert = c;
	this.esn = esn;
    }

    /**
     * Asks sw.gi to remember this key's handle on module under the record's hash, so later
     * checkExistingObjects calls can find it; it needs the key loaded there, found through
     * getKeyID.
     */
    public void saveExistingObject(Module module) throws NFException
    {
        int sf=SecurityWorld.getDebug().debugFunc(this,"saveExistingObject", module);
	// The capability check happens before the try block, so this exception is not logged through
	// debugFuncException.
	if(!this.sw.canSaveExistingObjects())
	    throw new nfkmPreloadedException("Cannot save existing key object.");
        try {
            M_KeyID id = getKeyID(module);
            if (id == null) {
                throw new nfkmNotLoadedException("The key must be loaded before it can be saved as an existing object.");
            }
            sw.gi.saveExistingObject(null,module.getESN(),data.hash,id);
            SecurityWorld.getDebug().debugFuncEnd(sf, null);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(sf, e);
            throw e;
        }
    }


//Constructors
    public Key(SecurityWorld sw)
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "Key", sw);
	this.sw = sw;
	keystate = STATE_UNRECORDED;
        data = new NFKM_Key();
            data.privblob = new M_ByteBlock();
            data.privblob.value = new byte[0];
            data.privblobrecov = new M_ByteBlock();
            data.privblobrecov.value = new byte[0];
            data.pubblob = new M_ByteBlock();
            data.pubblob.value = new byte[0];
            data.hash = new M_Hash();
            data.hash.value = new byte[20];
            data.flags = 0;
            data.cardset = new NFKM_CardSetIdent();
            data.cardset.value = new byte[20];
            data.entries = new M_KeyMgmtFileEntry[0];
            data.name = new NFKM_UTF8String("");
            data.appname = new NFKM_String("");
            data.ident = new NFKM_String("");
            data.v = 1;
            data.timehigh = new M_Word(0L);
            data.timelow = new M_Word(0L);
            data.oldident = new NFKM_String("");
            data.gentime = new NFKM_Time();
        SecurityWorld.getDebug().debugFuncEnd(sf, this);
    }
    /**
     * Wraps a given record as unrecorded, sharing the passed object rather than copying it.
     */
    public Key(NFKM_Key key, SecurityWorld sw)
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "Key", key, sw);
	this.sw = sw;
	data = key;
	keystate = STATE_UNRECORDED;
        SecurityWorld.getDebug().debugFuncEnd(sf, this);
    }

    /**
     * Copies the record of another key but blanks the ident, so the copy needs a new ident before
     * save; no handles, cardset or cert are carried over.
     */
    public Key(Key key)
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "Key", key);
	this.sw = key.sw;
	keystate = STATE_UNRECORDED;
	// Make a copy of the data rather than sharing the original key's data
	data = (NFKM_Key) key.getData().clone();
	data.ident = new NFKM_String("");
        SecurityWorld.getDebug().debugFuncEnd(sf, this);
    }

    /**
     * Package-level constructor for records read from the security world: isReg selects a full
     * record (GET) versus a summary (SUMMARY).
     */
    Key(NFKM_Key key, SecurityWorld sw, boolean isReg)
    {
        int sf = SecurityWorld.getDebug().debugFunc(this, "Key", key, sw, new Integer(keystate));
	this.sw = sw;
	data = key;
	keystate = isReg?STATE_GET:STATE_SUMMARY;
        SecurityWorld.getDebug().debugFuncEnd(sf, this);
    }

    /**
     * Starts from the empty in-memory record and fills only the names; LIST state then makes the
     * first call that needs more fetch the full record through update.
     */
    public Key(String appname, String ident, SecurityWorld sw)
    {
	this(sw);
        int sf = SecurityWorld.getDebug().debugFunc(this, "Key", appname, ident, sw);
	keystate = STATE_LIST;
	data.ident = new NFKM_String(ident);
	data.appname = new NFKM_String(appname);
        SecurityWorld.getDebug().debugFuncEnd(sf, this);
    }

    /**
     * Delegates to the name-based constructor, so the key starts in LIST state.
     */
    Key(NFKM_KeyIdent key, SecurityWorld sw)
    {
	this(key.appname.s, key.ident.s, sw);
    }

}
