/*
 * Starts a "loadfipsauth" command for a module slot and sends the client id. It then keeps the two
 * key ids returned in the reply in fipskeyid and fipsltid, where printout shows them.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class LoadFipsAuth extends Command
{	
	M_KeyID fipskeyid = null;
	M_KeyID fipsltid = null;
	
	void printout(PrintoutContext ctx)
	{
		// Before go has run, both fields print as "= null".
		ctx.pushIndent(".fipskeyid");
		if(fipskeyid == null)
			ctx.println("= null");
		else
			fipskeyid.printout(ctx);
		ctx.popIndent();
		ctx.pushIndent(".fipsltid");
		if (fipsltid == null)
			ctx.println("= null");
		else
			fipsltid.printout(ctx);
		ctx.popIndent();
		super.printout(ctx);		
	}
	
	public void go(M_ModuleID m, String esn, M_SlotID s, M_Word ic, M_ClientID cid) throws NFException 
	{
		String cmd = "loadfipsauth";
		cmd += m == null ? "" : " module="+m.value;
		cmd += esn == null ? "" : " esn="+URLEncoder.encode(esn);
		cmd += s == null ? "" : " slot="+s.value;
		// ic is always sent and must be non-null, unlike the optional module, ESN and slot.
		cmd += " ic="+ic.value;
		
		_go(cmd);

		sendCommand("CLIENTID clientid="+Command.bin2Hex(cid.value));

		// Both ids are read as longs from named reply fields, after the client id has been sent.
		fipskeyid = new M_KeyID(getLong("fipskeyid"));
		fipsltid = new M_KeyID(getLong("fipsltid"));
	}
	public LoadFipsAuth(CmdCallBack c)
	{
		super(c);
	}
}
