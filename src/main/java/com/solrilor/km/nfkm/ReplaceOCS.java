/*
 * Builds a replaceocs command line that names a module by ID and/or ESN and passes it to the
 * inherited _go. The three-argument constructor also hands a card set identity to the superclass.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class ReplaceOCS extends Command {
    void printout(PrintoutContext c) {
	super.printout(c);
    }

    /** Generates a new OCS for an HSM */
    public void go(M_ModuleID mid, String esn) throws NFException {
	String s = 
	    "replaceocs"
	    +(mid==null ? "" : " module="+mid.value)
	    +(esn==null ? "" : " esn="+URLEncoder.encode(esn));
	_go(s);
    }

    /**
     * Targets the module of the inherited slot by its ESN only, so module= is left out of the
     * command.
     */
    public void go() throws NFException {
	go(null,slot.getModule().getESN());
    }

    public ReplaceOCS(CmdCallBack cb) {
	super(cb);
    }

    public ReplaceOCS(CmdCallBack cb, Slot slot, NFKM_CardSetIdent cs) {
	super(cb, slot, cs);
    }
}
