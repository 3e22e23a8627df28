package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.PrintoutContext;

/** Command to discard keys.
 */
class EraseKey extends Command {
  void printout(PrintoutContext ctx) {
    super.printout(ctx);
  }

  /** Sends a discardkey command.
    * <br>
    * @param appname application name of the key, or null
    * @param keyident identifier of the key, or null
    */
  public void go(
                                       String appname,
									   String keyident)
                                       throws NFException {
	 String scmd = "discardkey";
	 // Either part may be omitted; with both null the bare discardkey is sent. Values are appended
	 // as given.
	 if (!(appname == null)) scmd += " appname=" + appname;
	 if (!(keyident == null)) scmd += " keyident=" + keyident ;

    _go(scmd);
	}

  public EraseKey(CmdCallBack cb) {
      super(cb);
  }

};
