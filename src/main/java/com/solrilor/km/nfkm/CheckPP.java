/*
 * Builds a checkpp command line from the same optional module, esn and slot values and required ic
 * value, and runs it through Command._go.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class CheckPP extends Command {

    void printout(PrintoutContext ctx) {
	super.printout(ctx);
    }

    public void go(
		   M_ModuleID module,
		   String esn,
		   M_SlotID slot,
		   M_Word ic) throws NFException
    {
	// Fields appear in fixed order, each null optional one omitted; with only ic 7 the line is
	// "checkpp ic=7".
	_go ("checkpp"+(module == null ? "" : 
		        " module="+module.value)+
	                 (esn == null ? "" : " esn="+URLEncoder.encode(esn))+
		         (slot == null ? "" :  " slot="+slot.value)+
		         " ic="+ic.value);
    }

    public CheckPP(CmdCallBack c) {
	super (c);
    }
}
