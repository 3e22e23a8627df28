package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.PrintoutContext;

class EraseSW extends Command {
  void printout(PrintoutContext ctx) {
    super.printout(ctx);
  }

  /**
   *  Sends an erasesw command and returns the "string" value of the reply.
    */
  public String go() throws NFException {
    _go("erasesw");
	// The reply's "string" field is returned as it is.
	return getString("string");
  }

  public EraseSW(CmdCallBack cb) {
      super(cb);
  }

};
