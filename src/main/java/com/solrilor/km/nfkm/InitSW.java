/*
 * Builds and starts an "initsw" command with the share quorum k of n and option settings. These
 * come either from separate arguments or from SWInitialiseParams plus optional MInitialiseParams.
 * Overloads without a module use the ESN of the slot passed to the constructor.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class InitSW extends Command
{
	void printout(PrintoutContext ctx)
	{
		super.printout(ctx);
	}
	
	public void go(M_ModuleID m, String esn, int k, int n, boolean recovery, boolean fp, String name) throws NFException 
	{
		String cmd = "initsw";
		cmd += m == null ? "" : " module="+m.value;
		cmd += esn == null ? "" : " esn="+URLEncoder.encode(esn);
		// k and n are always sent; k=1, n=3, recovery on, FIPS off, no name and no module or ESN
		// give "initsw k=1 n=3 recovery=1 strictfips140=0".
		cmd += " k="+k;
		cmd += " n="+n;
		cmd += " recovery="+(recovery ? "1" : "0");
		cmd += " strictfips140="+(fp ? "1" : "0");
		cmd += name == null ? "" : " name="+URLEncoder.encode(name);
		
		_go(cmd);
	}
	public void go(int k, int n, boolean recovery, boolean fp, String name) throws NFException 
	{
		go(null, slot.getModule().getESN(), k, n, recovery, fp, name);
	}
    public void go(SWInitialiseParams sp, MInitialiseParams mp) throws NFException
    {
        String cmd = "initsw esn="+URLEncoder.encode(slot.getModule().getESN())+" k="+sp.k+" n="+sp.n+" flags="+sp.flags;
        // Each timeout is appended only when non-zero, so a zero value leaves that argument out of
        // the command.
        if(sp.t_m != 0)
            cmd += " tm="+sp.t_m;
        if(sp.t_r != 0)
            cmd += " tr="+sp.t_r;
        if(sp.t_p != 0)
            cmd += " tp="+sp.t_p;
        if(sp.t_rtc != 0)
            cmd += " trtc="+sp.t_rtc;
        if(sp.t_nv != 0)
            cmd += " tnv="+sp.t_nv;
        if(sp.t_dsee != 0)
            cmd += " tdsee="+sp.t_dsee;
        if(sp.t_fto !=0)
            cmd += " tfto="+sp.t_fto;

        // A null mp omits the sharetarget argument entirely.
        if(mp != null)
            cmd += mp.getRemoteShares() ? " sharetarget=1" : " sharetarget=0";

        _go(cmd);
    }

	public InitSW(CmdCallBack c)
	{
		super(c);		
	}
	
	public InitSW(CmdCallBack c, Slot slot)
	{
		super(c, slot);
	}

	/**
	 * Distinct single-bit values, so several can be combined in one flags word.
	 */
	static final int NFKM_IWF_FIPS= 0x0001;
	static final int NFKM_IWF_RECOVERY = 0x0002;
	static final int NFKM_IWF_TOKPARAMS = 0x0004;
	static final int NFKM_IWF_PINRECOVERY = 0x0008;
	static final int NFKM_IWF_RTC = 0x0010;
	static final int NFKM_IWF_NVRAM = 0x0020;
	static final int NFKM_IWF_DSEE = 0x0040;
	static final int NFKM_IWF_DSEEALL = 0x0080;
	static final int NFKM_IWF_DEFAULTS = 0x0100;
	static final int NFKM_IWF_FTO = 0x0200;
}
