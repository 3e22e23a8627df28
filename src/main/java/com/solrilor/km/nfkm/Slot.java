package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_SlotInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetSlotList;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetSlotList;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_NetworkAddress;
import com.solrilor.nfast.marshall.M_NetworkAddressFamily_Value_INET;
import com.solrilor.nfast.marshall.M_NetworkAddressFamily_Value_INET6;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_SlotListData;
import com.solrilor.nfast.marshall.M_Status;
import com.solrilor.nfast.marshall.M_StatusErrorInfo;
import com.solrilor.nfast.marshall.M_Status_ErrorInfo_CrossModule;
import com.solrilor.nfast.marshall.M_Status_ErrorInfo_RemoteServerFailed;
import com.solrilor.nfast.marshall.M_Status_ErrorInfo_nCErrno;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

/**
A Slot represents a slot in a module of the nFast security system.

<p>In conjunction with a module it can be used to uniquely 
identify a slot. The record contains fields describing the current state
of the slot.
 */
public class Slot {
    /**
        The data returned for the slot from the server as a NFKM_SlotInfo.
     */
    private NFKM_SlotInfo data = null;
    /**
        The module to which this slot belongs.
     */
    private Module m = null;
    /**
        The slot's ID.
     */
    private M_SlotID id = null;

    /** Sets the data for this slot.
	@param data New data.
    */
    void setData(NFKM_SlotInfo data)
    {
	int func;

	func = SecurityWorld.getDebug().debugFunc(this, "setData", data);
	this.data = data;
	SecurityWorld.getDebug().debugFuncEnd(func, null, null);
	return;
    }

    /** A constructor.
	@param id The ID for this slot.
	@param data The information returned from the server.
	@param m The module to which this slot belongs.
     */
    Slot(M_SlotID id, NFKM_SlotInfo data, Module m)
    {
	int func;

	this.m = m;
	// The slot keeps its own M_SlotID built from id.value, not the caller's instance. id must not
	// be null, so toString and equals can rely on it.
	this.id = new M_SlotID(id.value);
	setData(data);
	func = SecurityWorld.getDebug().debugFunc(this, "Slot", id, data, m);
	SecurityWorld.getDebug().debugFuncEnd(func, null);
	return;
    }

    public void printout(PrintoutContext ctx)
    {
	ctx.pushIndent(".data");
	if (data == null)
	    ctx.println("= null");
	else
	    data.printout(ctx);
	ctx.popIndent();

	ctx.pushIndent(".m");
	if (m == null)
	    ctx.println("= null");
	else
	    ctx.println("= "+Integer.toHexString(m.hashCode()));
	ctx.popIndent();

	ctx.pushIndent(".id");
	if (id == null)
	    ctx.println("= null");
	else
	    id.printout(ctx);
	ctx.popIndent();
	return;
    }

    /** Returns a string representation of this object.
	@return The string representation.
    */
    public String toString()
    {
	return "Slot@"+id.value;
    }

    /** Test equality with another Object.
	@param other Other Object to test for equality with this object.
	@return Whether this object and other are equal.
     */
    public boolean equals(Object other)
    {
	int func;
	Slot s;
	boolean res;

	func = SecurityWorld.getDebug().debugFunc(this, "equals", other);
	// instanceof is false for null, so null and any non-Slot are unequal.
	if (!(other instanceof Slot))
	    return false;
	s = (Slot)other;
	// A slot is identified by its ID plus its owning module. The data is ignored, so a slot stays
	// equal to itself across update() and setData().
	res = id.equals(s.id) && m.equals(s.m);
	SecurityWorld.getDebug().debugFuncEnd(func, this, new Boolean(res));
	return res;
    }

    /** Obtain a hashcode for this object.
	@return Hashcode for this object.
     */
    public int hashCode()
    {
	// Uses the same two fields as equals, so equal slots hash alike. For example, a module hash of
	// 5 and an ID hash of 3 give 31*5+3 = 158.
	return 31*((m == null) ? 0 : m.hashCode()) + ((id == null) ? 0 : id.hashCode());
    }

    /** Updates the data for this slot. 
	@throws NFException Thrown if the data could not be transmitted.
     */
    public void update() throws NFException
    {
	int func;

	func = SecurityWorld.getDebug().debugFunc(this, "update");
	try
	{
	    // The server query runs while holding the SecurityWorld's monitor. Other code
	    // synchronizing on that world cannot run at the same time.
	    synchronized (m.getSecurityWorld())
	    {
		// If this throws, setData is never reached and the previous data is kept.
		setData(m.getSecurityWorld().gi.getSlotInfo(null, m.getESN(),id,m.getSecurityWorld().getPartialCardsets()));
	    }
	    SecurityWorld.getDebug().debugFuncEnd(func, this);
	}
	catch (NFException e)
	{
	    SecurityWorld.getDebug().debugFuncException(func, e);
	    // The failure is logged and then rethrown unchanged.
	    throw e;
	}
    }

    /** Returns the state of the slot.
	If no data is held for the slot, 7 is returned.
	@return The state of the slot.
     */
    public long getSlotState()
    {
	int func;
	long state;

	func = SecurityWorld.getDebug().debugFunc(this, "getSlotState");
	// With no data, the fixed value 7 is returned instead of throwing.
	if (data == null)
	    state = 7L;
	else
	    state = data.slotstate;
	SecurityWorld.getDebug().debugFuncEnd(func, this, new Long(state));
	return state;
    }

    /** Returns the CardSet that this Slot's data has.
	@return The data-bearing CardSet.
     */
    public CardSet getCardSet()
    {
	int func;
	CardSet retval;

	func = SecurityWorld.getDebug().debugFunc(this, "getCardSet");
	// Returns null when there is no data or no cardset. Otherwise a new CardSet wrapper is built
	// on every call.
	if (data == null || data.cardset == null)
	    retval = null;
	else
	    retval = new CardSet(data.cardset,
				 m.getSecurityWorld());
	SecurityWorld.getDebug().debugFuncEnd(func, this, retval);
	return retval;
    }

    /** Returns the Module to which this Slot belongs.
	@return The Module to which this Slot belongs.
     */
    public Module getModule()
    {
	int func;

	func = SecurityWorld.getDebug().debugFunc(this, "getModule");
	SecurityWorld.getDebug().debugFuncEnd(func, null, m);
	return m;
    }

    /** Returns the SlotID of the Slot.
	@return The SlotID of the Slot.
     */
    public M_SlotID getID()
    {
	int func;

	func = SecurityWorld.getDebug().debugFunc(this, "getSlotID");
	SecurityWorld.getDebug().debugFuncEnd(func, null, id);
	return id;
    }

    /** Returns the identification of the Card in the slot.
	@return The M_Word identifying the card. 0 if no card was found for the slot.
	@throws NFException Thrown if an error occurs whilst communicating with the module.
     */
    public M_Word getIC() throws NFException
    {
	int func;
	M_Command c;
	M_Cmd_Args_GetSlotList a;
	M_Reply r;
	M_Word result;
	M_SlotListData sl[];

	func = SecurityWorld.getDebug().debugFunc(this, "getIC");
	try
	{
	    result = null;
	    c = new M_Command();
	    a = new M_Cmd_Args_GetSlotList();
	    // This command code goes with GetSlotList args. The reply is cast to
	    // M_Cmd_Reply_GetSlotList below, so the two must match.
	    c.cmd = 28L;
	    c.args = a;
	    a.module = m.getID();

	    r = m.getSecurityWorld().transact(c, true);
	    // A nonzero status is not thrown; it falls through to the zero result.
	    if (r.status == M_Status.OK)
	    {
		sl = ((M_Cmd_Reply_GetSlotList)r.reply).slots;
		for (int i = 0; i < sl.length; i++)
		{
		    // The first entry whose slot ID matches is used.
		    if (sl[i].token.slot.equals(id))
		    {
			result = sl[i].token.ic;
			break;
		    }
		}
	    }

	    // A failed status and a missing slot both give M_Word(0), so callers see the same value
	    // for both.
	    if (result == null)
		result = new M_Word(0L);

	    SecurityWorld.getDebug().debugFuncEnd(func, this, result);
	    return result;
	}
	catch (NFException e)
	{
	    SecurityWorld.getDebug().debugFuncException(func,e);
	    throw e;
	}
    }

    /** Returns the raw NFKM_SlotInfo from the server.
	@return The raw NFKM_SlotInfo from the server.
     */
    public NFKM_SlotInfo getData()
    {
	return data;
    }

    /** Utility method to return readable error messages from the raw data.
	@param e The status error information to process.
     */
    public static String getExtendedErrorMsgs(M_StatusErrorInfo e)
    {
	// e must not be null. Each kind of error info appends its extra details after the base status
	// text.
	String s = M_Status.toString(e.st);

	if (e.einfo instanceof M_Status_ErrorInfo_RemoteServerFailed)
	{
	    M_Status_ErrorInfo_RemoteServerFailed ri = (M_Status_ErrorInfo_RemoteServerFailed)e.einfo;

	    if ((ri.flags & M_Status_ErrorInfo_RemoteServerFailed.flags_addr) > 0)
	    {
		s = s + ", INET=" + printIPAddr(ri.addr);
	    } else {
		s = s + ", <us>";
	    }

	    if (ri.stinfo != null)
	    {
		// Nested status info is formatted recursively, so every level appends its own text.
		s = s + " " + getExtendedErrorMsgs(ri.stinfo);
	    }
	}
	else if (e.einfo instanceof M_Status_ErrorInfo_CrossModule)
	{
	    M_Status_ErrorInfo_CrossModule ri = (M_Status_ErrorInfo_CrossModule)e.einfo;
	    int i;

	    for (i=0;i < ri.reasons.length; i++)
	    {
		// Each cross-module reason is appended, separated by commas.
		s = s + ", " + M_Status.toString(ri.reasons[i].type);
	    }
	}
	else if (e.einfo instanceof M_Status_ErrorInfo_nCErrno)
	{
	    M_Status_ErrorInfo_nCErrno ri = (M_Status_ErrorInfo_nCErrno)e.einfo;

	    s = s + ", " + ri.strerr.s;
	}

	return s;
    }

    /** Utility method to convert an M_NetworkAddress to a printable string.
	This only supports AF_INET and AF_INET6.
	@param addr The M_NetworkAddress to interpret.
    */
    private static final String printIPAddr(M_NetworkAddress addr)
	{
		String s = "";
		byte[] b = null;

		// 2L selects the INET form and 0xaL the INET6 form. Any other family gives "Unknown
		// address" and no port.
		if (addr.af == 2L)
			b = ((M_NetworkAddressFamily_Value_INET)addr.addr).addr.value;
		else if (addr.af == 0xaL)
			b = ((M_NetworkAddressFamily_Value_INET6)addr.addr).addr.value;
		else
			s ="Unknown address";
		
		if (b != null)
		{
			for (int i=0; i < b.length; i++)
			{
				// Convert negative bytes
				s = s + (b[i] >= 0 ? (int)b[i] : (256 + b[i]));
				// A dot goes between bytes but not after the last. INET6 is also printed this way,
				// one decimal group per byte.
				s = s + (i!=b.length-1?".":"");
			}
			// Only the INET form carries a port, appended as "a.b.c.d:port".
			if (addr.addr instanceof M_NetworkAddressFamily_Value_INET)
				s = s+":"+((M_NetworkAddressFamily_Value_INET)addr.addr).port.value;
		}
		return s;
	}
}
