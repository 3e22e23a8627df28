/*
 * Builds an "initmodule" command from an optional module number and ESN and starts it with _go.
 * The shorter overloads take the ESN from the module of the slot given to the constructor.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class InitModule extends Command
{
    void printout(PrintoutContext ctx)
    {
        super.printout(ctx);
    }
	
	public void go(M_ModuleID m, String esn) throws NFException 
	{		
		String cmd = "initmodule";
		cmd += m == null ? "" : " module="+m.value;
		cmd += esn == null ? "" : " esn="+URLEncoder.encode(esn);
		
		_go(cmd);
	}
	public void go() throws NFException 
	{		
		go(null, slot.getModule().getESN());
	}
    public void go(MInitialiseParams p) throws NFException
    {
        // p must be non-null; sharetarget is always sent, 1 when remote shares are allowed and 0
        // otherwise.
        _go("initmodule esn="+URLEncoder.encode(slot.getModule().getESN())+(p.getRemoteShares() ? " sharetarget=1" : " sharetarget=0"));
    }

	public InitModule(CmdCallBack c)
	{
		super(c);
	}
	
	public InitModule(CmdCallBack c, Slot slot)
	{
		super(c, slot);
	}

	static final int NFKM_IMF_SHARETARGET = 0x0001;
}
