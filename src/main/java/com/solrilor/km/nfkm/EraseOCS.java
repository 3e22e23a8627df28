package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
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
		// The cardset must be non-null. Its hash value is sent as hex.
		_go("discardocs ocsid=" + bin2Hex(cardset.value));
		}

  public EraseOCS(CmdCallBack cb) {
      super(cb);
  }

};
