/*
 * Fetches and validates application key generation properties for the parent AppKeyGenerator over
 * the Command text protocol. go() starts a genkeyprops session and parses the returned line list
 * into AppKeyGenProperty objects. check() sends one CHECK line carrying every current value. It
 * then applies the two lists in the reply: list 0 updates menu option validity in place, and list
 * 1 becomes the InvalidPropValue result. The constructor clears StopOnDone, and check() throws
 * unless the session that go() opened is still running.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

class GenKeyProps extends Command 
{
    private AppKeyGenerator parent;
    void printout(PrintoutContext pc)
    {
	super.printout(pc);
    }
    
    /** Generate fresh property defaults */
    AppKeyGenProperty[] go() throws NFException
    {
	this._go("genkeyprops appname=" + parent.getAppName() +
		 " import=" + (parent.isImporting()?"1":"0"));
	String lines[]=getList();
	Vector v=new Vector();
	int lp=0;
	String sa[]=new String[2];
	// Each property starts with two name/description lines, split by parseKeyGenProps into sa[0]
	// and sa[1], followed by type-specific lines. "option" adds none, "file" one, "entry" three,
	// and "menu" a run of option lines, so lp must advance by exactly those counts to stay
	// aligned.
	while(lp<lines.length)
	{
	    parseKeyGenProps(lines[lp++], sa);
	    String name=sa[0];
	    String desc=sa[1];
	    parseKeyGenProps(lines[lp++], sa);
	    String type=sa[0];
	    String typedesc=sa[1];
	    PropValue pv;
	    if(type.equals("option"))
		pv=new PropValueBoolean(typedesc);
	    else if (type.equals("entry"))
		pv=new PropValueString(typedesc,
				       lines[lp++].trim(),
				       lines[lp++].trim(),
				       lines[lp++].trim());
	    else if (type.equals("file"))
		pv=new PropValueFilename(typedesc, lines[lp++].trim());
	    else if (type.equals("menu"))
	    {
		Vector mo=new Vector();
		// A menu ends at the first line that does not parse into two fields; lp is not advanced
		// past it, so that line becomes the next property's name line.
		while(lp<lines.length && parseKeyGenProps(lines[lp],sa)==2)
		{
		    mo.add(new MenuOption(sa[0],sa[1]));
		    ++lp;
		}
		MenuOption options[]=new MenuOption[mo.size()];
		mo.toArray(options);
		pv=new PropValueMenu(typedesc,options);
	    }
	    else
		throw new nfkmCommunicationException("Bad GenKeyProperty type: "
						     + type);
	    v.add(new AppKeyGenProperty(name,desc,pv));
	}
	AppKeyGenProperty ret[]=new AppKeyGenProperty[v.size()];
	v.toArray(ret);
	return ret;
    }

    InvalidPropValue[] check(AppKeyGenProperty[] p) throws NFException
    {
	if (!isRunning())
	    throw new RuntimeException("ASSERT: in GenKeyProps.check() but the nfkmcmdadp has stopped.");

	String cmd="CHECK";
	for(int i=0; i<p.length; ++i)
	{
	    // At most one property may carry a passphrase; a second non-null getPP() aborts before
	    // anything is sent.
	    String pp=p[i].getValue().getPP();
	    if (Passphrase != null && pp != null) 
		throw new nfkmCommunicationException("Passphrase already set when parsing property " + p[i].getName());
	    Passphrase = Passphrase==null 
		         ? pp
	                 : Passphrase;
	    cmd+=" "+p[i].getName()+"="
		+URLEncoder.encode(p[i].getValue().internalValue());
	}
	sendCommand(cmd);
	// Clearing after the send means a later check() starts with no passphrase, so its duplicate
	// test does not trip on this call's value.
	Passphrase=null;

	Vector v[]=getLists();
	if(v.length != 2)
	    throw new nfkmCommunicationException("Expecting 2 lists from genkeyprops CHECK not "+v.length);

	// Update the property values according the the menu "valid"
	// information in list 0;
	String mv[]=new String[v[0].size()];
	v[0].toArray(mv);
	// Each list-0 line is a menu property name followed by the names of its valid options. Names
	// are matched without regard to case.
	for(int i=0; i<mv.length; ++i)
	{
	    StringTokenizer st=new StringTokenizer(mv[i]);
	    if (st.countTokens()==0)
		throw new nfkmCommunicationException("Empty menu list from genkeyprops CHECK");
	    String pName=(String)st.nextElement();
	    int pIdx;
	    for(pIdx=0; pIdx<p.length && !p[pIdx].getName().equalsIgnoreCase(pName); ++pIdx);
	    if (pIdx==p.length)
		throw new nfkmCommunicationException("Unknown property name "+pName+" from genkeyprops CHECK");
	    if(!(p[pIdx].getValue() instanceof PropValueMenu))
		throw new nfkmCommunicationException("property name "+pName
						     +" not of type menu, returned from genkeyprops CHECK");
	    PropValueMenu pvm=(PropValueMenu)p[pIdx].getValue();
	    boolean mayReselect=true;
	    pvm.disable();
	    MenuOption valid[]=pvm.getOptions();
	    while(st.hasMoreElements())
	    {
		String oName=(String)st.nextElement();
		int oIdx;
		for (oIdx=0; oIdx<valid.length && !valid[oIdx].getName().equalsIgnoreCase(oName); ++oIdx);
		if (oIdx==valid.length)
		    throw new nfkmCommunicationException("Unknown menu option name "+oName+" from genkeyprops CHECK");
		valid[oIdx].valid=true;
		// Reselection happens at most once per menu, on the first listed option. For options
		// [a,b,c] with b selected and the line "m a b", b is not yet marked valid when a is
		// processed, so the selection moves to a.
		if(mayReselect && !valid[pvm.value].isValid())
		{
		    pvm.value=oIdx;
		    mayReselect=false;
		}
	    }
	}
	// Convert list 1 into the invalid properties table.
	mv=new String[v[1].size()];
	v[1].toArray(mv);
	InvalidPropValue ipv[]=new InvalidPropValue[mv.length];
	String sa[]=new String[2];
	for(int i=0; i<mv.length; ++i)
	{
	    AppKeyGenProperty prop=null;
	    parseKeyGenProps(mv[i],sa);
	    // "*" reports a problem not tied to any property, and its entry gets a null property;
	    // other names are looked up through the parent, not the array p.
	    if(!sa[0].equals("*") && (prop=parent.getProperty(sa[0]))==null)
		throw new nfkmCommunicationException("Bad property name "+sa[0]+" returned from genkeyprops CHECK.");
	    ipv[i]=new InvalidPropValue(prop,sa[1]);
	}
	return ipv;
    }
    public GenKeyProps(AppKeyGenerator parent, CmdCallBack cb) { super(cb); StopOnDone=false; this.parent=parent; }
}
