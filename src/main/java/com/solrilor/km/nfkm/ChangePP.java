/*
 * Sends a changepp command line, built from optional module, esn and slot values plus a required
 * ic value, through the inherited Command._go.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class ChangePP extends Command {

    void printout(PrintoutContext ctx) {
	super.printout(ctx);
    }

    public void go(
		   M_ModuleID module,
		   String esn,
		   M_SlotID slot,
		   M_Word ic) throws NFException
    {
	// Each null optional argument drops its field, and esn is URL-encoded so it holds no spaces;
	// module 1, slot 0, ic 3 gives "changepp module=1 slot=0 ic=3".
	_go ("changepp"+(module == null ? "" : 
		         " module="+module.value)+
	                 (esn == null ? "" : " esn="+URLEncoder.encode(esn))+	
		         (slot == null ? "" :  " slot="+slot.value)+
		         " ic="+ic.value);
    }

    public ChangePP(CmdCallBack c) {
	super (c);
    }
}
