/*
 * Stands for a field with no wire content: it takes zero bytes inside any enclosing record,
 * printout emits only an empty line, and both null forms throw NullPointerException.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Carries no data. Marshalling writes nothing and unmarshalling reads nothing, so all instances
 * compare equal and share one hash.
 */
public class NFKM_WorldInternalDataPointer implements Marshallable
{

	public void marshall(MarshallContext ctx) throws MarshallTypeError
	{
	}


	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public void printout(PrintoutContext ctx)
	{
		ctx.println("");
	}


	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }

	public boolean equals(Object x)
	{
		// Equality depends on type alone, since there is no field to compare, so an instance of a
		// subclass also counts as equal.
		if ( !(x instanceof NFKM_WorldInternalDataPointer) ) return false;
		return true;
	}


	public int hashCode()
	{
		// A constant hash keeps hashCode consistent with the type-only equals.
		return 46;
	}


	public Object clone()
	{
		return new NFKM_WorldInternalDataPointer();
	}


	public NFKM_WorldInternalDataPointer()
	{
	}
	

	public NFKM_WorldInternalDataPointer(UnmarshallContext ctx) throws UnmarshallNoDataLeft
	{
	}


}
