/*
 * Lists the module states as consecutive numbers 1 through 12, and converts them to and from their
 * names and the marshalled word. NFKM_ModuleInfo prints its state field through toString here.
 * check accepts every value, so both constructors store whatever they are given, narrowed to int.
 * Equality, hashing and cloning are handed to MarshallContext.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_ModuleState implements Marshallable
{
	final static public int Unknown                     = 0x00000001;
	final static public int Usable                      = 0x00000002;
	final static public int MaintMode                   = 0x00000003;
	final static public int Uninitialized               = 0x00000004;
	final static public int Factory                     = 0x00000005;
	final static public int Foreign                     = 0x00000006;
	final static public int AccelOnly                   = 0x00000007;
	final static public int Failed                      = 0x00000008;
	final static public int Unchecked                   = 0x00000009;
	final static public int InitMode                    = 0x0000000a;
	final static public int PreInitMode                 = 0x0000000b;
	final static public int UnusedTableEntry            = 0x0000000c;
	/**
	 * One past the last state, 0xd or 13; it has no name in toString or toInt.
	 */
	final static public int LIMIT                       = 0x0000000d;
	/**
	 * Stored as int, so the constructors drop any bits above 32.
	 */
	int value;


	/**
	 * Its body is empty, so out-of-range states such as 0 or 13 are stored and later print as
	 * "???".
	 */
	private static final void check(final long v) throws MarshallTypeError 
	{
	}


	public void marshall(final MarshallContext ctx) throws MarshallTypeError
	{
		ctx.stuffWord(value);
	}


	public void printout(final PrintoutContext ctx)
	{
		ctx.println( "= " + toString(value) + " " + value );
	}


	/**
	 * The cast to int happens before matching, so 0x100000002L prints as "Usable". The values 0,
	 * LIMIT and any other unlisted number give "???".
	 */
	public static String toString(final long n)
	{
		switch ( (int) n )
		{
			case Unknown: return "Unknown";
			case Usable: return "Usable";
			case MaintMode: return "MaintMode";
			case Uninitialized: return "Uninitialized";
			case Factory: return "Factory";
			case Foreign: return "Foreign";
			case AccelOnly: return "AccelOnly";
			case Failed: return "Failed";
			case Unchecked: return "Unchecked";
			case InitMode: return "InitMode";
			case PreInitMode: return "PreInitMode";
			case UnusedTableEntry: return "UnusedTableEntry";
		}
		return "???";
	}


	/**
	 * Exact, case-sensitive match. "LIMIT" and any unknown name return -1.
	 */
	public static int toInt(final String sym)
	{
		if ( sym.compareTo("Unknown") == 0 ) return Unknown;
		if ( sym.compareTo("Usable") == 0 ) return Usable;
		if ( sym.compareTo("MaintMode") == 0 ) return MaintMode;
		if ( sym.compareTo("Uninitialized") == 0 ) return Uninitialized;
		if ( sym.compareTo("Factory") == 0 ) return Factory;
		if ( sym.compareTo("Foreign") == 0 ) return Foreign;
		if ( sym.compareTo("AccelOnly") == 0 ) return AccelOnly;
		if ( sym.compareTo("Failed") == 0 ) return Failed;
		if ( sym.compareTo("Unchecked") == 0 ) return Unchecked;
		if ( sym.compareTo("InitMode") == 0 ) return InitMode;
		if ( sym.compareTo("PreInitMode") == 0 ) return PreInitMode;
		if ( sym.compareTo("UnusedTableEntry") == 0 ) return UnusedTableEntry;
		return -1;
	}


	public boolean equals(final Object b) { return MarshallContext.equals(this,b); }

	public int hashCode() { return MarshallContext.hashCode(this); }

	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }



	/**
	 * For example, 0x100000002L is stored as 2 after narrowing.
	 */
	public NFKM_ModuleState(final long init) throws MarshallTypeError 
	{
		check ( init );
		this.value = (int) init;
	}


	public NFKM_ModuleState()
	{
	}
	

	/**
	 * Reads one word and narrows it to int. Running out of data raises UnmarshallNoDataLeft.
	 */
	public NFKM_ModuleState(final UnmarshallContext ctx) throws UnmarshallNoDataLeft, MarshallTypeError
	{
		long v = ctx.pullWord();
		check(v);
		value = (int) v;
	}


}
