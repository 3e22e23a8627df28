package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.PrintoutContext;

/** Command to delete operator card set.
 */
class EraseOCS extends Command {
  void printout(PrintoutContext ctx) {
    super.printout(ctx);
  }

  /** Sends a discardocs command for the supplied cardset.
    * 
    * @param cardset identifier of cardset to delete
    */
	public void go(NFKM_CardSetIdent cardset) throws NFException {
		String scmd;	
		// The cardset must be non-null. Its hash value is sent as hex.
		scmd = "discardocs ocsid=" + bin2Hex(((M_Hash)cardset).value);
		_go(scmd);
		}

  public EraseOCS(CmdCallBack cb) {
      super(cb);
  }

};
