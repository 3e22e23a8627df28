package com.solrilor.km.nfkm;

import com.solrilor.km.kmversion;
import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_KeyIdent;
import com.solrilor.km.marshall.NFKM_PartialCardset;
import com.solrilor.km.marshall.NFKM_PartialCardsets;
import com.solrilor.km.marshall.NFKM_WorldInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_CertType_CertBody_SigningKey;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_Destroy;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyHash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents an nFast Security World.  The Security World contains all the keys
 * and cardsets belonging to the administrators, operators and applications that
 * use the Security World via a particular host server.
 */

public class SecurityWorld
{
    // Debugging object
    private static Debug dbg = null;

    private NFKM_WorldInfo data = null;
    private NFConnection conn = null;

    GetInfo gi = null;

    CmdCallBack gcb = null;

    /**
     * The FIPS auth key and its logical token are kept per module and are added and removed in
     * pairs.
     */
    private Hashtable fipskeyids = new Hashtable();
    private Hashtable fipsltids = new Hashtable();
    /**
     * Partial cardset records are keyed by cardset hash, and each record carries its own tag.
     */
    private Hashtable partialCardsets = new Hashtable(1);
    private static int partialTag;
    private boolean saveExistingObjects;

    /**
     * The entry at each index mirrors data.modules at the same index and is updated in place by
     * setData.
     */
    private Vector modules = new Vector();

    private final static Module[] emptyModuleArray = new Module[0];

    /**
     * To dump out the status of this object.
     *
     * @param context the place to write the output to.
     */
    public void printout(PrintoutContext context)
    {
        context.pushIndent(".data");
        if (data == null)
            context.println("= null");
        else
            data.printout(context);
        context.popIndent();

        // Only the identity hash of the connection is printed, not its state.
        context.pushIndent(".conn");
        if (conn == null)
            context.println("= null");
        else
            context.println("= " + Integer.toHexString(conn.hashCode()));
        context.popIndent();

        context.pushIndent(".gi");
        if (gi == null)
            context.println("= null");
        else
            gi.printout(context);
        context.popIndent();

        context.pushIndent(".gcb");
        if (gcb == null)
            context.println("= null");
        else
            context.println("= " + Integer.toHexString(gcb.hashCode()));
        context.popIndent();

        // Each cached FIPS key is printed under the ESN of its module.
        Enumeration e = fipskeyids.keys();
        while (e.hasMoreElements())
        {
            Module m = (Module)e.nextElement();
            M_Word w = (M_KeyID)fipskeyids.get(m);
            context.pushIndent(".fipskeyid ( module=" + m.getESN() + " )");
            if (w == null)
                context.println("= null");
            else
                w.printout(context);
            context.popIndent();
        }

        e = fipsltids.keys();
        while (e.hasMoreElements())
        {
            Module m = (Module)e.nextElement();
            M_Word w = (M_KeyID)fipsltids.get(m);
            context.pushIndent(".fipsltid ( module=" + m.getESN() + " )");
            if (w == null)
                context.println("= null");
            else
                w.printout(context);
            context.popIndent();
        }

        e = partialCardsets.keys();
        while (e.hasMoreElements())
        {
            M_Hash h = (M_Hash) e.nextElement();
            NFKM_PartialCardset pc = (NFKM_PartialCardset) partialCardsets.get(h);
            context.pushIndent(".partialCardset ( ocsid=" + h.value + " ) ");
            if (pc == null)
            {
                context.println("= null");
            }
            else
            {
                pc.printout (context);
            }
            context.popIndent();
        }
    }

    /**
     * To update the current security world with the information in this
     * parameter.
     *
     * @param info
     */
    synchronized void setData(NFKM_WorldInfo info)
    {
        // The module list only ever grows, and the Module objects already in it are updated in
        // place rather than replaced. This keeps references held by callers valid, including the
        // keys of the FIPS maps, as long as the module at each index stays the same one.
        int debugCookie = getDebug().debugFunc(this, "setData", info);
        data = info;
        int oldmodlen = modules.size();
        // The cache relies on modules[i] matching data.modules[i]. A shorter array would leave
        // stale entries, so it is treated as an assertion failure.
        if (data.modules.length < oldmodlen)
        {
            throw new RuntimeException("ASSERT: updated module array is"
                    + " smaller than our cached array.");
        }

        for (int i = 0; i < data.modules.length; i++)
        {
            if (i < oldmodlen)
                ((Module) modules.elementAt(i)).setData(data.modules[i]);
            else
                modules.add(new Module(data.modules[i], this));
        }
        getDebug().debugFuncEnd(debugCookie, this, null);
    }

    /**
     * For the SecurityWorld to update its cached copy of the security world
     * information.
     *
     * @throws NFException
     * @see NFKM_WorldInfo
     */
    public synchronized void update()
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "update");
        try
        {
            // Registered partial cardsets are sent with the query, so they are included in the
            // refreshed world info.
            NFKM_PartialCardsets pcs = getPartialCardsets();
            NFKM_WorldInfo newdata = gi.getWorldInfo(pcs);

            setData(newdata);
            getDebug().debugFuncEnd(debugCookie, this);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }


    /**
     * See if the world is in strict FIPS140 mode.
     *
     * @return True if that flag is set.
     */
    public boolean isStrictFips140()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_StrictFIPS140);
    }

    /**
     * See if the security world is initialised.
     *
     * @return True if the world is initialised.
     */
    public boolean isInitialised()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_Initialized);
    }

    /**
     * Checks to see if this Security World has been set up to allow recovery of
     * keys.
     *
     * @return true if recovery is enabled
     * @throws NFException
     */
    public boolean isRecoveryEnabled()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_Recovery);
    }

    public boolean isPPRecoveryEnabled()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_PINRecovery);
    }

    public boolean hasRTCKey()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_RTC);
    }

    public boolean hasNVRamKey()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_NVRAM);
    }

    public boolean hasSEEDebugKey()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_SEEDebug);
    }

    public boolean allowsSeeDebugAlways()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_SEEDebugForAll);
    }

    public boolean hasFTOKey()
            throws NFException
    {
        return isFlagSet(NFKM_WorldInfo.flags_ForeignTokenOpen);
    }

    /**
     * Private function to test a flag in the world info flags
     *
     * @param flag the flag to test
     * @return the state of the flag
     * @throws NFException
     */
    private final boolean isFlagSet(long flag)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "isFlagSet", new Long(flag));
        try
        {
            // If we don't have the info then refresh the info.
            if (data == null)
                update();

            // Every bit in the mask must be set. All callers pass single-bit masks, so each one
            // tests exactly one flag.
            boolean b = (data.flags & flag) == flag;
            getDebug().debugFuncEnd(debugCookie, this, new Boolean(b));
            return b;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * Gets the connection that this SecurityWorld will use to perform the transactions on when
     * performing commands.
     *
     * @return An NFConnection to which commands that
     * alter the state of the Security World are passed.
     */
    public NFConnection getConnection()
    {
        int debugCookie = getDebug().debugFunc(this, "getConnection");
        getDebug().debugFuncEnd(debugCookie, null, conn);
        return conn;
    }

    /**
     * Sets the connection that this SecurityWorld will use to perform commands
     * against.
     *
     * @param conn
     */
    public void setConnection(NFConnection conn)
    {
        int debugCookie = getDebug().debugFunc(this, "setConnection", conn);
        this.conn = conn;
        getDebug().debugFuncEnd(debugCookie, null);
    }

    /**
     * Gets the callback that is being used for the SecurityWorld.
     *
     * @return An CmdCallBack object to which all events are repotred.
     */
    public CmdCallBack getCallBack()
    {
        int debugCookie = getDebug().debugFunc(this, "getCallBack");
        getDebug().debugFuncEnd(debugCookie, null, gcb);
        return gcb;
    }

    /**
     * Sets the callback that is being used for the SecurityWorld.  A null
     * callback is ignored.
     *
     * @param callback the new callback class
     */
    public void setCallBack(CmdCallBack callback)
    {
        int debugCookie = getDebug().debugFunc(this, "setCallBack", callback);
        // A null callback is ignored. When a callback is set, it is also pushed into gi, so world
        // info queries report through the same callback as commands.
        if (callback != null)
        {
            gcb = callback;
            gi.gcb = callback;
        }
        getDebug().debugFuncEnd(debugCookie, null);
    }

    /**
     * The Debug object is static and shared by every SecurityWorld. It is created lazily on first
     * use, and any later setDebug replaces it for all instances.
     */
    public static Debug getDebug()
    {
        if (dbg == null)
            setDebug(new Debug());
        return dbg;
    }

    /**
     * A null argument leaves the current Debug unchanged. Each accepted Debug logs the library
     * version once.
     */
    private final static void setDebug(Debug d)
    {
        if (d == null)
            return;
        dbg = d;
        dbg.reportDebugMessage(Debug.MESS_NOTIFICATIONS, "kmjava version = " + kmversion.versionString());
    }

    /**
     * To get the information that is held in a NFKM marshalled structure about
     * the SecurityWorld that this instance represents.
     *
     * @return A NFKM marshalled structure
     */
    public NFKM_WorldInfo getData()
    {
        return data;
    }

    /**
     * To get the date that the SecurityWorld was created
     *
     * @return a Date object
     */
    public Date getCreationDate()
    {
        int debugCookie = getDebug().debugFunc(this, "getCreationDate");
        // A world with no recorded creation time gives null rather than a Date.
        Date d = data.createtime == null ? null : data.createtime.d;
        getDebug().debugFuncEnd(debugCookie, this, d);
        return d;
    }

    /**
     * To return Module array that is being used by this security World
     *
     * @return All the modules that are being used by this SecurityWorld
     *
     * @see Module
     */
    public Module[] getModules()
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getModules");
        try
        {
            // If we don't have the data already.
            if (data == null)
                update();

            // A fresh array is returned on each call. Reordering it does not affect the cached
            // list, but the Module objects in it are the shared cached ones.
            Module[] modarray = (Module[]) modules.toArray(emptyModuleArray);
            getDebug().debugFuncEnd(debugCookie, this, modarray);
            return modarray;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * To return the Module that has the specified module id
     *
     * @param mid the id of the module
     * @return the module or null if none was found
     *
     * @see #getModules
     * @see Module
     */
    public Module getModule(int mid)
        throws NFException
    {
        Module[] mods = getModules();
        for (int i = 0; i < mods.length; i++)
        {
            // The first module whose numeric ID matches is returned, in world info order. Null
            // means no module matched.
            if (mods[i].getID().value == mid)
                return mods[i];
        }

        return null;
    }

    /**
     * To return a Module with the specified ESN.  Note: the ESN is the
     * electronic serial number of the module.
     *
     * @param esn
     * @return the Module object or null if none was found
     */
    public Module getModule(String esn)
        throws NFException
    {
        Module[] mods = getModules();
        for (int i = 0; i < mods.length; i++)
        {
            if (mods[i].getESN().equals(esn))
                return mods[i];
        }
        return null;
    }

    /**
     * To get the all the keys in the whole Security World
     *
     * @see NFKM_KeyIdent
     */
    public Key[] listKeys(String appname)
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "listKeys", appname);
        try
        {
            NFKM_KeyIdent[] keyids = gi.listKeys(appname);
            Key[] keys = new Key[keyids.length];
            for (int i = 0; i < keyids.length; i++)
                keys[i] = new Key(keyids[i], this);

            getDebug().debugFuncEnd(debugCookie, null, keys);
            return keys;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * Get a summary of all the keys that match the given appname and ident
     * string in the whole Security World.
     *
     * @param appname The name of the keys to return
     * @param ident   The ident string of the keys to return
     * @return An array of Key objects
     *
     * @see #listKeys
     */
    public Key[] getKeysSummary(String appname, String ident)
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getKeysSummary", appname, ident);
        try
        {
            Key[] keys = _getKeys(appname, ident, true);
            getDebug().debugFuncEnd(debugCookie, null, keys);
            return keys;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }


    /**
     * Get the all the keys that match the given appname and ident string in the
     * whole Security World.
     *
     * @param appname The name of the keys to return
     * @param ident   The ident string of the keys to return
     * @return An array of Key objects
     *
     * @see #listKeys
     */
    public Key[] getKeys(String appname, String ident)
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getKeys", appname, ident);
        try
        {
            Key[] keys = _getKeys(appname, ident, false);
            getDebug().debugFuncEnd(debugCookie, null, keys);
            return keys;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * This function is the same as getKeys() but it only returns a single key.
     * If there is not Key with this appname and ident then it will return null.
     * If there is more than one Key with this appname and ident it will throw a
     * RuntimeException.
     *
     * @param appname The name of the keys to return
     * @param ident   The ident string of the keys to return
     * @return A Key object
     *
     * @see #getKeys
     */
    public Key getKey(String appname, String ident)
        throws NFException
    {
        // Check for valid paramaeters
        if (appname == null || ident == null)
            return null;

        Key[] keys = getKeys(appname, ident);
        if (keys.length == 0)
            return null;

        // Appname plus ident is expected to identify at most one key. Several matches are treated
        // as an assertion failure rather than a normal result.
        if (keys.length > 1)
            throw new RuntimeException("ASSERT: more than one key with appname "
                    + appname + "ident " + ident + " returned from getKeys");

        return keys[0];
    }

    private final Key[] _getKeys(String appname, String ident, boolean summary)
        throws NFException
    {
        NFKM_Key[] ks = gi.getKeys(appname, ident, summary);
        Key[] keys = new Key[ks.length];
        for (int i = 0; i < ks.length; i++)
            keys[i] = new Key(ks[i], this, !summary);
        return keys;
    }


    /**
     * To get all the cardsets for a filter.
     *
     * @see NFKM_CardSetIdent
     */
    public CardSet[] getCardSets(NFKM_CardSetIdent cardsetid)
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getCardSets", cardsetid);
        try
        {
            NFKM_CardSet[] cardsets = gi.getCardSets(cardsetid);
            CardSet[] cs = new CardSet[cardsets.length];
            for (int i = 0; i < cardsets.length; i++)
                cs[i] = new CardSet(cardsets[i], this);

            getDebug().debugFuncEnd(debugCookie, null, cs);
            return cs;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }


    public static final int NFKM_KNSO = 0;
    public static final int NFKM_KM = 1;
    public static final int NFKM_KRA = 2;
    public static final int NFKM_KP = 3;
    public static final int NFKM_KNV = 4;
    public static final int NFKM_KRTC = 5;
    public static final int NFKM_KFIPS = 6;
    public static final int NFKM_KMC = 7;
    public static final int NFKM_KRE = 8;
    public static final int NFKM_KDSEE = 9;
    public static final int NFKM_KFTO = 10;


    /**
     * To get a delegation certificate of the Security World.
     *
     * @param id the type of delegation certificate to return.
     * @return A M_Certificate
     */
    public M_Certificate getDelegationCertificate(int id)
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getDelegationCertificate", new Integer(id));
        try
        {
            M_Certificate cert = gi.getDelgCert(id);
            getDebug().debugFuncEnd(debugCookie, null, cert);
            return cert;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }


    /**
     * To get the FIPS certificate chain for a module
     *
     * @param m the module of the hsm
     * @return the certificate list, or null if no FIPS auth key is loaded
     * @see M_CertificateList
     */
    public M_CertificateList getFipsCertificate(Module m)
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getFipsCertificate");
        try
        {
            M_KeyID fipskeyid = getFipsAuth(m);
            M_CertificateList fipscl = null;
            M_Certificate cert;

            // The chain is built only when the module has a FIPS auth key. It has two entries: a
            // signing-key certificate for that key, identified by its hash, followed by a
            // delegation certificate.
            if (fipskeyid != null)
            {
                M_KeyHash hash = getKeyHash(fipskeyid);
                cert = new M_Certificate(hash, 1L, new M_CertType_CertBody_SigningKey(fipskeyid));
                fipscl = new M_CertificateList(new M_Certificate[2]);
                fipscl.certs[0] = cert;
                fipscl.certs[1] = getDelegationCertificate(150);
            }

            getDebug().debugFuncEnd(debugCookie, null, fipscl);
            return fipscl;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    M_KeyHash getKeyHash(M_KeyID keyid)
        throws NFException
    {
        // Get the hash of the authentication key by doing a GetKeyInfo
        M_Cmd_Args_GetKeyInfo cmda = new M_Cmd_Args_GetKeyInfo(keyid);
        // Because transact throws on an error status, the reply here always carries GetKeyInfo
        // data, and the cast cannot meet an error reply.
        M_Command command = new M_Command(13L, 0L, cmda);
        M_Reply reply = transact(command);
        M_Cmd_Reply_GetKeyInfo keyInfo = (M_Cmd_Reply_GetKeyInfo) reply.reply;

        return keyInfo.hash;
    }


    /**
     * To load the ADMIN keys from the admin cards in the given slots.
     *
     * @param slot  the Slot ( Module and Card ID ) to use
     * @param index The slots that the required Admin cards are in.
     * @return an object to be used to unload the admin keys
     * @see Slot
     * @see AdminKeys
     */
    public AdminKeys loadAdminKeys(Slot slot, int[] index)
            throws NFException
    {
        return loadAdminKeys(slot, index, null);
    }

    /**
     * To load the ADMIN keys from the admin cards in the given slots.
     *
     * @param slot  the Slot ( Module and Card ID ) to use
     * @param index The slots that the required Admin cards are in.
     * @param cb    A call back for the command to use.  If null the SecurityWorld
     *              callback is used.
     * @return an object to be used to unload the admin keys
     * @see Slot
     * @see AdminKeys
     */
    public AdminKeys loadAdminKeys(Slot slot, int[] index, CmdCallBack cb)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "loadAdminKeys", index);
        try
        {
            // A null callback falls back to the world's callback. The returned AdminKeys holds the
            // program so that unLoadAdminKeys can stop it later.
            if (cb == null)
                cb = gcb;
            LoadAdminKeys prog = new LoadAdminKeys(cb, slot);
            M_KeyID[] keys = prog.go(index, getConnection().getClient());
            AdminKeys ak = new AdminKeys(prog, index, keys);
            getDebug().debugFuncEnd(debugCookie, null, ak);
            return ak;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * To finish using the admin keys.
     *
     * @param akeys run time object received from loading the admin keys
     */
    public void unLoadAdminKeys(AdminKeys akeys)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "unLoadAdminKeys", akeys);
        try
        {
            // Unloading works through the program held by akeys. A null akeys fails here before
            // any command is sent.
            akeys.prog.stop("");
            getDebug().debugFuncEnd(debugCookie, null);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * To create a Security World on the given module.
     *
     * @param module       the module
     * @param initparam    the initialiseparams
     * @param cb           the call back for the command; if null the
     *                     SecurityWorld callback is used
     * @see MInitialiseParams
     * @see SWInitialiseParams
     */
    public void initialise(Module module, SWInitialiseParams initparam, CmdCallBack cb)
            throws NFException
    {
        initialise(module, initparam, null, cb);
    }

    /**
     * To create a Security World on the given module.
     *
     * @param module    the module
     * @param initparam the initialiseparams
     * @throws NFException
     * @see MInitialiseParams
     * @see SWInitialiseParams
     */
    public void initialise(Module module, SWInitialiseParams initparam)
            throws NFException
    {
        initialise(module, initparam, null, null);
    }

    /**
     * To create a Security World on the given module.
     *
     * @param module     the module
     * @param initparam  the initialiseparams
     * @param minitparam the module initialise params
     * @throws NFException
     * @see MInitialiseParams
     * @see SWInitialiseParams
     */
    public void initialise(Module module,
                           SWInitialiseParams initparam,
                           MInitialiseParams minitparam)
            throws NFException
    {
        initialise(module, initparam, minitparam, null);
    }

    /**
     * To create a Security World on the given module.
     *
     * @param module     the module
     * @param initparam  the initialiseparams
     * @param minitparam the module initialise params
     * @param cb         the call back for the command; if null the
     *                   SecurityWorld callback is used
     * @throws NFException
     * @see MInitialiseParams
     * @see SWInitialiseParams
     */
    public void initialise(Module module,
                           SWInitialiseParams initparam,
                           MInitialiseParams minitparam,
                           CmdCallBack cb)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "initialise", module, initparam, minitparam, cb);
        try
        {
            // Initialisation always runs against slot 0 of the given module. The world info is
            // refreshed afterwards so that flag queries and the module list reflect the new world.
            Slot slot = new Slot(new M_SlotID(0L), null, module);
            InitSW prog = new InitSW(cb != null ? cb : gcb, slot);
            prog.go(initparam, minitparam);
            update();

            getDebug().debugFuncEnd(debugCookie, this);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }


    /**
     * To create a Security World with a (k,n) quorum of administrator smart
     * cards.
     *
     * @param module             the module to initialise
     * @param k                  the smallest number of cards that can prove that the
     *                           cardset is present
     * @param n                  the total number of cards that make up this cardset
     * @param recoveryEnabled    whether recovery is enabled
     * @param ppRecoveryEnabled  whether per-passphrase recovery is enabled
     * @param cb                 the call back for the command a null will make the
     *                           command use the default call back
     *
     * @see #initialise(Module,SWInitialiseParams)
     */
    public void initialise(Module module,
                           int k,
                           int n,
                           boolean recoveryEnabled,
                           boolean ppRecoveryEnabled,
                           CmdCallBack cb)
            throws NFException
    {
        initialise(module, k, n, recoveryEnabled, ppRecoveryEnabled, "", cb);
    }

    /**
     * To create a Security World with a (k,n) quorum of administrator smart
     * cards.
     *
     * @param module            the module to initialise
     * @param k                 the smallest number of cards that can prove that the
     *                          cardset is present
     * @param n                 the total number of cards that make up this cardset
     * @param recoveryEnabled   whether recovery is enabled
     * @param ppRecoveryEnabled whether per-passphrase recovery is enabled
     *
     * @see #initialise(Module,SWInitialiseParams)
     */
    public void initialise(Module module, int k, int n,
                           boolean recoveryEnabled, boolean ppRecoveryEnabled)
            throws NFException
    {
        initialise(module, k, n, recoveryEnabled, ppRecoveryEnabled, "", null);
    }

    /**
     * To create a Security World with a (k,n) quorum of administrator smart
     * cards.
     *
     * @param module            the module to initialise
     * @param k                 the smallest number of cards that can prove that the
     *                          cardset is present
     * @param n                 the total number of cards that make up this cardset
     * @param recoveryEnabled   whether recovery is enabled
     * @param ppRecoveryEnabled whether per-passphrase recovery is enabled
     * @param name              the name of the acs to be initlised
     * @param cb                the call back for the command a null will make the
     *                          command use the default call back
     *
     * @see #initialise(Module,SWInitialiseParams)
     */
    private final void initialise(Module module, int k, int n,
                           boolean recoveryEnabled, boolean ppRecoveryEnabled,
                           String name, CmdCallBack cb)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "initialise", module,
                new Integer(k), new Integer(n), new Boolean(recoveryEnabled),
                new Boolean(ppRecoveryEnabled), name, cb);
        try
        {
            Slot slot = new Slot(new M_SlotID(0L), null, module);
            InitSW prog = new InitSW(cb != null ? cb : gcb, slot);
            SWInitialiseParams sp = new SWInitialiseParams();
            sp.setSharingParameters(k, n);
            sp.allowKeyRecovery(recoveryEnabled);
            sp.allowPPRecovery(ppRecoveryEnabled);
            prog.go(sp, null);
            update();

            getDebug().debugFuncEnd(debugCookie, this);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }


    /**
     * To install a new Administrator Card Set, to replace the existing one.
     * The new card set uses the current k and n values.
     *
     * @param slot new card to be used to generate ADMIN keys
     * @param cb   The call back for the command.
     *
     * @see Slot
     */
    public void replaceAdminCardSet(Slot slot, CmdCallBack cb)
            throws NFException
    {
        // The replacement card set reuses the current world's k and n. Those values are loaded
        // first if no world info has been fetched.
        if (data == null)
            update();
        replaceAdminCardSet(
                slot, (int) data.acs_k.value, (int) data.acs_n.value, cb);
    }

    /**
     * To install a new Administrator Card Set, to replace the existing one.
     * The new card set uses the current k and n values.
     *
     * @param slot      new card to be used to generate ADMIN keys
     * @see Slot
     */
    public void replaceAdminCardSet(Slot slot)
            throws NFException
    {
        if (data == null)
            update();
        replaceAdminCardSet(
                slot, (int) data.acs_k.value, (int) data.acs_n.value, null);
    }

    /**
     * To install a new Administrator Card Set, to replace the existing one.
     *
     * @param slot The slot to replace a card from
     * @param k    The smallest number of cards that can prove that the
     *             cardset is present
     * @param n    The total number of cards that make up this cardset
     * @param cb   The call back for the command; if null the SecurityWorld
     *             callback is used
     *
     * @see Slot
     */
    private final void replaceAdminCardSet(Slot slot,
                                     int k,
                                     int n,
                                     CmdCallBack cb)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "replaceAdminCardSet", slot, new Integer(k), new Integer(n));
        try
        {
            ReplaceACS prog = new ReplaceACS(cb != null ? cb : gcb, slot);
            prog.go(k, n);
            getDebug().debugFuncEnd(debugCookie, null);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }


    /**
     * To delete the entire nFast Security World from the HSMs.
     */

    public String erase()
            throws NFException
    {
        EraseSW e = new EraseSW(gcb);
        String hkm = e.go();

        // The world info is refreshed after erasing so that the cached flags and modules match the
        // erased state. The string from EraseSW is passed back unchanged.
        update();
        return hkm;

    }


    /**
     * @param slot      new card to next create a cardset on
     * @param k         the smallest number of cards that can prove that the
     *                  cardset is present
     * @param n         the total number of cards that make up this cardset
     * @param persistent true to make the cardset persistent
     * @param timeout   the timeout of the cardset
     * @param recovery  recover state of the per-passphrase secrets.
     * @param remote    true to allow the cardset to be used remotely
     * @param name      the name of the cardset
     * @param cb        call back for the command a null will make the
     *                  command use the default call back
     *
     * @return A CardSet object
     *
     * @see Slot
     */
    public CardSet createCardSet(Slot slot,
                                 int k,
                                 int n,
                                 boolean persistent,
                                 int timeout,
                                 boolean recovery,
                                 boolean remote,
                                 String name,
                                 CmdCallBack cb)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "createCardSet", slot, new Integer(k), new Integer(n), new Boolean(persistent), new Integer(timeout), new Boolean(recovery), new Boolean(remote), name);
        try
        {
            Module module = slot.getModule();

            CreateOCS prog = new CreateOCS(cb != null ? cb : gcb, slot);
            // The FIPS auth key and logical token for the slot's module are passed along. Either
            // one may be null when none is loaded for that module.
            NFKM_CardSetIdent cardsetid = prog.go(k, n, persistent, timeout,
                    recovery, remote, name,
                    getConnection().getClient(),
                    getFipsAuth(module),
                    getFipsLT(module));

            CardSet cs = new CardSet(cardsetid, this);

            getDebug().debugFuncEnd(debugCookie, null, cs);
            return cs;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * To create a cardset on the card in this slot.
     *
     * @param slot     new card to next create a cardset on
     * @param k        the smallest number of cards that can prove that the
     *                 cardset is present
     * @param n        the total number of cards that make up this cardset
     * @param persistent true to make the cardset persistent
     * @param timeout  the timeout of the cardset
     * @param recovery recover state of the per-passphrase secrets
     * @param remote   true to allow the cardset to be used remotely
     * @param name     the name of the cardset
     *
     * @return A CardSet object
     *
     * @see Slot
     */
    public CardSet createCardSet(Slot slot, int k, int n, boolean persistent,
                                 int timeout, boolean recovery, boolean remote,
                                 String name)
            throws NFException
    {
        return createCardSet(slot, k, n, persistent, timeout, recovery, remote, name, null);
    }

    /**
     * To create a cardset on the card in this slot.
     *
     * @param slot     new card to next create a cardset on
     * @param k        the smallest number of cards that can prove that the
     *                 cardset is present
     * @param n        the total number of cards that make up this cardset
     * @param persistent true to make the cardset persistent
     * @param timeout  the timeout of the cardset
     * @param name     the name of the cardset
     * @param cb       call back for the command a null will make the
     *                 command use the default call back
     *
     * @return A CardSet object
     *
     * @see Slot
     */
    public CardSet createCardSet(Slot slot,  int k, int n, boolean persistent,
                           int timeout, String name, CmdCallBack cb)
            throws NFException
    {
        // The per-passphrase recovery setting follows the world's flag, and the remote argument is
        // always false in this form.
        return createCardSet(slot, k, n, persistent, timeout, isPPRecoveryEnabled(),
                false, name, cb);
    }

    /**
     * To create a cardset on the card in this slot.
     *
     * @param slot     new card to next create a cardset on
     * @param k        the smallest number of cards that can prove that the
     *                 cardset is present
     * @param n        the total number of cards that make up this cardset
     * @param persistent true to make the cardset persistent
     * @param timeout  the timeout of the cardset
     * @param name     the name of the cardset
     *
     * @return A CardSet object
     *
     * @see Slot
     */
    public CardSet createCardSet(Slot slot,  int k, int n, boolean persistent,
                           int timeout, String name)
            throws NFException
    {
        return createCardSet(slot, k, n, persistent, timeout, isPPRecoveryEnabled(),
                false, name, null);
    }

    /**
     * To change the Pass Phrase on a Card.
     *
     * @param slot the card to change the pass phrase on
     * @throws NFException
     * @see Slot
     */
    public void changePP(Slot slot, CmdCallBack cb)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "changePP", slot);
        try
        {
            ChangePP prog = new ChangePP(cb != null ? cb : gcb);
            prog.go(null,
                    slot.getModule().getESN(),
                    slot.getID(),
                    slot.getIC());
            getDebug().debugFuncEnd(debugCookie, null);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * To change the Pass Phrase on a Card.
     *
     * @param slot the card to change the pass phrase on
     * @throws NFException
     * @see Slot
     */
    public void changePP(Slot slot)
            throws NFException
    {
        changePP(slot, null);
    }

    /**
     * To check that a passphrase is correct
     *
     * @param slot the card to check the passphrase
     * @throws NFException
     * @see Slot
     */
    public void checkPP(Slot slot, CmdCallBack cb)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "checkPP", slot);
        try
        {
            CheckPP prog = new CheckPP(cb != null ? cb : gcb);
            prog.go(null,
                    slot.getModule().getESN(),
                    slot.getID(),
                    slot.getIC());

            getDebug().debugFuncEnd(debugCookie, null);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * To check that a passphrase is correct
     *
     * @param slot the card to check the passphrase
     * @throws NFException
     */
    public void checkPP(Slot slot)
            throws NFException
    {

        checkPP(slot, null);
    }

    /**
     * To recover all pass phrases used on a particular cardset.
     *
     * @param slot   to recover pass phrases on
     * @throws NFException
     * @see Slot
     */
    public void recoverPPs(Slot slot, CmdCallBack cb)
            throws NFException
    {
        recoverPP(slot, cb, true);
    }

    /**
     * To recover all pass phrases used on a particular cardset.
     *
     * @param slot   to recover pass phrases on
     * @throws NFException
     * @see Slot
     */
    public void recoverPPs(Slot slot)
            throws NFException
    {
        recoverPP(slot, null, true);
    }

    /**
     * To recover the pass phrase used on a particular card.
     *
     * @param slot   to recover pass phrase on
     * @throws NFException
     * @see Slot
     */
    public void recoverPP(Slot slot, CmdCallBack cb)
            throws NFException
    {
        recoverPP(slot, cb, false);
    }

    /**
     * To recover the pass phrase used on a particular card.
     *
     * @param slot   to recover pass phrase on
     * @throws NFException
     * @see Slot
     */
    public void recoverPP(Slot slot)
            throws NFException
    {
        recoverPP(slot, null, false);
    }

    private final void recoverPP(Slot slot, CmdCallBack cb, boolean all)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "recoverPP", slot);
        try
        {
            RecoverPP prog = new RecoverPP(cb != null ? cb : gcb, slot);
            prog.go(all);

            getDebug().debugFuncEnd(debugCookie, null);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * Erases a smartcard for reuse.
     *
     * @throws NFException
     * @param slot   the card to erase
     *
     * @see Slot
     */
    public void eraseCard(Slot slot)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "eraseCard", slot);
        try
        {
            Module m = slot.getModule();
            // The world callback is always used, because this method takes no callback of its own.
            EraseC prog = new EraseC(gcb);
            prog.go(null,
                    slot.getModule().getESN(),
                    slot.getID(),
                    slot.getIC(),
                    getConnection().getClient(),
                    getFipsAuth(m),
                    getFipsLT(m));

            getDebug().debugFuncEnd(debugCookie, null);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * To get the KeyGenerator that is used to run key generation commands
     *
     * @return KeyGenearator
     */
    public KeyGenerator getKeyGenerator()
    {
        int debugCookie = getDebug().debugFunc(this, "getKeyGenerator");
        KeyGenerator k = new KeyGenerator(this);
        getDebug().debugFuncEnd(debugCookie, null, k);
        return k;
    }

    /**
     * To get the AppKeyGenerator for the application with the app_name
     *
     * @param app_name the name of the application to return
     * @return null if an application with this name does not exist
     */
    public AppKeyGenerator getAppKeyGenerator(String app_name)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getAppKeyGenerator");

        AppKeyGenerator[] keygens = getAppKeyGenerators();
        AppKeyGenerator ak = getFromAppName(keygens, app_name);

        getDebug().debugFuncEnd(debugCookie, null, ak);
        return ak;
    }

    /**
     * To get the AppKeyImporter for the application with the app_name
     *
     * @param app_name the name of the application to return
     * @return null if an application with this name does not exist
     */
    public AppKeyGenerator getAppKeyImporter(String app_name)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getAppKeyImporter");

        AppKeyGenerator[] keyImps = getAppKeyImporters();
        AppKeyGenerator ak = getFromAppName(keyImps, app_name);

        getDebug().debugFuncEnd(debugCookie, null, ak);
        return ak;
    }

    /**
     * To get the AppKeyGenerator for the application with the app_name
     *
     * @param app_name the name of the application to return
     * @return null if an application with this name does not exist
     */
    AppKeyGenerator getFromAppName(AppKeyGenerator[] keygens, String app_name)
    {
        int i;
        for (i = 0; i < keygens.length; i++)
        {
            // This is a linear search by exact application name. The first match wins, and null is
            // returned when nothing matches.
            if (keygens[i].getAppName().equals(app_name))
                break;
        }

        return (i == keygens.length) ? null : keygens[i];
    }


    /**
     * To get all the KeyGenerator's that are used to run key generation
     * commands
     *
     * @return KeyGeneartor[]
     */
    public AppKeyGenerator[] getAppKeyGenerators()
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getAppKeyGenerators");
        // A new GenKeyApps query runs on every call, with false for generators and true for
        // importers. Results are not cached.
        AppKeyGenerator[] keygens = new GenKeyApps(this, gcb).go(false);
        getDebug().debugFuncEnd(debugCookie, null, keygens);
        return keygens;
    }


    /**
     * To get all the KeyGenerator's that are used to run key import commands
     *
     * @return KeyImporter[]
     */
    public AppKeyGenerator[] getAppKeyImporters()
        throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getAppKeyImporters");
        AppKeyGenerator[] keyImps = new GenKeyApps(this, gcb).go(true);
        getDebug().debugFuncEnd(debugCookie, null, keyImps);
        return keyImps;
    }


    /**
     * To load the fips auth key onto the host.
     *
     * @param slot belonging to the module that the fipsauth is to be ontainted for
     *
     * @see Module
     * @see #getFipsAuth
     * @see #unLoadFipsAuth()
     */
    public void loadFipsAuth(Slot slot)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "loadFipsAuth", slot);
        try
        {
            Module m = slot.getModule();
            // Loading happens only in strict FIPS 140 mode and only when this module has no usable
            // auth key, so calling this again does not load a second one.
            if (isStrictFips140() && (getFipsAuth(m) == null))
            {
                LoadFipsAuth prog = new LoadFipsAuth(gcb);
                prog.go(null,
                        m.getESN(),
                        slot.getID(),
                        slot.getIC(),
                        conn.getClient());

                // A zero key ID means no auth key was loaded, so nothing is cached. The auth key
                // and its logical token are always stored together, which keeps both maps keyed by
                // the same modules.
                if (prog.fipskeyid.value != 0)
                {
                    fipskeyids.put(m, prog.fipskeyid);
                    fipsltids.put(m, prog.fipsltid);
                }
            }
            getDebug().debugFuncEnd(debugCookie, this);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * Unload the fips auth key from the host HSM
     *
     * @see #loadFipsAuth
     */
    public void unLoadFipsAuth(Module m)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "unLoad", m);
        try
        {
            // The cached auth key and logical token for this module are removed and then destroyed
            // on the module. A module with no entries falls through without error.
            M_KeyID keyid = (M_KeyID) fipskeyids.remove(m);
            destroyKey(keyid);

            keyid = (M_KeyID) fipsltids.remove(m);
            destroyKey(keyid);
            getDebug().debugFuncEnd(debugCookie, this);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * Unload all fips auth that are loaded in the HSMs
     *
     * @see #loadFipsAuth
     */
    public void unLoadFipsAuth()
            throws NFException
    {
        Enumeration e = fipskeyids.keys();
        while (e.hasMoreElements())
            unLoadFipsAuth((Module) e.nextElement());
    }

    /**
     * Makes the cached FIPS auth key for a module current. If none is cached, it is looked up
     * among the existing objects in the world info by the world's FIPS hash and this module's ID.
     * Only the auth key is recovered this way; the logical token map is not filled here. A cached
     * key is then probed with GetKeyInfo, and any non-zero status drops both cached entries for
     * the module.
     */
    void checkFipsAuth(Module m)
            throws NFException
    {
        M_KeyID keyid = (M_KeyID) fipskeyids.get(m);
        if (keyid == null)
        {
            keyid = checkExistingObjects(data.hkfips, m.getID());

            if (keyid != null)
                fipskeyids.put(m, keyid);
        }

        if (keyid != null)
        {
            // This uses getKeyInfo, which returns error replies instead of throwing, so a key that
            // has gone from the module is seen through the status.
            M_Reply r = getKeyInfo(keyid);
            if (r.status != 0)
            {
                // The key has gone, so there is nothing left to destroy: only the cache is cleared.
                fipskeyids.remove(m);
                fipsltids.remove(m);
            }
        }
    }

    /**
     * To get the loaded fips auth key
     *
     * @param m the module that the fipsauth is to be obtained for
     * @return The current FIPS auth key on a module
     */
    public M_KeyID getFipsAuth(Module m)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getFipsAuth");
        // The cached key is checked first, so a key that has gone from the module is dropped
        // rather than returned.
        checkFipsAuth(m);

        M_KeyID keyid = (M_KeyID) fipskeyids.get(m);
        getDebug().debugFuncEnd(debugCookie, null, keyid);
        return keyid;
    }

    /**
     * To get the loaded fips logical token
     *
     * @param m the module that the fips logical token is to be obtained for
     * @return The current FIPS logical token on a module
     *
     * @see Module
     * @see #loadFipsAuth
     * @see #unLoadFipsAuth()
     */
    public M_KeyID getFipsLT(Module m)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "getFipsLT");
        // The same check as getFipsAuth runs first, which can clear the logical token when the
        // auth key has gone.
        checkFipsAuth(m);

        M_KeyID keyid = (M_KeyID) fipsltids.get(m);
        getDebug().debugFuncEnd(debugCookie, null, keyid);
        return keyid;
    }

    /**
     * To save an existing key object.
     *
     * @param hash link to the key
     * @param id   key id to save
     */
    public void saveExistingObject(Module m, M_Hash hash, M_KeyID id)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "saveExistingObject", m);
        // This throws before any query unless the instance was built with saveExistingObjects set
        // to true.
        if (!canSaveExistingObjects())
            throw new nfkmPreloadedException("Cannot save existing key object.");

        try
        {
            gi.saveExistingObject(null, m.getESN(), hash, id);
            getDebug().debugFuncEnd(debugCookie, null);
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }

    }


    /**
     * To perform a transaction against the HSM through the current connection
     *
     * @param command the command to send to the HSM
     * @return a M_Reply object
     */
    M_Reply transact(M_Command command)
            throws NFException
    {
        return transact(command, false);
    }


    /**
     * To perform a transaction against the HSM through the current connection
     *
     * @param command         the command to send to the HSM
     * @param unmarshallerror if true, return the reply even when its status is an error
     * @return a M_Reply object
     */
    M_Reply transact(M_Command command, boolean unmarshallerror)
            throws NFException
    {
        int debugCookie = getDebug().debugFunc(this, "transact", command);
        try
        {
            M_Reply r = conn.transact(command);

            if (r.status != 0 && !unmarshallerror)
                throw new nfkmTransactException("Error in transact: "
                        + NFUtils.errorString(r.status, r.errorinfo));

            getDebug().debugFuncEnd(debugCookie, null, r);
            return r;
        }
        catch (NFException nfe)
        {
            getDebug().debugFuncException(debugCookie, nfe);
            throw nfe;
        }
    }

    /**
     * To destroy an NFAST object within the HSM
     *
     * @param keyid the nFast object to destroy
     */
    void destroyKey(M_KeyID keyid)
            throws NFException
    {
        // A null key ID is a no-op, so unloading a module with nothing cached does not send a
        // command.
        if (keyid != null)
        {
            // Set the destroy command with the key id
            M_Command command = new M_Command();
            M_Cmd_Args_Destroy cmda = new M_Cmd_Args_Destroy();

            // The command number 14 is paired with Destroy arguments, just as 13 is paired with
            // GetKeyInfo arguments in getKeyInfo and getKeyHash.
            command.cmd = 14L;
            command.args = cmda;
            cmda.key = keyid;

            transact(command);
        }
    }

    /**
     * To get infortion on the nFast object in the HSM specfied
     *
     * @param keyid The key to get information on
     */
    M_Reply getKeyInfo(M_KeyID keyid)
            throws NFException
    {
        M_Command c = new M_Command();
        M_Cmd_Args_GetKeyInfo a;

        c.cmd = 13L;
        c.args = a = new M_Cmd_Args_GetKeyInfo();
        a.key = keyid;

        // The status is not checked here. Callers must inspect r.status themselves, as
        // checkFipsAuth does.
        return transact(c, true);
    }

    NFKM_CardSetIdent getCardsetid(CardSet c)
            throws NFException
    {
        if (c == null)
            return null;

        return c.getID();
    }

    M_KeyID getLogtokenid(CardSet c, Module module)
            throws NFException
    {
        // A null cardset means "no cardset" and gives null. A cardset with no logical token on
        // this module is an error rather than a null result.
        if (c == null)
            return null;

        M_KeyID keyid = c.getLogicalTokenID(module);

        if (keyid == null)
            throw new nfkmNotLoadedException("The cardset supplied to Key.load is not loaded.");

        return keyid;
    }

    NFKM_PartialCardsets getPartialCardsets()
    {
        int debugCookie = getDebug().debugFunc(this, "getPartialCardsets");
        NFKM_PartialCardsets p = null;
        // This returns null rather than an empty structure when no partial cardsets are
        // registered. The result is passed as-is to the world info query in update().
        if (!partialCardsets.isEmpty())
        {
            p = new NFKM_PartialCardsets();
            p.pcs = (NFKM_PartialCardset[]) partialCardsets.values().toArray(new NFKM_PartialCardset[0]);
        }
        getDebug().debugFuncEnd(debugCookie, this, p);
        return p;
    }

    M_Word addOCSID(M_Hash h)
    {
        int debugCookie = getDebug().debugFunc(this, "addOCSID", h);
        // Each cardset hash may be registered only once. A second add for the same hash throws,
        // and nothing is changed.
        if (partialCardsets.containsKey(h))
            throw new RuntimeException("Cardset hash already in the partial cardset hashtable.");

        // The tag counter is static, so tags are unique across every SecurityWorld in the JVM. The
        // first call gives tag 1, the next gives 2, and so on.
        partialTag++;
        NFKM_PartialCardset pc = new NFKM_PartialCardset();
        pc.tag = new M_Word();
        pc.h = h;
        pc.tag.value = partialTag;

        partialCardsets.put(h, pc);
        getDebug().debugFuncEnd(debugCookie, this, pc.tag);
        return pc.tag;
    }

    void removeOCSID(M_Hash h)
    {
        int debugCookie = getDebug().debugFunc(this, "removeOCSID", h);
        // Removing a hash that was never added, or was already removed, throws.
        if (partialCardsets.remove(h) == null)
            throw new RuntimeException("Cardset hash not present in the  partial cardset hashtable.");
        getDebug().debugFuncEnd(debugCookie, this);
    }

    M_KeyID checkExistingObjects(M_Hash hash, M_ModuleID moduleid)
    {
        int debugCookie = getDebug().debugFunc(this, "checkExistingObjects", hash, moduleid);
        M_KeyID keyid = null;
        // This returns the first existing object that matches both the module ID and the hash.
        // Null means none matched.
        for (int i = 0; i < data.existingobjects.length; i++)
        {
            if (data.existingobjects[i].module.equals(moduleid)
                    && (data.existingobjects[i].hash.equals(hash)))
            {
                keyid = data.existingobjects[i].id;
                getDebug().debugFuncEnd(debugCookie, this, keyid);
                return keyid;
            }
        }
        getDebug().debugFuncEnd(debugCookie, this, keyid);
        return keyid;
    }

    boolean canSaveExistingObjects()
    {
        int debugCookie = getDebug().debugFunc(this, "canSaveExistingObjects");
        getDebug().debugFuncEnd(debugCookie, this, new Boolean(saveExistingObjects));
        return saveExistingObjects;
    }

    /**
     * To create an instance of the SecurityWorld with a NFConnection, CmdCallBack and a Debug
     * object.
     * <br><br>
     * If a null conn is passed, this constructor will set up a connection
     * itself.  To save existing objects the conn must be null.
     *
     * @param conn     the NFConnection to be used by SecurityWorld objects.
     * @param saveExistingObjects true to allow existing objects to be saved
     * @param cb       the callback class for performing enquires
     * @param d        the debug params for the lower level classes
     * @see DefaultCallBack
     * @see Debug
     * @see NFConnection
     */
    public SecurityWorld(NFConnection conn, CmdCallBack cb, Debug d, boolean saveExistingObjects)
        throws NFException
    {
        // Constructor rules: saveExistingObjects requires conn to be null, because the connection
        // may then be built from the client ID that GetInfo hands back. A null callback is
        // replaced by a DefaultCallBack before GetInfo is built, so GetInfo always gets a non-null
        // callback.
        int debugCookie = getDebug().debugFunc(this, "SecurityWorld", conn, cb, d);
        M_ClientID cid = null;

        // The check runs before anything else is built, so a rejected call creates no GetInfo and
        // no connection.
        if (saveExistingObjects && conn != null)
            throw new nfkmPreloadedException("To save existing objects NFConnection must be null");

        gcb = (cb == null) ? new DefaultCallBack() : cb;

        gi = new GetInfo(gcb);

        this.saveExistingObjects = saveExistingObjects;

        // This must run after gi exists and before the connection is chosen. A non-null client ID
        // causes the new connection to attach to that existing client instead of opening a fresh
        // one.
        cid = gi.saveExistingObjects(saveExistingObjects);

        if (conn != null)
        {
            // The user has specified a connection to use.
            this.conn = conn;
        }
        else
        {
            // We must set up the connection.
            if (cid != null)
            {
                // Reuse the existing client
                this.conn = new NFConnection(2);
                this.conn.existingClient(cid);
            }
            else
            {
                // Normal command
                this.conn = new NFConnection();
            }
        }

        // Install the debug class.  If null passed use the connection's one
        setDebug(d);
        // If debug was null
        if (dbg == null)
            dbg = NFConnection.getDebug();

        getDebug().debugFuncEnd(debugCookie, this);
    }

    /**
     * To create an instance of the SecurityWorld using the specified values.
     * Also saveExistingObjects is set to false.
     *
     * @param conn the NFConnection to use for command submissions
     * @param cb   the instance of callback class for performing enquires
     * @param d    the debug params for the lower level classes
     *
     * @see DefaultCallBack
     * @see Debug
     * @see NFConnection
     */
    public SecurityWorld(NFConnection conn, CmdCallBack cb, Debug d)
    {
        // This form never calls GetInfo.saveExistingObjects, and saveExistingObjects keeps its
        // default of false, so saveExistingObject always throws on instances built this way.
        this.conn = conn;
        // The debug object is installed before the first debugFunc call here. setDebug ignores
        // null, so an earlier global Debug stays in place.
        setDebug(d);

        // If debug was null
        if (dbg == null)
            dbg = NFConnection.getDebug();

        int debugCookie = getDebug().debugFunc(this, "SecurityWorld", conn, cb, d);
        // Use the default callback if none given
        gcb = (cb == null) ? new DefaultCallBack() : cb;

        gi = new GetInfo(gcb);

        getDebug().debugFuncEnd(debugCookie, this);
    }

    /**
     * To create an instance of the SecurityWorld using the specified values and a default Debug
     * object for all lower classes.
     *
     * @param conn the NFConnection to use for command submissions
     * @param cb   the instance of callback class for performing enquires
     *
     * @see DefaultCallBack
     * @see NFConnection
     */
    public SecurityWorld(NFConnection conn, CmdCallBack cb)
    {
        this(conn, cb, null);
    }


    /**
     * To create an instance of the SecurityWorld with a new NFConnection.
     *
     * @param cb the CmdCallback to use
     * @throws NFException
     */
    public SecurityWorld(CmdCallBack cb)
        throws NFException
    {
        this(null, cb, null, false);
    }

    /**
     * To create an instance of the SecurityWorld with a new NFConnection and
     * the default callback.
     *
     * @throws NFException
     */
    public SecurityWorld()
        throws NFException
    {
        this((CmdCallBack)null);
    }
}
