package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

/**
 * The public fields are read only by the generate overload that takes no property array. Any field
 * left null is left out of the command.
 */
class GenerateAppKey extends Command
{
    public String ident;
    public String plainname;
    public String type;
    public Integer size;
    public Boolean recovery;
    public String protect;
    public String x509country;
    public String x509dnscommon;
    public String x509email;
    public String x509locality;
    public String x509org;
    public String x509orgunit;
    public String x509province;
    public String iis34savefile;
    public String iis34convfile;
    public String iis34oldpin;
    public String nses35savefile;
    public String nses35oldpin;
    public String ssleaysavefile;
    public String ssleayconvfile;
    public String embedsavefile;
    public String embedconvfile;
    public String pemreadfile;
    public String blobsavefile;

    void printout(PrintoutContext pc)
    {
	printout(pc,"ident",ident);
	printout(pc,"plainname",plainname);
	printout(pc,"type",type);
	printout(pc,"size",size);
	printout(pc,"recovery",recovery);
	printout(pc,"protect",protect);
	printout(pc,"x509country",x509country);
	printout(pc,"x509dnscommon",x509dnscommon);
	printout(pc,"x509email",x509email);
	printout(pc,"x509locality",x509locality);
	printout(pc,"x509org",x509org);
	printout(pc,"x509orgunit",x509orgunit);
	printout(pc,"x509province",x509province);
	printout(pc,"iis34savefile",iis34savefile);
	printout(pc,"iis34convfile",iis34convfile);
	printout(pc,"iis34oldpin",iis34oldpin);
	printout(pc,"nses35savefile",nses35savefile);
	printout(pc,"nses35oldpin",nses35oldpin);
	printout(pc,"ssleaysavefile",ssleaysavefile);
	printout(pc,"ssleayconvfile",ssleayconvfile);
	printout(pc,"embedsavefile",embedsavefile);
	printout(pc,"embedconvfile",embedconvfile);
	printout(pc,"pemreadfile",pemreadfile);
	printout(pc,"blobsavefile",blobsavefile);
	super.printout(pc);
    }
    /**
     * Prints one field as ".name= value" on its own indent level; null prints as "= null".
     */
    void printout(PrintoutContext pc, String name, Object thing)
    {
	pc.pushIndent("."+name);
	if (thing==null) 
	    pc.println("= null");
	else
	    pc.println("= "+thing.toString());
	pc.popIndent();
    }


    public String go(String cmd,
		     M_ClientID cid,
		     M_KeyID logTokenId,
		     M_KeyID fs_nvtId,
		     M_KeyID fs_ksr)
	throws NFException
    {
	_go(cmd);
	// CLIENTID is sent only when a log token or a strict-FIPS key is given; fs_ksr alone never
	// triggers it. cid must then be non-null and an M_Hash, or the cast fails.
	if (logTokenId!=null || fs_nvtId!=null)
	    sendCommand("CLIENTID clientid="
			+Command.bin2Hex(((M_Hash)cid).value)
			+(logTokenId==null ? ""
			  : " logtokenid="+((M_Word)logTokenId).value)
			+(fs_nvtId==null ? ""
			  : " fipskeyid="+((M_Word)fs_nvtId).value)
			+(fs_ksr==null ? ""
			  : " fipsltid="+((M_Word)fs_ksr).value));
	// Cleared once the command is sent so a passphrase is not reused by later calls.
	Passphrase = null;
	return getString("ident");
    }
    public String generate(M_ModuleID module, String esn, boolean importing, String appname,
			   NFKM_CardSetIdent ocs, M_ClientID cid, M_KeyID logTokenId,
			   M_KeyID fs_nvtId,
			   M_KeyID fs_ksr,
			   AppKeyGenProperty b[])
	throws NFException
    {
	// strictfips140=1 is derived only from fs_nvtId being present. Free-text values are
	// URL-encoded so embedded spaces cannot split the space-separated command.
	String cmd="generateappkey"
	    +(module==null ? "" : " module="+((M_Word)module).value)
	    +(esn==null ? "" : " esn="+URLEncoder.encode(esn))
	    +" import="+(importing?"1":"0")
	    +(fs_nvtId==null ? "" : " strictfips140=1")
	    +(ocs==null ? "" : " ocsid="+Command.bin2Hex(((M_Hash)ocs).value))
	    +(appname==null ? "" : " appname="+URLEncoder.encode(appname));
	
	// At most one property may supply a passphrase. A second non-null one throws before anything
	// is sent.
	for(int i=0; i<b.length; ++i)
	{
	    String pp=b[i].getValue().getPP();	//Promote passphrase
	    if (Passphrase != null && pp != null)
		throw new nfkmCommunicationException("Passphrase already set when parsing property " + b[i].getName());
	    Passphrase = Passphrase==null ? pp : Passphrase;   	
	    // Only the value is URL-encoded; the property name is sent as is.
	    cmd+=" "+b[i].getName() + "=" 
				  + URLEncoder.encode(b[i].getValue().internalValue());
	}
	return go(cmd, cid, logTokenId, fs_nvtId, fs_ksr);
    }

    /**
     * Builds the command from the public fields instead of a property array, each one emitted only
     * when non-null.
     */
    public String generate(M_ModuleID module, String esn, boolean importing, String appname,
			   NFKM_CardSetIdent ocs, M_ClientID cid, M_KeyID logTokenId,
			   M_KeyID fs_nvtId,
			   M_KeyID fs_ksr)
	 throws NFException 
    {
	String cmd="generateappkey"
	    +(module==null ? "" : " module="+((M_Word)module).value)
	    +(esn==null ? "" : " esn="+URLEncoder.encode(esn))
	    +" import="+(importing?"1":"0")
	    +(fs_nvtId==null ? "" : " strictfips140=1")
	    +(ocs==null ? "" : " ocsid="+Command.bin2Hex(((M_Hash)ocs).value))
	    +(ident==null ? "" : " ident="+URLEncoder.encode(ident))
	    +(plainname==null ? "" : " plainname="+URLEncoder.encode(plainname))
	    +(appname==null ? "" : " appname="+URLEncoder.encode(appname))
	    +(type==null ? "" : " type="+URLEncoder.encode(type))
	    +(size==null ? "" : " size="+size)
	    +(recovery==null ? "" : " recovery="+(recovery.booleanValue()?"1":"0"))
	    +(protect==null ? "" : " protect="+URLEncoder.encode(protect))
	    +(x509country==null ? "" : " x509country="+URLEncoder.encode(x509country))
	    +(x509dnscommon==null ? "" : " x509dnscommon="+URLEncoder.encode(x509dnscommon))
	    +(x509email==null ? "" : " x509email="+URLEncoder.encode(x509email))
	    +(x509locality==null ? "" : " x509locality="+URLEncoder.encode(x509locality))
	    +(x509org==null ? "" : " x509org="+URLEncoder.encode(x509org))
	    +(x509orgunit==null ? "" : " x509orgunit="+URLEncoder.encode(x509orgunit))
	    +(x509province==null ? "" : " x509province="+URLEncoder.encode(x509province))
	    +(iis34savefile==null ? "" : " iis34savefile="+URLEncoder.encode(iis34savefile))
	    +(iis34convfile==null ? "" : " iis34convfile="+URLEncoder.encode(iis34convfile))
	    +(iis34oldpin==null ? "" : " iis34oldpin="+URLEncoder.encode(iis34oldpin))
	    +(nses35savefile==null ? "" : " nses35savefile="+URLEncoder.encode(nses35savefile))
	    +(nses35oldpin==null ? "" : " nses35oldpin="+URLEncoder.encode(nses35oldpin))
	    +(ssleaysavefile==null ? "" : " ssleaysavefile="+URLEncoder.encode(ssleaysavefile))
	    +(ssleayconvfile==null ? "" : " ssleayconvfile="+URLEncoder.encode(ssleayconvfile))
	    +(embedsavefile==null ? "" : " embedsavefile="+URLEncoder.encode(embedsavefile))
	    +(embedconvfile==null ? "" : " embedconvfile="+URLEncoder.encode(embedconvfile))
	    +(pemreadfile==null ? "" : " pemreadfile="+URLEncoder.encode(pemreadfile))
	    +(blobsavefile==null ? "" : " blobsavefile="+URLEncoder.encode(blobsavefile));

	return go(cmd, cid, logTokenId, fs_nvtId, fs_ksr);
    }
    public GenerateAppKey(CmdCallBack cb) { super(cb); }
    public GenerateAppKey(CmdCallBack cb, Slot slot) { super(cb,slot); }
}
