/*
 * Starts a "loadadminkeys" command for a list of application numbers, sends the caller's client
 * id, then reads back the resulting key ids. The ids are unmarshalled from the "data" reply using
 * the count in "numobjects". Both constructors clear StopOnDone.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

import java.net.URLEncoder;

class LoadAdminKeys extends Command
{
	UnmarshallContext UmCtx;
	
	void printout(PrintoutContext ctx)
	{
		super.printout(ctx);
	}
	
	public M_KeyID[] go(M_ModuleID m, String esn, int[] appNums, M_ClientID cid) throws NFException 
	{
		String cmd = "loadadminkeys ";
		cmd += m == null ? "" : " module="+m.value;
		cmd += esn == null ? "" : " esn="+URLEncoder.encode(esn);
		cmd += " string=";
		// Numbers are joined with "+", so {1, 4, 7} gives "string=1+4+7". An empty array leaves
		// the value empty, and appNums must be non-null.
		for(int i = 0; i < appNums.length; i++)
		{
			if(i>0)
				cmd += "+";
			cmd += appNums[i];
		}
					
		_go(cmd);
		
		// Sent only after _go has started the command; cid must be non-null.
		sendCommand("CLIENTID clientid="+Command.bin2Hex(cid.value));
		
		UmCtx = new UnmarshallContext(getBinary("data"));
		M_KeyID[] list = null;
		
		try 
		{
			// A count of zero gives an empty array; otherwise that many key ids are read in order
			// from the one buffer.
			int numobjects = getInt("numobjects");
			list = new M_KeyID[numobjects];
			for(int i = 0; i < numobjects; i++)
				list[i] = new M_KeyID(UmCtx);
		}
		catch(UnmarshallNoDataLeft E)
		{
			throw new nfkmCommunicationException("Error Unmarshalling M_KeyID: "+E.getMessage());
		}
        catch(MarshallTypeError e)
        {
            throw new nfkmCommunicationException("Error Unmarshalling M_KeyID: "+e.getMessage());
        }

		
		return list;
	}
	public M_KeyID[] go(int[] appNums, M_ClientID cid ) throws NFException 
	{
		return go(null, slot.getModule().getESN(), appNums, cid);
	}
	public LoadAdminKeys(CmdCallBack c)
	{
		super(c);
		StopOnDone=false;
	}
	
	public LoadAdminKeys(CmdCallBack c, Slot slot)
	{
		super(c, slot);
		StopOnDone=false;
	}
}
