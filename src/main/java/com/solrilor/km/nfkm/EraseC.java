/*
 * Erases a card: go builds an erasecard command from the optional module, ESN and slot and the
 * required card ic, sends it through _go, and, when a FIPS key is given, follows it with a
 * CLIENTID command.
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

class EraseC extends Command {
  void printout(PrintoutContext ctx) {
    super.printout(ctx);
  }

  public void go(
                        
    M_ModuleID module,
    String esn,
    M_SlotID slotID,              
    M_Word ic,
	M_ClientID cid,
	M_KeyID fipskey,
	M_KeyID fipsltid
	) throws NFException {
    _go("erasecard" +
                  ((module==null)?"":" module="+module.value) +               
                  ((esn==null) ? "" : (" esn="+URLEncoder.encode(esn))) +
                  ((slotID==null)?"":" slot="+slotID.value) +
                                " ic="+ic.value+
								    (fipskey == null?"":" strictfips140=1"));
	// Runs under the same condition that added strictfips140=1, and reads cid and fipsltid only
	// here, so both must be non-null whenever fipskey is.
	if (fipskey != null ) {
		sendCommand("CLIENTID clientid="+bin2Hex(cid.value) + " fipskeyid=" + fipskey.value + " fipsltid=" +  fipsltid.value);
	}

  }
  
  public EraseC(CmdCallBack cb) {
    super(cb);
  }

};
