/*
 * Runs subcommands in one generatekey session: CLIENTID, MAKEACL, MAKEFIPSAUTH, MAKEBLOBS and
 * RECORDKEY. The private go() starts the session on first use and sends each text line. For
 * commands that return an object, it wraps the reply's binary "data" field in UmCtx, which the
 * calling method then unmarshals. The public methods are synchronized because they share UmCtx and
 * the session. Both constructors clear StopOnDone, and unmarshalling or marshalling errors are
 * rethrown as nfkmCommunicationException.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.km.marshall.NFKM_Time;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ACL;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleCert;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

import java.net.URLEncoder;
import java.util.Date;

class GenerateKey extends Command
{
    static final int RecoveryDefault=0,
		     RecoveryRequired=1,
		     RecoveryDisabled=2,
		     RecoveryForbidden=3,
		     PublicKey=8,
		     DefOpPerms_Sign = 0x1002,
		     DefOpPerms_Verify = 0x200,
		     DefOpPerms_Encrypt = 0x480,
		     DefOpPerms_Decrypt = 0x500;

    /**
     * Holds the unmarshalling context of the most recent object reply; every call to go() replaces
     * it, with null for commands that return no object.
     */
    UnmarshallContext UmCtx;
    void printout(PrintoutContext pc)
    {
	super.printout(pc);
    }
    private final void go(String textCmd, boolean objCmd)
	throws NFException
    {
	// The session is opened lazily, so whichever public method is called first starts it.
	if(!isRunning())
	    _go("generatekey");
	sendCommand(textCmd);
	UmCtx = objCmd ? new UnmarshallContext(getBinary("data"))
		       : null;
    }
    public synchronized void setClientID(M_ClientID cid, M_KeyID fipsKeyId, M_KeyID fipsLtId) throws NFException
    {
	// cid must be non-null; the FIPS key and log token ids are appended only when given.
	go("CLIENTID clientid="+Command.bin2Hex(cid.value)
		 +(fipsKeyId==null ? "" : " fipskeyid="+fipsKeyId.value)
		 +(fipsLtId==null ? "" : " fipsltid="+fipsLtId.value),
	   false);
    }

    public synchronized M_ACL makeACL(int perms, int permsBase, int permsValid,
				      NFKM_CardSetIdent ocs, M_Hash seeInteg)
        throws NFException
    {
        // The permission flags, base and mask are sent as decimal integers.
        go("MAKEACL flags="+perms +
	   " permsbase=" + permsBase +
	   " permsmask=" + permsValid +
       	   (ocs==null ? "" : " ocsid="+Command.bin2Hex(ocs.value)) +
	   (seeInteg==null ? "" : " seeinteg="+Command.bin2Hex(seeInteg.value)),
           true);

	M_ACL acl=null;
        try
        {
            acl = new M_ACL(UmCtx);
        }
        catch(UnmarshallNoDataLeft e)
	{
            throw new nfkmCommunicationException("Error Unmarshalling M_ACL: " +
						 e.getMessage());
        }
	catch(MarshallTypeError e)
	{
	    throw new nfkmCommunicationException("Error Unmarshalling M_ACL: " +
						 e.getMessage());
	}
	return acl;
    }
    
    public synchronized M_CertificateList makeFipsAuth() throws NFException
    {
        go(
	   "MAKEFIPSAUTH",
           true);

	M_CertificateList cl=null;
        try
        {
            cl = new M_CertificateList(UmCtx);
        }
        catch(UnmarshallNoDataLeft e)
	{
            throw new nfkmCommunicationException("Error Unmarshalling M_CertificateList: " +
						 e.getMessage());
        }
	catch(MarshallTypeError e)
	{
	    throw new nfkmCommunicationException("Error Unmarshalling M_CertificateList: " +
						 e.getMessage());
	}
	return cl;
    }

    public synchronized NFKM_Key makeBlobs(M_KeyID privkey, M_KeyID pubKey, long flags,
					   NFKM_CardSetIdent ocs, M_KeyID logtokenid)
        throws NFException
    {
        // A missing private or public key is sent as id 0 rather than omitted.
        go("MAKEBLOBS flags="+flags +
	   " privkeyid=" + (privkey==null ? 0 : privkey.value) +
	   " pubkeyid=" + (pubKey==null ? 0 :pubKey.value) +
       	   (ocs==null ? "" : " ocsid="+Command.bin2Hex(ocs.value)) +
	   (logtokenid==null ? ""
	    : " logtokenid="+logtokenid.value),
           true);

	NFKM_Key key=null;
        try
        {
	    // The key is decoded from a fresh context over the reply's data rather than from UmCtx.
	    key=new NFKM_Key(new UnmarshallContext(getBinary("data")));
        }
        catch(UnmarshallNoDataLeft e)
	{
            throw new nfkmCommunicationException("Error Unmarshalling NFKM_Key: " +
						 e.getMessage());
        }
	catch(MarshallTypeError e)
	{
	    throw new nfkmCommunicationException("Error Unmarshalling NFKM_Key: " +
						 e.getMessage());
	}
	return key;
    }

    public synchronized void recordKey(NFKM_Key key, M_ModuleCert modcert,
				       M_ModuleID module, String esn)
        throws NFException
    {
	MarshallContext mc=new MarshallContext();
	try
	{
	    // With a module certificate, the caller's key object is modified in place: version 7,
	    // empty placeholder fields, the current time as gentime and zero limits. The certificate
	    // is then marshalled directly after the key into the same buffer.
	    if(modcert!=null)
	    {
		key.v=7;
		key.oldident=new NFKM_String("");
		key.kcmsg=new M_ByteBlock(new byte[0]);
		key.kcsig=new M_ByteBlock(new byte[0]);
		key.esn=new NFKM_String("");
		key.blobpubkml=new M_ByteBlock(new byte[0]);
		key.modcert=new M_ByteBlock(new byte[0]);
		key.gentime=new NFKM_Time(new Date());
		key.identseeinteg=new NFKM_String("");
		key.timelimit=new M_Word();
		key.pa_uselimit=new M_Word();
		key.modstatemsg=new M_ByteBlock(new byte[0]);
		key.modstatesig=new M_ByteBlock(new byte[0]);

		key.marshall(mc);
		modcert.marshall(mc);
	    }
	    else
	    {
		key.marshall(mc);
	    }
	}
	catch(MarshallTypeError e)
	{
	    throw new nfkmCommunicationException("Error marshalling NFKM_Key"
						 +(modcert==null
						   ? ": "
						   : ", M_ModuleCert cert: ")
						 +e.getMessage());
	}
	// The whole marshalled buffer, either key alone or key plus certificate, is sent hex-encoded
	// as one data argument.
	go("RECORDKEY data="+Command.bin2Hex(mc.getBytes())
	   +(module==null ? "" : " module="+module.value)
	   +(esn==null ? "" : " esn="+URLEncoder.encode(esn)),
	   false);
    }

    public GenerateKey()
    {
	super();
	StopOnDone=false;
    }
    public GenerateKey(CmdCallBack cb)
    {
	super(cb);
	StopOnDone=false;
    }
}
