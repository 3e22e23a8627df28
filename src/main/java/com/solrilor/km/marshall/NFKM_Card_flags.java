/*
 * Wraps a one-word flag set for a single card whose only defined bit is RecoverablePIN, and reads
 * and writes it through the marshalling contexts. Both value-setting constructors run check first,
 * so only 0 or 1 can be stored.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_Card_flags implements Marshallable {
    static public final int f_RecoverablePIN = 1;

    static public final long FLAGS = 1L;
    static public final long RESERVED = 4294967295L;
    static public final long PRESENT = 0L;

    // rejects negative values and any bits outside FLAGS
    private static final void check (long v) throws MarshallTypeError
    {
	// With FLAGS equal to 1, only 0 and 1 are accepted; for example, 2 fails because 2 & ~1 is 2.
	if ((v < 0) || (v & ~FLAGS) != 0)
	    throw new MarshallTypeError("NFKM_Card_flags contains unrecognized flags");
    }

    public void marshall(MarshallContext context) throws MarshallTypeError {
	context.stuffWord(value);
    }

    public void printout(PrintoutContext context) {
	context.println("= " + toString(value) + " " + value);
    }
    public static String toString (long v)
    {
	// The value 0 has no case here and prints as "???".
	switch ((int)v)
	{
	    case f_RecoverablePIN: return "RecoverablePIN";
	}
	return "???";
    }
    public static int toInt(String s)
    {
	if (s.compareTo("RecoverablePIN")==0) return f_RecoverablePIN;
	// Unknown or differently cased names give 0xffffffff, which is the int -1.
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

    public NFKM_Card_flags(long v) throws MarshallTypeError
    {
	check(v);
	value=v;
    }
    public NFKM_Card_flags()
    {
    }

    public NFKM_Card_flags(UnmarshallContext context) throws UnmarshallNoDataLeft, MarshallTypeError
    {
	long v = context.pullWord();
	check(v);
	value=v;
    }
}
