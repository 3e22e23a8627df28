/*
 * Wraps a key's flag word, in which each named constant is one bit, and checks that no bit outside
 * the known set is present. A checked value comes only from the long constructor or the
 * unmarshalling constructor, both of which run check before storing. The no-argument constructor
 * leaves the value at zero, and marshall writes whatever is stored. toString and toInt translate
 * between a single flag bit and its name, and printout shows both that name and the number.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_Key_flags implements Marshallable
{
	final static public int f_RecoveryEnabled                = 0x00000001;
	final static public int f_RecoveryDisabled               = 0x00000002;
	final static public int f_HasCertificate                 = 0x00000004;
	final static public int f_PublicKey                      = 0x00000008;
	final static public int f_ProtectionModule               = 0x00000010;
	final static public int f_ProtectionCardSet              = 0x00000020;
	final static public int f_ProtectionNoKey                = 0x00000040;
	final static public int f_SEEAppKey                      = 0x00000080;
	final static public int f_TimeLimit                      = 0x00000100;
	final static public int f_SEEAppKeyHashAndMech           = 0x00000200;
	final static public int f_PerAuthUseLimit                = 0x00000400;
	final static public int f_NVMemBlob                      = 0x00000800;
	final static public int f_NVMemBlobX                     = 0x00001000;
	/**
	 * The OR of all thirteen flag bits, 0x1 through 0x1000, which gives 0x1FFF.
	 */
	final static public long FLAGS                           = 0x00001FFFL;
	final static public long PRESENT                         = 0x00000000L;
	/**
	 * Holds the whole flag combination; more than one bit may be set.
	 */
	long value;


	/**
	 * Rejects negative values and any bit outside FLAGS. For example, 0x2000 & ~0x1FFF is 0x2000,
	 * which is non-zero, so it throws. 0x0005 passes.
	 */
	private final static void check(long v) throws MarshallTypeError 
	{
		if ( v < 0 ) {
			throw new MarshallTypeError("NFKM_Key_flags contains unrecognized flags");
		}
		if ( (v & ~FLAGS) != 0 ) {
			throw new MarshallTypeError("NFKM_Key_flags contains unrecognized flags");
		}
	}


	/**
	 * Writes the stored word without calling check again.
	 */
	public void marshall(MarshallContext ctx) throws MarshallTypeError
	{
		ctx.stuffWord(value);
	}


	public void printout(PrintoutContext ctx)
	{
		ctx.println( "= " + toString(value) + " " + value );
	}


	/**
	 * Matches only values equal to exactly one flag. A combination such as 0x5, or zero, gives
	 * "???". The cast to int drops high bits, so 0x100000001L prints as "RecoveryEnabled".
	 */
	public static String toString(long n)
	{
		switch ( (int) n )
		{
			case f_RecoveryEnabled: return "RecoveryEnabled";
			case f_RecoveryDisabled: return "RecoveryDisabled";
			case f_HasCertificate: return "HasCertificate";
			case f_PublicKey: return "PublicKey";
			case f_ProtectionModule: return "ProtectionModule";
			case f_ProtectionCardSet: return "ProtectionCardSet";
			case f_ProtectionNoKey: return "ProtectionNoKey";
			case f_SEEAppKey: return "SEEAppKey";
			case f_TimeLimit: return "TimeLimit";
			case f_SEEAppKeyHashAndMech: return "SEEAppKeyHashAndMech";
			case f_PerAuthUseLimit: return "PerAuthUseLimit";
			case f_NVMemBlob: return "NVMemBlob";
			case f_NVMemBlobX: return "NVMemBlobX";
		}
		return "???";
	}


	/**
	 * Matches exact, case-sensitive names and returns -1 for anything else. A null sym throws
	 * NullPointerException.
	 */
	public static int toInt(String sym)
	{
		if ( sym.compareTo("RecoveryEnabled") == 0 ) return f_RecoveryEnabled;
		if ( sym.compareTo("RecoveryDisabled") == 0 ) return f_RecoveryDisabled;
		if ( sym.compareTo("HasCertificate") == 0 ) return f_HasCertificate;
		if ( sym.compareTo("PublicKey") == 0 ) return f_PublicKey;
		if ( sym.compareTo("ProtectionModule") == 0 ) return f_ProtectionModule;
		if ( sym.compareTo("ProtectionCardSet") == 0 ) return f_ProtectionCardSet;
		if ( sym.compareTo("ProtectionNoKey") == 0 ) return f_ProtectionNoKey;
		if ( sym.compareTo("SEEAppKey") == 0 ) return f_SEEAppKey;
		if ( sym.compareTo("TimeLimit") == 0 ) return f_TimeLimit;
		if ( sym.compareTo("SEEAppKeyHashAndMech") == 0 ) return f_SEEAppKeyHashAndMech;
		if ( sym.compareTo("PerAuthUseLimit") == 0 ) return f_PerAuthUseLimit;
		if ( sym.compareTo("NVMemBlob") == 0 ) return f_NVMemBlob;
		if ( sym.compareTo("NVMemBlobX") == 0 ) return f_NVMemBlobX;
		return -1;
	}


	public boolean equals(Object b) { return MarshallContext.equals(this,b); }

	public int hashCode() { return MarshallContext.hashCode(this); }

	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }



	public NFKM_Key_flags(long init) throws MarshallTypeError 
	{
		check ( init );
		this.value = init;
	}


	public NFKM_Key_flags()
	{
	}
	

	/**
	 * The word is checked before it is stored, so a bad value fails construction with
	 * MarshallTypeError.
	 */
	public NFKM_Key_flags(UnmarshallContext ctx) throws UnmarshallNoDataLeft, MarshallTypeError
	{
		long v = ctx.pullWord();
		check(v);
		value = v;
	}


}
