/*
 * Builds a replaceacs command line that names a module by ID and/or ESN, followed by k and n, and
 * passes it to the inherited _go.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class ReplaceACS extends Command {
    void printout(PrintoutContext c) {
	super.printout(c);
    }

    /** Generates a new ACS on an HSM */
    public void go(M_ModuleID mid, String esn, int k, int n) throws NFException {
	// k and n are always appended as given, so go(null, "E", 2, 3) yields "replaceacs esn=E k=2
	// n=3".
	String s = 
	    "replaceacs"
	    +(mid==null ? "" : " module="+mid.value)
	    +(esn==null ? "" : " esn="+URLEncoder.encode(esn))
	    +" k=" + k
	    +" n=" + n;
	_go(s);
    }

    public void go(int k, int n) throws NFException {
	go(null,slot.getModule().getESN(),k,n);
    }

    public ReplaceACS(CmdCallBack cb) {
	super(cb);
    }

    public ReplaceACS(CmdCallBack cb, Slot s) {
	super(cb,s);
    }
}
