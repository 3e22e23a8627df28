/*
 * Wraps a bitmask of card-set options that is written to and read from a marshalling stream as one
 * word, with named single-bit constants and conversions between names and values. The long
 * constructor and the stream constructor both pass the value through check before storing it, so a
 * stored value holds only bits within FLAGS. Equality, hashing and cloning are delegated to
 * MarshallContext helpers.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_CardSet_flags implements Marshallable {
    static public final int f_Persistent = 1;
    static public final int f_NotPersistent = 2;
    static public final int f_PINRecoveryRequired = 4;
    static public final int f_PINRecoveryForbidden = 8;
    static public final int f_RemoteEnabled = 16;

    static public final long FLAGS = 31L;
    static public final long RESERVED = 4294967295L;
    static public final long PRESENT = 0L;

    // rejects negative values and any bits outside FLAGS
    private static final void check (long v) throws MarshallTypeError
    {
	// For example, 5 (Persistent plus PINRecoveryRequired) passes because 5 & ~31 is 0, while 32
	// fails.
	if ((v < 0) || (v & ~FLAGS) != 0)
	    throw new MarshallTypeError("NFKM_CardSet_flags contains unrecognized flags");
    }

    public void marshall(MarshallContext context) throws MarshallTypeError {
	context.stuffWord(value);
    }

    public void printout(PrintoutContext context) {
	// A combined value such as 3 prints as "= ??? 3", since toString names only single flags.
	context.println("= " + toString(value) + " " + value);
    }
    public static String toString (long v)
    {
	// Only a value equal to exactly one flag matches a case, so combinations and 0 fall through to
	// "???".
	switch ((int)v)
	{
	    case f_Persistent: return "Persistent";
	    case f_NotPersistent: return "NotPersistent";
	    case f_PINRecoveryRequired: return "PINRecoveryRequired";
	    case f_PINRecoveryForbidden: return "PINRecoveryForbidden";
	    case f_RemoteEnabled: return "RemoteEnabled";
	}
	return "???";
    }
    public static int toInt(String s)
    {
	if (s.compareTo("Persistent")==0) return f_Persistent;
	if (s.compareTo("NotPersistent")==0) return f_NotPersistent;
	if (s.compareTo("PINRecoveryRequired")==0) return f_PINRecoveryRequired;
	if (s.compareTo("PINRecoveryForbidden")==0) return f_PINRecoveryForbidden;
	if (s.compareTo("RemoteEnabled")==0) return f_RemoteEnabled;
	// 0xffffffff is the int -1, returned for any string that is not one of the names; matching is
	// case-sensitive.
	return 0xffffffff;
    }


    public boolean equals(Object o)
    {
	return MarshallContext.equals(this,o);
    }
    public int hashCode()
    {
	return MarshallContext.hashCode(this);
    }
    public Object clone()
    {
	return MarshallContext.clone(this);
    }
    public static void marshallNull(MarshallContext context) throws MarshallTypeError
    {
	throw new NullPointerException();
    }
    public static void printoutNull(PrintoutContext context)
    {
	throw new NullPointerException();
    }

    /**
     * Holds the flag bits and stays 0 when the no-argument constructor is used.
     */
    long value;

    public NFKM_CardSet_flags(long v) throws MarshallTypeError
    {
	check(v);
	value=v;
    }
    public NFKM_CardSet_flags()
    {
    }

    public NFKM_CardSet_flags(UnmarshallContext context) throws UnmarshallNoDataLeft, MarshallTypeError
    {
	// An unknown bit read from the stream raises MarshallTypeError instead of producing an object.
	long v = context.pullWord();
	check(v);
	value=v;
    }
}
