/*
 * Sends query and save commands through one "getinfo" command session and unmarshals the replies
 * into NFKM and nFast marshall types. Each public method builds a keyword plus space-separated
 * key=value arguments and passes it to go. It then reads named reply fields such as "data",
 * "numobjects" or "string" through the inherited getters. Binary replies are parsed from the
 * shared UmCtx field. The methods are synchronized, so a command and the reading of its reply
 * finish before another call starts. Marshalling errors are rethrown as nfkmCommunicationException
 * naming the type.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_KeyIdent;
import com.solrilor.km.marshall.NFKM_ModuleInfo;
import com.solrilor.km.marshall.NFKM_PartialCardsets;
import com.solrilor.km.marshall.NFKM_SlotInfo;
import com.solrilor.km.marshall.NFKM_WorldInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

import java.net.URLEncoder;

class GetInfo extends Command
{
	
	/**
	 * Name of the system property that saveExistingObjects sets to the token file path reported in
	 * the reply.
	 */
	static final String NFAST_NFKM_TOKENSFILE_VAR = "NFAST_NFKM_TOKENSFILE";
		
	/**
	 * Replaced by every call that reads a binary reply, so it only ever holds the context of the
	 * latest reply.
	 */
	UnmarshallContext UmCtx;
	NFKM_PartialCardsets pcs;
	
	void printout(PrintoutContext ctx)
	{
		super.printout(ctx);
	}
	
	/**
	 * Starts the "getinfo" session only when it is not already running, so the first query opens
	 * it and later queries reuse it; the command string is then sent within that session.
	 */
	private final void go(String str) throws NFException
	{
		if(isRunning() == false)
			_go("getinfo");
		
		sendCommand(str);
	}
	
	/**
	 * Returns an argument fragment for the optional partial card sets: empty for null, otherwise
	 * the marshalled bytes as hex after " data=". The leading space lets callers append it
	 * straight after the keyword or the other arguments.
	 */
	private final String partialCardSetData(NFKM_PartialCardsets p)  throws NFException
	{
		if(p == null)
			return "";
		
		MarshallContext MCtx = new MarshallContext();
		try
		{
			p.marshall(MCtx);
		}
		catch (MarshallTypeError e)
		{
			throw new nfkmCommunicationException("Error marshalling NFKM_PartialCardsets: "+e.getMessage());
		}
		
		return " data="+Command.bin2Hex(MCtx.getBytes());
						
	}
	
	/**
	 * With pcs null the command is just "WORLDINFO"; the "data" reply field is read as one
	 * marshalled NFKM_WorldInfo.
	 */
	public synchronized NFKM_WorldInfo getWorldInfo(NFKM_PartialCardsets pcs) throws NFException
	{
		String cmd = "WORLDINFO"+partialCardSetData(pcs);
		go(cmd);
		UmCtx = new UnmarshallContext(getBinary("data"));
		NFKM_WorldInfo w = null;
		
		try 
		{
			w = new NFKM_WorldInfo(UmCtx);
		}
		catch(UnmarshallNoDataLeft e)
		{
			throw new nfkmCommunicationException("Error Unmarshalling NFKM_WorldInfo: "+e.getMessage());
		}
        catch(MarshallTypeError e)
        {
            throw new nfkmCommunicationException("Error Unmarshalling NFKM_WorldInfo: "+e.getMessage());
        }

		return w;
	}
	
	public synchronized NFKM_ModuleInfo getModuleInfo(M_ModuleID m, String esn, NFKM_PartialCardsets pcs) throws NFException 
	{
		NFKM_ModuleInfo mi = null;
		
		String cmd = "MODULEINFO";
		// Each optional argument is appended only when non-null, and the ESN is URL-encoded;
		// module 1 with no ESN and no card sets gives "MODULEINFO module=1".
		cmd += m == null ? "" : " module="+m.value;
		cmd += esn == null ? "" : " esn="+URLEncoder.encode(esn);
		cmd += partialCardSetData(pcs);
		
		go(cmd);
		
		UmCtx = new UnmarshallContext(getBinary("data"));

		try 
		{
			mi = new NFKM_ModuleInfo(UmCtx);
		}
		catch(UnmarshallNoDataLeft E)
		{
			throw new nfkmCommunicationException("Error Unmarshalling NFKM_ModuleInfo: "+E.getMessage());
		}
        catch(MarshallTypeError e)
        {
            throw new nfkmCommunicationException("Error Unmarshalling NFKM_ModuleInfo: "+e.getMessage());
        }
        
		return mi;			
	}
	
	public synchronized NFKM_SlotInfo getSlotInfo(M_ModuleID m, String esn, M_SlotID sl, NFKM_PartialCardsets pcs) throws NFException 
	{
		NFKM_SlotInfo si = null;
		
		String cmd = "SLOTINFO";
		cmd += m == null ? "" : " module="+m.value;
		cmd += esn == null ? "" : " esn="+URLEncoder.encode(esn);
		// Same pattern as getModuleInfo with an optional slot added; module 1 and slot 0 give
		// "SLOTINFO module=1 slot=0".
		cmd += sl == null ? "" : " slot="+sl.value;
		cmd += partialCardSetData(pcs);
		
		go(cmd);
		
		UmCtx = new UnmarshallContext(getBinary("data"));

		try 
		{
			si = new NFKM_SlotInfo(UmCtx);
		} 
		catch(UnmarshallNoDataLeft E)
		{
			throw new nfkmCommunicationException("Error Unmarshalling NFKM_SlotInfo: "+E.getMessage());
		}
        catch(MarshallTypeError e)
        {
            throw new nfkmCommunicationException("Error Unmarshalling NFKM_SlotInfo: "+e.getMessage());
        }

        
		return si;			
	}

	public synchronized NFKM_CardSet[] getCardSets(NFKM_CardSetIdent cs) throws NFException 
	{
		NFKM_CardSet[] sets = null;
		
		String cmd = "CARDINFO";
		// A null identifier sends a bare "CARDINFO" with no ocsid argument.
		cmd += cs == null ? "" : " ocsid="+Command.bin2Hex(cs.value);
		
		go(cmd);
				
		UmCtx = new UnmarshallContext(getBinary("data"));

		try 
		{
			// The count comes from the separate "numobjects" field, and that many card sets are
			// read in turn from the one data buffer. A count of zero yields an empty array, and a
			// count larger than the buffer holds ends in UnmarshallNoDataLeft.
			int numobjects = getInt("numobjects");
			sets = new NFKM_CardSet[numobjects];
			for(int i = 0; i < numobjects; i++)
				sets[i] = new NFKM_CardSet(UmCtx);
		} 
		catch(UnmarshallNoDataLeft E)
		{
			throw new nfkmCommunicationException("Error Unmarshalling NFKM_CardSet: "+E.getMessage());
		}
        catch(MarshallTypeError e)
        {
			throw new nfkmCommunicationException("Error Unmarshalling NFKM_CardSet: "+e.getMessage());
        }

		return sets;			
	}
	
	public synchronized NFKM_KeyIdent[] listKeys(String appname) throws NFException
	{
		NFKM_KeyIdent[] ki = null;
		
		String cmd = "KEYLIST";
		// The application name is appended as given, without encoding; "simple" gives "KEYLIST
		// appname=simple".
		cmd += appname	== null ? "" : " appname="+appname;
		
		go(cmd);
				
		UmCtx = new UnmarshallContext(getBinary("data"));

		try 
		{
			int numobjects = getInt("numobjects");
			ki = new NFKM_KeyIdent[numobjects];
			
            for(int i = 0; i < numobjects; i++)
				ki[i] = new NFKM_KeyIdent(UmCtx);

		} 
		catch(UnmarshallNoDataLeft E)
		{
			throw new nfkmCommunicationException("Error Unmarshalling NFKM_KeyIdent: "+E.getMessage());
		}
        catch(MarshallTypeError e)
        {
            throw new nfkmCommunicationException("Error Unmarshalling NFKM_KeyIdent: "+e.getMessage());
        }

		return ki;
	}
	
	public synchronized NFKM_Key[] getKeys(String appname, String ident, boolean summary) throws NFException
	{
		NFKM_Key[] ki = null;
		
		// summary picks the keyword, KEYSUMMARY when true and KEYINFO when false. Both replies are
		// read as a counted list of NFKM_Key, the same way listKeys reads its list.
		String cmd = summary ? "KEYSUMMARY" : "KEYINFO";
		cmd += appname	== null ? "" : " appname="+appname;
		cmd += ident == null ? "" : " keyident="+ident;
		
		go(cmd);
				
		UmCtx = new UnmarshallContext(getBinary("data"));

		try 
		{
			int numobjects = getInt("numobjects");
			ki = new NFKM_Key[numobjects];
			
            for(int i = 0; i < numobjects; i++)
				ki[i] = new NFKM_Key(UmCtx);

		} 
		catch(UnmarshallNoDataLeft E)
		{
			throw new nfkmCommunicationException("Error Unmarshalling NFKM_Key: "+E.getMessage());
		}
        catch(MarshallTypeError e)
        {
            throw new nfkmCommunicationException("Error Unmarshalling NFKM_Key: "+e.getMessage());
        }
			
		return ki;
	}
	
	public synchronized String getKeyAppDesc(String appname) throws NFException
	{
		// Unlike the other queries, appname= is always sent, empty when appname is null. The reply
		// is read as text from the "string" field rather than unmarshalled.
		String cmd = "KEYAPPDESC appname="+(appname == null ? "" : appname);
		go(cmd);
		return getString("string");
	}

    public synchronized String getKeyInfoX(String appname, String ident) throws NFException
    {
        // Both arguments are always present, so a null name and ident give "KEYINFOX appname=
        // keyident=".
        String cmd = "KEYINFOX appname="+(appname == null ? "" : appname)+" keyident="+(ident == null ? "" : ident);
        go(cmd);
        return getString("string");
    }

	public synchronized M_Certificate getDelgCert(int ent) throws NFException
	{
		M_Certificate cert = null;
		// The integer goes straight into the enum argument, so 3 gives "DELGCERT enum=3".
		String cmd = "DELGCERT enum="+ent;
		
		go(cmd);
		
		UmCtx = new UnmarshallContext(getBinary("data"));
		try
		{
			cert = new M_Certificate(UmCtx);
		}
		catch(UnmarshallNoDataLeft E)
		{
			throw new nfkmCommunicationException("Error Unmarshalling M_Certificate: "+E.getMessage());	
		}
        catch(MarshallTypeError e)
        {
            throw new nfkmCommunicationException("Error Unmarshalling M_Certificate: "+e.getMessage());
        }
			
		return cert;
	}
	
	public synchronized M_ClientID saveExistingObjects(boolean saveExisting) throws NFException
	{
		M_ClientID cid = null;
		String cmd = "STARTEXISTING";
		cmd += saveExisting ? " saveexisting=1" : " saveexisting=0";
		
		go(cmd);
		
		String f = getString("tokenfile");
		
		// An empty tokenfile leaves the system property untouched and makes the method return
		// null. Otherwise the path is set in NFAST_NFKM_TOKENSFILE, and the client id is read from
		// the reply field named by CLIENTID in lower case.
		if(f.equals("") == false)
		{
			System.setProperty(NFAST_NFKM_TOKENSFILE_VAR, f);
			cid = new M_ClientID();
			cid.value = getBinary(CLIENTID.toLowerCase());
		}
		return cid;
	}
	
	public synchronized void saveExistingObject(M_ModuleID m, String esn, M_Hash h, M_KeyID k) throws NFException 
	{
		String cmd = "SAVEOBJ";
		cmd += m == null ? "" : " module="+m.value;
		cmd += esn == null ? "" : " esn="+URLEncoder.encode(esn);
		// The hash and key id travel together: when h is given, k must be non-null too, because
		// its value is read. When h is null neither is sent. No reply field is read afterwards.
		cmd += h == null ? "" : " objecthash="+Command.bin2Hex(h.value)+" keyid="+k.value;
		
		go(cmd);
	}
	
	public GetInfo(CmdCallBack c)
	{
		super(c);
		StopOnDone=false;
	}
	
    public GetInfo()
    {
        super();
        StopOnDone=false;
    }

}
