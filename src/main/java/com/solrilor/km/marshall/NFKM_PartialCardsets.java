/*
 * Marshals the card sets still being written as one word holding the count, followed by each
 * member's own encoding, and the unmarshalling constructor reads that same layout back. equals,
 * hashCode and clone go through MarshallContext rather than comparing fields here.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * The card sets still being written: a count, then each NFKM_PartialCardset. A null array is
 * written as a zero count and reads back as an empty array.
 */
public class NFKM_PartialCardsets implements Marshallable
{
	public NFKM_PartialCardset[] pcs;


	public void marshall(MarshallContext ctx) throws MarshallTypeError
	{
		int n_pcs = pcs == null ? 0 : pcs.length;
		ctx.stuffWord(n_pcs);
		for (int i = 0; i < n_pcs; i++)
		{
			// The count word is already in ctx when this throws, so a failed call leaves part of
			// an encoding behind.
			if (pcs[i] == null) throw new MarshallTypeError("Member "+i+" of field pcs of NFKM_PartialCardsets must not be null");
			pcs[i].marshall(ctx);
		}
	}


	public void printout(PrintoutContext ctx)
	{
		int n_pcs = pcs == null ? 0 : pcs.length;
		ctx.println(".n_pcs= " + n_pcs);
		for (int i = 0; i < n_pcs; i++)
		{
			ctx.pushIndent(".pcs[" + i + "]");
			pcs[i].printout(ctx);
			ctx.popIndent();
		}
	}


	public boolean equals(Object b) { return MarshallContext.equals(this,b); }

	public int hashCode() { return MarshallContext.hashCode(this); }

	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }



	public NFKM_PartialCardsets()
	{
	}
	

	public NFKM_PartialCardsets(UnmarshallContext ctx) throws UnmarshallNoDataLeft, MarshallTypeError
	{
		// The count word, cast to int, sizes the array. Each member constructor then pulls its own
		// bytes, so members come back in the order marshall wrote them, and short input ends in
		// UnmarshallNoDataLeft.
		int n_pcs = (int) ctx.pullWord();
		pcs = new NFKM_PartialCardset[n_pcs];
		for (int i = 0; i < n_pcs; i++)
			pcs[i] = new NFKM_PartialCardset(ctx);
	}


}
