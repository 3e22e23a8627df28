/*
 * Builds and runs a single generateappkey text command, then returns the "ident" value from the
 * reply. One generate overload takes its options from an AppKeyGenProperty array and promotes at
 * most one passphrase into the inherited Passphrase field. The other takes them from this object's
 * public fields, omitting each null field. Both overloads finish in go(), which starts the
 * command, optionally sends a CLIENTID line, clears Passphrase and reads the ident.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;

class GenerateAppKey extends Command
{
    /**
     * A null in any of these fields leaves its key out of the command built by the field-based
     * generate(); printout shows it as "= null".
     */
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
     * Writes one line ".name= value" under a pushed indent and pops it, so the indent level is
     * unchanged after each field.
     */
    void printout(PrintoutContext pc, String name, Object value)
    {
	pc.pushIndent("."+name);
	if (value==null) 
	    pc.println("= null");
	else
	    pc.println("= "+value.toString());
	pc.popIndent();
    }


    public String go(String cmd,
		     M_ClientID cid,
		     M_KeyID logTokenId,
		     M_KeyID fipsKeyId,
		     M_KeyID fipsLtId)
	throws NFException
    {
	_go(cmd);
	// CLIENTID is sent only when a log token or a strict-FIPS key is given; fipsLtId alone never
	// triggers it. cid must then be non-null.
	if (logTokenId!=null || fipsKeyId!=null)
	    sendCommand("CLIENTID clientid="
			+Command.bin2Hex(cid.value)
			+(logTokenId==null ? ""
			  : " logtokenid="+logTokenId.value)
			+(fipsKeyId==null ? ""
			  : " fipskeyid="+fipsKeyId.value)
			+(fipsLtId==null ? ""
			  : " fipsltid="+fipsLtId.value));
	// Cleared once the command has been sent, so the next generate() with a passphrase property
	// does not hit the "already set" check.
	Passphrase = null;
	// The generated key's identifier is taken from the reply field named "ident".
	return getString("ident");
    }
    public String generate(M_ModuleID module, String esn, boolean importing, String appname,
			   NFKM_CardSetIdent ocs, M_ClientID cid, M_KeyID logTokenId,
			   M_KeyID fipsKeyId,
			   M_KeyID fipsLtId,
			   AppKeyGenProperty props[])
	throws NFException
    {
	// strictfips140=1 is derived only from fipsKeyId being present. Free-text values are
	// URL-encoded so embedded spaces cannot split the space-separated command.
	String cmd="generateappkey"
	    +(module==null ? "" : " module="+module.value)
	    +(esn==null ? "" : " esn="+URLEncoder.encode(esn))
	    +" import="+(importing?"1":"0")
	    +(fipsKeyId==null ? "" : " strictfips140=1")
	    +(ocs==null ? "" : " ocsid="+Command.bin2Hex(ocs.value))
	    +(appname==null ? "" : " appname="+URLEncoder.encode(appname));
	
	// Property values are appended after the fixed arguments in array order, each URL-encoded. A
	// property whose getPP() is non-null becomes the command's passphrase, and a second one aborts
	// before anything is sent.
	for(int i=0; i<props.length; ++i)
	{
	    String pp=props[i].getValue().getPP();	//Promote passphrase
	    if (Passphrase != null && pp != null)
		throw new nfkmCommunicationException("Passphrase already set when parsing property " + props[i].getName());
	    Passphrase = Passphrase==null ? pp : Passphrase;   	
	    cmd+=" "+props[i].getName() + "=" 
				  + URLEncoder.encode(props[i].getValue().internalValue());
	}
	return go(cmd, cid, logTokenId, fipsKeyId, fipsLtId);
    }

    /**
     * Field-based variant that sets no passphrase. With module 1, importing false and every other
     * argument and field null, it builds "generateappkey module=1 import=0". size is appended as
     * plain digits and recovery as 1 or 0; for example size 2048 with recovery TRUE adds "
     * size=2048 recovery=1".
     */
    public String generate(M_ModuleID module, String esn, boolean importing, String appname,
			   NFKM_CardSetIdent ocs, M_ClientID cid, M_KeyID logTokenId,
			   M_KeyID fipsKeyId,
			   M_KeyID fipsLtId)
	 throws NFException 
    {
	String cmd="generateappkey"
	    +(module==null ? "" : " module="+module.value)
	    +(esn==null ? "" : " esn="+URLEncoder.encode(esn))
	    +" import="+(importing?"1":"0")
	    +(fipsKeyId==null ? "" : " strictfips140=1")
	    +(ocs==null ? "" : " ocsid="+Command.bin2Hex(ocs.value))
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

	return go(cmd, cid, logTokenId, fipsKeyId, fipsLtId);
    }
    public GenerateAppKey(CmdCallBack cb) { super(cb); }
    /**
     * The Slot variant passes the slot to Command, and no other code in this class reads it.
     */
    public GenerateAppKey(CmdCallBack cb, Slot slot) { super(cb,slot); }
}
