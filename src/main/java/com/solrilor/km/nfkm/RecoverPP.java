/*
 * Builds a recoverpp command line that names a module by ID, by ESN or both, plus a multiple flag,
 * and hands it to the inherited _go.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class RecoverPP extends Command {
    void printout(PrintoutContext c) {
	super.printout(c);
    }

    /** Recovers the passphrase for an HSM. */
    public void go(M_ModuleID mid, String esn, boolean multiple) throws NFException {
	// Parts that are absent are dropped and the ESN is URL-encoded, so go(null, "A B", true)
	// yields "recoverpp esn=A+B multiple=1".
	String s = 
	    "recoverpp"
	    +(mid==null ? "" : " module="+mid.value)
	    +(esn==null ? "" : " esn="+URLEncoder.encode(esn))
	    +(multiple ? " multiple=1" : " multiple=0");
	_go(s);
    }

    public void go(boolean multiple) throws NFException {
	go(null,slot.getModule().getESN(),multiple);
    }

    public RecoverPP(CmdCallBack cb) {
	super(cb);
    }

    public RecoverPP(CmdCallBack cb,Slot s) {
	super(cb,s);
    }
}
