package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_ModuleInfo;
import com.solrilor.km.marshall.NFKM_ModuleState;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.util.Vector;

/**
 * An solriLor module, attached to the calling application via the local
 * Security World.
 * <p>This object contains details about an solriLor module visible locally.
 */
public class Module {

    /**
     * Set on every refresh and read without a null check by getID, isUsable, isInInitMode and the
     * flag tests, so the constructor fills it before returning.
     */
    private NFKM_ModuleInfo data = null;
    /**
     * Copied once from the module info at construction and never changed; equals and hashCode
     * depend only on it.
     */
    private String esn = null;
    private SecurityWorld sw;
    /**
     * Cached Slot objects whose index equals their slot ID; the list only grows and existing
     * entries are refreshed in place.
     */
    private Vector slots = new Vector();
    private static final Slot[] emptySlotArray = new Slot[0];

    //Debug
    public void printout(PrintoutContext c) {
	c.pushIndent(".data");
	if(data==null) {
	    c.println("= null");
	} else {
	    data.printout(c);
	}
	c.popIndent();
	c.pushIndent(".esn");
	if(esn==null) {
	    c.println("= null");
	} else {
	    c.println("= "+esn);
	}
	c.popIndent();
	c.pushIndent(".sw");
	if(sw==null) {
	    c.println("= null");
	} else {
	    c.println("= "+Integer.toHexString(sw.hashCode()));
	}
	c.popIndent();
    }

    /**
     * Caller must pass non-null info, and sw must already be set because the whole update runs
     * while holding the lock on sw.
     */
    void setData(NFKM_ModuleInfo data) {
	int i = SecurityWorld.getDebug().debugFunc(this,"setData",data);

	synchronized(sw) {
	    this.data = data;

	    int slotnum = slots.size();

	    // A shrinking slot list would leave cached slots with no backing data, so it is rejected
	    // instead of being trimmed.
	    if(this.data.slots.length<slotnum)
		throw new RuntimeException("ASSERT: updated slot array is smaller than our cached array.");

	    // Refresh the cached slots and append any new ones
	    for(int s=0;s<this.data.slots.length;s++) {
		// Existing Slot objects are reused so references callers already hold keep seeing current
		// data; new slots get an ID equal to their index.
		if(s<slotnum) {
		    Slot slot = (Slot)(slots.elementAt(s));
		    slot.setData(this.data.slots[s]);
		} else {
		    slots.add(new Slot(new M_SlotID(s),this.data.slots[s],this));
		}
	    }
	}

	SecurityWorld.getDebug().debugFuncEnd(i,this,null);
    }

    /** Converts this object into a String. */
    public String toString() {
	return "Module@"+esn;
    }

    /** Checks if this object represents the same module as <code>obj</code>.
     * @param obj The object to check for equality with.
     */
    public boolean equals(Object obj) {
	int i = SecurityWorld.getDebug().debugFunc(this,"equals",obj);
	if(!(obj instanceof Module)) {
	    return false;
	}
	Module mo = (Module) obj;
	// Identity is the ESN only, so two objects for the same module compare equal even if their
	// cached data differs.
	boolean r = esn.equals(mo.esn);
	SecurityWorld.getDebug().debugFuncEnd(i,null,new Boolean(r));
	return r;
    }

    /** Returns a hash code for this object.  Used by <code>Hashtable</code>. */
    public int hashCode() {
	// Kept consistent with equals, which also uses only the ESN.
	if(esn==null)
	    return 0;
	return esn.hashCode();
    }

    /** Updates the Module object. 
     @throws NFException On NFKM failure.
     */
    public void update() throws NFException {
	int dt = SecurityWorld.getDebug().debugFunc(this,"update");
	try {
	    synchronized(sw) {
		// Looks the module up by ESN, not module ID, and replaces the cached info and slot data
		// with the result.
		setData(sw.gi.getModuleInfo(null,esn,sw.getPartialCardsets()));
	    }
	} catch (NFException e) {
	    SecurityWorld.getDebug().debugFuncException(dt,e);
	    throw e;
	}
	SecurityWorld.getDebug().debugFuncEnd(dt,this);
    }

    /** Returns the N<small>CIPHER</small> unique ID for this module.
     @return The module's unique identifier. */
    public M_ModuleID getID() {
	int i = SecurityWorld.getDebug().debugFunc(this,"getModuleID");
	SecurityWorld.getDebug().debugFuncEnd(i,null,data.module);
	return data.module;
    }

    /** Returns the electronic serial number (ESN) for this module.
     @return The module's unique electronic serial number. */
    public String getESN() {
	int i = SecurityWorld.getDebug().debugFunc(this,"getESN");
	SecurityWorld.getDebug().debugFuncEnd(i,null,esn);
	return esn;
    }

    /**  Checks if the module is usable.
     @return <code>true</code> if the module is in the usable state. */
    public boolean isUsable() {
	int i = SecurityWorld.getDebug().debugFunc(this,"isUsable");
	boolean r = (data.state==NFKM_ModuleState.Usable);
	SecurityWorld.getDebug().debugFuncEnd(i,this,new Boolean(r));
	return r;
    }

    /** Checks if the module is ready to be initialised.
     @return <code>true</code> if the module is not fully initialised, and can be initialised using {@link #initialise() initialise()}. */
    public boolean isInInitMode() {
	int i = SecurityWorld.getDebug().debugFunc(this,"isInInitMode");
	// Two state codes both count as ready for initialisation.
	boolean r = ((data.state==NFKM_ModuleState.InitMode) || (data.state==NFKM_ModuleState.PreInitMode));
	SecurityWorld.getDebug().debugFuncEnd(i,this,new Boolean(r));
	return r;
    }

    /** Initialises the module using the default parameters. See {@link #initialise(MInitialiseParams, CmdCallBack)} 
     * for the parameterised variant.
     @param cb (May be null.) The callback object responsible to be invoked on
     *       state updates of the initialisation process.
     @throws NFException On NFKM failure.
     @see #isInInitMode() */
    public void initialise(CmdCallBack cb) throws NFException {
	int dt = SecurityWorld.getDebug().debugFunc(this,"initialise");
	
	try {
	    // A slot 0 built only for the command; it is not added to the slot cache.
	    Slot s = new Slot(new M_SlotID(0),null,this);
	    // A null callback falls back to the Security World's default callback.
	    if(cb==null) cb = sw.gcb;
	    (new InitModule(cb,s)).go();
	    // Refetch so the cached state reflects the module after initialisation.
	    update();
	} catch (NFException e) {
	    SecurityWorld.getDebug().debugFuncException(dt,e);
	    throw e;
	}
	
	SecurityWorld.getDebug().debugFuncEnd(dt,this);
    }

    public void initialise() throws NFException {
	initialise(sw.gcb);
    }

    /** Initialises the module.
     @param mip (Optional.) The initialisation parameters to be used.
     @param cb (Optional.) The callback object responsible for handling status 
     * messages emitted throughout the <code>initmod</code> command.
     @throws NFException On NFKM failure. 
    */
    public void initialise(MInitialiseParams mip, CmdCallBack cb) throws NFException {
	int dt = SecurityWorld.getDebug().debugFunc(this,"initialise",mip);
	
	try {
	    Slot s = new Slot(new M_SlotID(0),null,this);
	    if(cb==null) cb = sw.gcb;
	    (new InitModule(cb,s)).go(mip);
	    update();
	} catch (NFException e) {
	    SecurityWorld.getDebug().debugFuncException(dt,e);
	    throw e;
	}
	
	SecurityWorld.getDebug().debugFuncEnd(dt,this);
    }

    public void initialise(MInitialiseParams mip) throws NFException {
	initialise(mip,null);
    }

    /** Erases the module.
     @param cb A call-back object to be passed status messages.
     @throws NFException On NFKM failure. */
    public void erase(CmdCallBack cb) throws NFException {
	int dt = SecurityWorld.getDebug().debugFunc(this,"erase");
	
	try {
	    if(cb==null) cb = sw.gcb;
	    (new EraseModule(cb)).go(null,esn);
	    update();
	} catch (NFException e) {
	    SecurityWorld.getDebug().debugFuncException(dt,e);
	    throw e;
	}
	
	SecurityWorld.getDebug().debugFuncEnd(dt,this);
    }

    public void erase() throws NFException {
	erase(null);
    }

    //  ACCESSORS

    /** Returns a list of the slots visible to this module.
     @return A group of slots. */
    public Slot[] getSlots() {
	int i = SecurityWorld.getDebug().debugFunc(this,"getSlots");
	// Returns a new array each call, or the shared empty array when there are no slots; the Slot
	// objects themselves are shared with the cache.
	Slot ret[] = (Slot[]) slots.toArray(emptySlotArray);
	SecurityWorld.getDebug().debugFuncEnd(i,this,ret);
	return ret;
    }

    /** Returns the specified slot, or <code>null</code> if it is not visible to this module.
     @return Depending on the slot identifier specified, a slot or <code>null</code>. */
    public Slot getSlot(int slotid) throws NFException {
	Slot[] s = getSlots();
	for(int i=0;i<s.length;i++) {
	    // Linear scan on the numeric slot ID; null when no slot matches.
	    if(s[i].getID().value==slotid) return s[i];
	}
	return null;
    }

    /** Returns the local Security World used to build the calling application's SecurityWorld object.
     @return The SecurityWorld object. */
    public SecurityWorld getSecurityWorld() {
	int i = SecurityWorld.getDebug().debugFunc(this,"getSecurityWorld");
	SecurityWorld.getDebug().debugFuncEnd(i,null,sw);
	return sw;
    }

    public NFKM_ModuleInfo getData() {
	return data;
    }

    public boolean hasShareACL() {
	return (((data.e4flags.value)&0x1000L)!=0);
    }

    public boolean hasShareTarget() {
	// True only when every bit of flags_ShareTarget is set.
	return (data.flags & NFKM_ModuleInfo.flags_ShareTarget)==NFKM_ModuleInfo.flags_ShareTarget;
    }
    
    //  CREATION, etc.

    Module(final NFKM_ModuleInfo data, SecurityWorld sw) {
	// sw is assigned before setData because setData synchronizes on it, and a null lock would
	// throw.
	this.esn = new String(data.esn.s);
	this.sw = sw;
	setData(data);
	int i = SecurityWorld.getDebug().debugFunc(this,"Module",data,sw);
	SecurityWorld.getDebug().debugFuncEnd(i,null);
    }
}
