package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

/** Command to erase a module.
  * <br>
  * The module may be specified by module id and/or by esn.
 */
class EraseModule extends Command {
  void printout(PrintoutContext ctx) {
    super.printout(ctx);
  }

  /** Sends an erasemodule command.
    * <br>
    * @param module identifier of module on which to perform this operation, or null
    * @param esn esn of module on which to perform this operation, or null
    */
	public void go(M_ModuleID module, String esn) throws NFException {
    	String scmd = "erasemodule" ;
    	// With both null the bare erasemodule is sent. Only esn is URL-encoded; the module id is a
    	// plain number.
    	if (!(module == null)) scmd += " module=" + module.value;
    	if (!(esn == null)) scmd += " esn=" + URLEncoder.encode(esn);

    	_go(scmd);
		}

  public EraseModule(CmdCallBack cb) {
      super(cb);
  }

};
