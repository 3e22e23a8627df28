package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
   A CardSet of a Security World.  To use it on an nFast module it
   has to be loaded onto that module, see load().  Loading may prompt
   for cards and passphrases through the CmdCallBack interface.
*/
public
class CardSet {

    private NFKM_CardSet data = null;

    private NFKM_CardSetIdent id = null;
    private SecurityWorld sw = null;

// A table of Module to logical token KeyID's

    private Hashtable logtokenids = new Hashtable();

    /**
     * Copies the bytes so later changes to the caller's array cannot alter this card set's
     * identity. getID relies on this to hand out its own copy.
     */
    private final NFKM_CardSetIdent copyHash(M_Hash in) {
	NFKM_CardSetIdent ret = new NFKM_CardSetIdent();
	int len = in.value.length;
	ret.value = new byte[len];
	System.arraycopy(in.value, 0, ret.value, 0, len);
	return ret;
    }

/**
   Prints out the contents of the internals of this class.
*/
    public void printout(PrintoutContext ctx) {
	ctx.pushIndent(".data");
	if (data == null) ctx.println("= null");
	else
	    data.printout(ctx);
	ctx.popIndent();

	ctx.pushIndent(".id");
	if (id == null) ctx.println("= null");
	else
	    id.printout(ctx);
	ctx.popIndent();


	ctx.pushIndent(".sw");
	if (sw == null) ctx.println("= null");
	else
	    ctx.println("= "+Integer.toHexString(sw.hashCode()));
	ctx.popIndent();

	M_Word logTokenID;
	Enumeration e = logtokenids.keys();
	while (e.hasMoreElements()) {
	    Module m = (Module)e.nextElement();
	    logTokenID = (M_KeyID)logtokenids.get(m);
	    ctx.pushIndent(".logtokenid ( module="+m.getESN()+" )");
	    if (logTokenID == null) ctx.println("= null");
	    else
		logTokenID.printout(ctx);
	    ctx.popIndent();
	}
    }

    public String toString() {
	String idstr = "null";
	// Shows the identifying hash in hex, or "null" when there is no id.
	if (id != null && id.value != null)
	    idstr = Command.bin2Hex(id.value);
	return "CardSet@"+idstr;
    }


    /**
       <b>Input.</b>
       Supplied object to compare this CardSet with.
       <p>
       <b>Result.</b>
       Boolean indicating if this CardSet equals the other.
       */
    public boolean equals(Object obj) {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "equals", obj);

	if (!(obj instanceof CardSet))
	    return false;
	CardSet other = (CardSet)obj;
	// Two CardSet objects are equal when their identifying hashes match, whatever their other
	// data.
	boolean ret = id.equals(other.id);
	SecurityWorld.getDebug().debugFuncEnd (cookie, null, new Boolean(ret));
	return ret;
    }

    /**
       Returns a hash code for this CardSet
       so that CardSets can be used effectively
       as Hashtable keys.
       <p>
       <b>Result.</b>
       Int used for hash table lookups.
       */
    public int hashCode() {
	// Consistent with equals because both use only id; an absent id hashes to 0.
	return id == null ? 0 : id.hashCode();
    }

/**
   Retrieves the globally unique identifier for this CardSet.
   @return
   Receives the NFKM_CardSetIdent for this CardSet.
*/
    public NFKM_CardSetIdent getID () 
    {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "getID");
	NFKM_CardSetIdent ret = copyHash(id);
	SecurityWorld.getDebug().debugFuncEnd (cookie, null, ret);
	return ret;
    }

/**
   Get the KeyID for this CardSet loaded as the OCS in a slot of an nFast
   module. This will be null if the CardSet is not loaded.
   @param mod specifies the nFast module. @return The KeyID loaded into the nFast module
   as the logical token hash.
*/
    public M_KeyID getLogicalTokenID (Module mod) {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "getLogicalTokenID");

	// IDs found among existing objects are cached; a miss is not, so each call for an unloaded
	// module queries again.
	M_KeyID logTokenID = (M_KeyID) logtokenids.get (mod);
	if (logTokenID == null) {
	    
	    logTokenID = sw.checkExistingObjects (data.hkltu, mod.getID());

	    if (logTokenID != null) {
		logtokenids.put (mod, logTokenID);
	    }

	}
	SecurityWorld.getDebug().debugFuncEnd (cookie, logTokenID);
	return logTokenID;
    }

/**
   Refreshes the data held in this CardSet
   object from the nFast server.  This is useful if it may have changed
   recently, since the constructor (which obtains the data) was called.
   <p> Note that this method does not keep track of whether the CardSet
   is currently loaded onto any nFast modules.  Use getLogicalTokenID()
   for that.
   @exception nfkmNoDataException if the card set does not exist in
   the security world to which this Cardset belongs.  @see
   #getLogicalTokenID */
    public void update () throws NFException {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "update");
	try {
	    // The fetch and the replacement of data happen together while holding the world's lock.
	    synchronized (sw) {
		NFKM_CardSet[] cs = sw.gi.getCardSets (id);
		// Exactly one card set must match the id; zero or several are both reported as missing.
		if (cs == null || cs.length != 1) {
		    throw new nfkmNoDataException
			("This cardset does not exist in the security world.");
		}
		this.data = cs[0];
	    }
	    SecurityWorld.getDebug().debugFuncEnd (cookie, this);
	} catch (NFException ne) {
	    SecurityWorld.getDebug().debugFuncException (cookie, ne);
	    throw ne;
	}
    }

/**
   Creates a CardSet object from card set data.
   @param data
   Provides the object retrieved from the nFast server, needed to create this object.
   @param world
   Provides the SecurityWorld with which the CardSet being created belongs.
*/
    CardSet (NFKM_CardSet data, SecurityWorld world) {
	int cookie = 
	    SecurityWorld.getDebug().debugFunc (this, "CardSet", data, world);

	this.data = data;
	// The identity is taken from the data's hkltu hash, the same hash used to look up existing
	// objects.
	this.id = copyHash (data.hkltu);
	this.sw = world;

	SecurityWorld.getDebug().debugFuncEnd (cookie, null);
    }

    CardSet (NFKM_CardSetIdent id, SecurityWorld world) throws NFException {
	int cookie = SecurityWorld.getDebug().debugFunc 
	    (this, "CardSet", id, world);
	this.id = copyHash (id);
	this.sw = world;
	// Unlike the other constructor, this one fetches data at once and throws if the card set is
	// not in the world.
	update ();
	SecurityWorld.getDebug().debugFuncEnd (cookie, this);
    }

/**
   Retrieves the name of this CardSet.
   @return
   returns the name of this CardSet.
*/
    public String getName() {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "getName");

	SecurityWorld.getDebug().debugFuncEnd (cookie, this, data.name.s);
	return data.name.s;
    }

/**
   Retrieves the datestamp of the point in time when this CardSet was created.
   @return
   Receives the Date describing when the CardSet was created.
*/
    public Date getCreationDate() {
	int cookie = SecurityWorld.getDebug().debugFunc 
	    (this, "getCreationDate");

	// Null when the stored data has no generation time.
	Date ret = data.gentime == null ? null : data.gentime.d;

	SecurityWorld.getDebug().debugFuncEnd (cookie, this, ret);
	return ret;
    }

/**
   Erases all the data in the set of cards that comprised this
   CardSet. After this call, this CardSet should not be re-used.
*/
    public void erase () throws NFException
    {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "erase");
	try {
	    EraseOCS erase = new EraseOCS(sw.gcb);
	    erase.go(id);

	    SecurityWorld.getDebug().debugFuncEnd (cookie, this);
	} catch (NFException ex) {
	    SecurityWorld.getDebug().debugFuncException (cookie, ex);
	    throw ex;
	}
    }

/**
   Loads this CardSet onto the nFast module of the given slot, unless
   it is already loaded there or available as an existing object.

   @param slot specifies the slot of the opened nFast module which the
   OCS is to be loaded into.

   @param cb An optional CmdCallBack interface. If null, the
   security world's own callback is used.

   @see CmdCallBack
*/
    public void load (Slot slot, CmdCallBack cb) throws NFException {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "load", slot);

	try {
	    // Order: cached ID first, then an existing object on the module, and only then cards, so
	    // cards are asked for only when nothing is loaded yet.
	    if (!logtokenids.containsKey (slot.getModule())) {
		M_KeyID logTokenID = sw.checkExistingObjects 
		    (data.hkltu, slot.getModule().getID());

		if (logTokenID == null) {
		    if (cb == null) {
			cb = sw.gcb;
		    }
		    // Only CmdCallBack3 callbacks are told that a load of this card set is starting.
		    if (cb instanceof CmdCallBack3)
			((CmdCallBack3)cb).startCallBack (this, null);
		    LoadOCS loadOCS = new LoadOCS (cb, slot);
		    logTokenID = loadOCS.go(id, sw.getConnection().getClient());
		}
		// The ID is cached per module, not per slot, so a later load on another slot of the same
		// module does nothing.
		logtokenids.put (slot.getModule(), logTokenID);
	    }
	    
	    SecurityWorld.getDebug().debugFuncEnd (cookie, this);
	} catch (NFException ex) {
	    SecurityWorld.getDebug().debugFuncException (cookie, ex);
	    throw ex;
	}
    }

/**
   Loads this CardSet onto the nFast module of the given slot, using
   the security world's own callback.

   @param slot specifies the slot of the opened nFast module which the
   OCS is to be loaded into.

*/
    public void load (Slot slot) throws NFException {
	load (slot, null);
    }


/**
   Removes this CardSet from a module, leaving the cards and their
   cryptographic contents intact.
*/
    public void unLoad (Module mod) throws NFException {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "unLoad", mod);

	try {
	    // The cache entry is removed before the key is destroyed, so it is gone even if destroyKey
	    // throws.
	    sw.destroyKey ((M_KeyID) logtokenids.remove (mod));
	    
	    SecurityWorld.getDebug().debugFuncEnd (cookie, this);
	} catch (NFException ex) {
	    SecurityWorld.getDebug().debugFuncException (cookie, ex);
	    throw ex;
	}
    }

/**
   Removes this CardSet from all modules, leaving the cards and their
   cryptographic contents intact.
*/
    public void unLoad () throws NFException {
	Enumeration e = logtokenids.keys ();
	while (e.hasMoreElements()) {
	    Module mod = (Module) e.nextElement ();
	    unLoad (mod);
	}
    }

/**
   Replaces the cards of this CardSet using the given Slot.
   @param slot specifies the Slot to operate on.

   @param cb An optional CmdCallBack interface. If null, the
   security world's own callback is used.
*/
    public void replaceCardSet (Slot slot, CmdCallBack cb) 
	throws NFException {

	int cookie = 
	    SecurityWorld.getDebug().debugFunc (this, "replaceCardSet", slot);

	try {
	    ReplaceOCS replace = new ReplaceOCS 
		(cb==null?sw.gcb:cb, slot, id);
	    replace.go();
	    SecurityWorld.getDebug().debugFuncEnd (cookie, null);
	} catch (NFException ex) {
	    SecurityWorld.getDebug().debugFuncException (cookie, ex);
	    throw ex;
	}	
    }

/**
   Replaces the cards of this CardSet using the given Slot and the
   security world's own callback.
*/
    public void replaceCardSet (Slot slot) 
	throws NFException {
	replaceCardSet(slot, null);
    }

/**
   Lists the keys that use this CardSet.
   @result An array of keys.
*/
    public Key[] listKeys () throws NFException {
	int cookie = SecurityWorld.getDebug().debugFunc (this, "listKeys");
	try {
	    Key[] ret = null;

	    Key[] keys = sw.getKeysSummary (null, null);

	    // The first pass counts the matching keys, the second
	    // fills the array sized by the first.
	    for (int loop=0; loop<2; loop++) {

		int count = 0;
	    
		for (int i=0; i<keys.length; i++) {
		    
		    M_Hash cardset = keys[i].getData().cardset;
		    
		    if (cardset != null && cardset.equals (id)) {
			if (loop == 1) {
			    ret[count] = keys[i];
			}
			count++;
		    }
		}

		if (loop == 0) {
		    ret = new Key[count];
		}
	    }
	    SecurityWorld.getDebug().debugFuncEnd (cookie, null, ret);
	    return ret;
	} catch (NFException ex) {
	    SecurityWorld.getDebug().debugFuncException (cookie, ex);
	    throw ex;
	}
    }

/**
   Retrieves the security world in which this CardSet belongs.
   @return
   Receives the SecurityWorld object.
*/
    public SecurityWorld getSecurityWorld() {
	int cookie = 
	    SecurityWorld.getDebug().debugFunc (this, "getSecurityWorld");

	SecurityWorld.getDebug().debugFuncEnd (cookie, null, sw);
	return sw;
    }

/**
   Allows the NFKM_CardSet object in this CardSet object to be
   brought out and manipulated.
   @return
   Receives the NFKM_CardSet contained within this CardSet.
   */
    public NFKM_CardSet getData() {
	return data;
    }

/**
   Saves this card set so that it can be loaded by other processes.
   @param mod specifies the nFast module

 */
    public void saveExistingObject (Module mod) throws NFException {

       int cookie = 
           SecurityWorld.getDebug().debugFunc (this, "saveExistingObject", mod);

       // This check sits outside the try, so its exception is thrown without a debug exception
       // record.
       if (!sw.canSaveExistingObjects()) {
          throw new nfkmPreloadedException 
          ("Cannot save existing card set object.");  
       }

       try {

          // Either a card set loaded by load() or one found among existing objects on the module
          // counts as loaded.
          M_KeyID logicalTokenID = getLogicalTokenID (mod);

          if (logicalTokenID == null) {
             throw new nfkmNotLoadedException 
                ("The card set must be loaded before it can be saved as "+
                 "an existing object.");
          }

	  sw.gi.saveExistingObject (null, mod.getESN(), id, logicalTokenID);

          SecurityWorld.getDebug().debugFuncEnd (cookie, null);
       } catch (NFException ex) {
          SecurityWorld.getDebug().debugFuncException (cookie, ex);
          throw ex;
       }
    }
}
