package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class CreateOCS extends Command {
  void printout(PrintoutContext ctx) {
    super.printout(ctx);
  }
  
  /** Sends a createocs command. The module may be given by module id
    * and/or by ESN.
    * @param remote sets the remote attribute of the cardset
    * @param fipskey if not null, strictfips140 is requested and a CLIENTID command is sent
    * @return the ident of the new cardset
    */
  public NFKM_CardSetIdent go(M_ModuleID module,
					   String esn,
                       int k,
                       int n,
                       boolean persistent,
                       int timeout,
                       boolean recovery,boolean remote,String name,M_ClientID cid,M_KeyID fipskey,M_KeyID fipsltid)
				   throws NFException
	{
    // Optional fields are left out when null. esn and name are URL-encoded so spaces cannot split
    // the space-separated command. persistent, recovery and remote are always sent as 0 or 1.
    _go("createocs" +
			  ((module==null)?"":" module="+module.value) +
			  ((esn==null) ? "" : (" esn="+URLEncoder.encode(esn))) +
			  " k="+k+" n="+n+
			  (persistent ? " persistent=1" : " persistent=0") +
			  " timeout="+timeout+
			  ((name==null)?"":(" name="+URLEncoder.encode(name)))+
			  (fipskey == null?"":" strictfips140=1") +
                          (recovery ? " recovery=1" : " recovery=0") +
  			  (remote ? " remote=1" : " remote=0"));
			// CLIENTID follows createocs. cid and fipsltid are dereferenced, so they must be
			// non-null whenever fipskey is.
			if (fipskey != null ) {
				sendCommand("CLIENTID clientid="+bin2Hex(cid.value) + " fipskeyid=" + fipskey.value + " fipsltid=" +  fipsltid.value);
		}
	    return parseReply();
  }

  /**
    * Shorthand version of the other go call. This version of go issues the
    * command on the module from which the supplied slot was extracted, using
    * that module's ESN. See the other go method for the other arguments.
    */
   public NFKM_CardSetIdent go(
 					   int k,
                       int n,
                       boolean persistent,
                       int timeout,
                       boolean recovery,boolean remote,String name,M_ClientID cid,M_KeyID fipskey,M_KeyID fipsltid)
				   throws NFException
	{
    // No module id is passed, so the module is picked by the slot module's ESN alone.
    return go(null,slot.getModule().getESN(),
			 k,n,persistent,timeout,recovery,remote,name,cid,fipskey,fipsltid);
  }

    private final NFKM_CardSetIdent parseReply() throws NFException  {
    NFKM_CardSetIdent ocsident=new NFKM_CardSetIdent();
    
    ocsident.value = getBinary("ocsid");
    
    return ocsident;
  }

  public CreateOCS(CmdCallBack cb) {
      super(cb);
  }

  public CreateOCS(CmdCallBack cb,Slot cardSlot) {
      super(cb,cardSlot);
  }
  
};
