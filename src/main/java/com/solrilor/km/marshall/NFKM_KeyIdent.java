/*
 * Holds a key identity as two NFKM_String values, appname then ident, and turns it into the
 * marshalled form, back from it, and into an indented text printout. The unmarshalling constructor
 * reads the two strings in the same order that marshall writes them, so the two must change
 * together. Equality, hashing and cloning are handed to MarshallContext.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ASCIIString;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_KeyIdent implements Marshallable
{
	public NFKM_String appname;
	public NFKM_String ident;


	public void marshall(MarshallContext ctx) throws MarshallTypeError
	{
		// A null field goes to M_ASCIIString's null handler instead of being skipped.
		if (appname == null) M_ASCIIString.marshallNull(ctx);
		else appname.marshall(ctx);
		if (ident == null) M_ASCIIString.marshallNull(ctx);
		else ident.marshall(ctx);
	}


	/**
	 * Each field is printed under its own indent label, and a null field goes to M_ASCIIString's
	 * printout handler.
	 */
	public void printout(PrintoutContext ctx)
	{
		ctx.pushIndent(".appname");
		if (appname == null) M_ASCIIString.printoutNull(ctx);
		else appname.printout(ctx);
		ctx.popIndent();
		ctx.pushIndent(".ident");
		if (ident == null) M_ASCIIString.printoutNull(ctx);
		else ident.printout(ctx);
		ctx.popIndent();
	}


	public boolean equals(Object b) { return MarshallContext.equals(this,b); }

	public int hashCode() { return MarshallContext.hashCode(this); }

	public Object clone() { return MarshallContext.clone(this); }

	/**
	 * Used when an enclosing record's NFKM_KeyIdent field is null; this always throws
	 * NullPointerException, so such a field cannot be written as null.
	 */
	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }



	public NFKM_KeyIdent()
	{
	}
	

	/**
	 * Reads appname before ident to match marshall; running out of data raises
	 * UnmarshallNoDataLeft.
	 */
	public NFKM_KeyIdent(UnmarshallContext ctx) throws UnmarshallNoDataLeft, MarshallTypeError
	{
		appname = new NFKM_String(ctx);
		ident = new NFKM_String(ctx);
	}


	/**
	 * Stores both references as given, without copying them.
	 */
	public NFKM_KeyIdent(NFKM_String appname, NFKM_String ident)
	{
		this();
		this.appname = appname;
		this.ident = ident;
	}


}
