/*
 * Starts a "loadocs" command for a card set, optionally naming the module, and sends the client
 * id. It returns the key id read from the "logtokenid" reply field.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class LoadOCS extends Command
{
	void printout(PrintoutContext ctx)
	{
		super.printout(ctx);
	}
	
	public M_KeyID go(M_ModuleID m, String esn, NFKM_CardSetIdent cs, M_ClientID cid) throws NFException 
	{
		String cmd = "loadocs";
		cmd += m == null ? "" : " module="+m.value;
		cmd += esn == null ? "" : " esn="+URLEncoder.encode(esn);
		// A null card set omits ocsid; otherwise its identifier bytes are sent as hex.
		cmd += cs == null ? "" : " ocsid="+Command.bin2Hex(cs.value);
		
		_go(cmd);

		sendCommand("CLIENTID clientid="+Command.bin2Hex(cid.value));
		
		return new M_KeyID(getLong("logtokenid"));
	}
	public M_KeyID go(NFKM_CardSetIdent cs, M_ClientID cid) throws NFException 
	{
		// Needs the constructor that takes a Slot, since the ESN comes from that slot's module.
		return go(null, slot.getModule().getESN(), cs, cid);
	}
	public LoadOCS(CmdCallBack c)
	{
		super(c);
	}
	
	public LoadOCS(CmdCallBack c, Slot slot)
	{
		super(c, slot);
	}
}
