/*
 * Wraps a module flag word whose only recognised bit is ShareTarget, 0x10000, and checks values
 * before storing them. The long constructor and the unmarshalling constructor both run check,
 * while marshall writes the stored value unchanged. toString and toInt map between that single bit
 * and its name.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_ModuleInfo_flags implements Marshallable
{
	final static public int f_ShareTarget                    = 0x00010000;
	/**
	 * The only accepted bit, so check passes just 0 and 0x10000.
	 */
	final static public long FLAGS                           = 0x00010000L;
	final static public long RESERVED                        = 0xFFFF0000L;
	final static public long PRESENT                         = 0x00000000L;
	long value;


	/**
	 * 0x20000 lies within RESERVED but still fails here, because 0x20000 & ~0x10000 is non-zero.
	 * Negative values also fail.
	 */
	private final static void check(long v) throws MarshallTypeError 
	{
		if ( v < 0 ) {
			throw new MarshallTypeError("NFKM_ModuleInfo_flags contains unrecognized flags");
		}
		if ( (v & ~FLAGS) != 0 ) {
			throw new MarshallTypeError("NFKM_ModuleInfo_flags contains unrecognized flags");
		}
	}


	public void marshall(MarshallContext ctx) throws MarshallTypeError
	{
		ctx.stuffWord(value);
	}


	public void printout(PrintoutContext ctx)
	{
		ctx.println( "= " + toString(value) + " " + value );
	}


	/**
	 * Zero or any other value besides 0x10000 gives "???".
	 */
	public static String toString(long n)
	{
		switch ( (int) n )
		{
			case f_ShareTarget: return "ShareTarget";
		}
		return "???";
	}


	/**
	 * Returns -1 for any name other than the exact string "ShareTarget".
	 */
	public static int toInt(String sym)
	{
		if ( sym.compareTo("ShareTarget") == 0 ) return f_ShareTarget;
		return -1;
	}


	public boolean equals(Object b) { return MarshallContext.equals(this,b); }

	public int hashCode() { return MarshallContext.hashCode(this); }

	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }



	public NFKM_ModuleInfo_flags(long init) throws MarshallTypeError 
	{
		check ( init );
		this.value = init;
	}


	public NFKM_ModuleInfo_flags()
	{
	}
	

	public NFKM_ModuleInfo_flags(UnmarshallContext ctx) throws UnmarshallNoDataLeft, MarshallTypeError
	{
		long v = ctx.pullWord();
		check(v);
		value = v;
	}


}
