/*
 * Pairs a required M_Hash h with an M_Word tag, and marshalls, unmarshalls and prints them in that
 * order. The unmarshalling constructor reads h and then tag, matching marshall. Equality, hashing
 * and cloning go through MarshallContext.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_PartialCardset implements Marshallable
{
	public M_Hash h;
	public M_Word tag;


	/**
	 * A null h stops marshalling with MarshallTypeError, while a null tag is passed to
	 * M_Word.marshallNull.
	 */
	public void marshall(MarshallContext ctx) throws MarshallTypeError
	{
		if (h == null) throw new MarshallTypeError("Field h of NFKM_PartialCardset must not be null");
		else h.marshall(ctx);
		if (tag == null) M_Word.marshallNull(ctx);
		else tag.marshall(ctx);
	}


	public void printout(PrintoutContext ctx)
	{
		ctx.pushIndent(".h");
		h.printout(ctx);
		ctx.popIndent();
		ctx.pushIndent(".tag");
		if (tag == null) M_Word.printoutNull(ctx);
		else tag.printout(ctx);
		ctx.popIndent();
	}


	public boolean equals(Object b) { return MarshallContext.equals(this,b); }

	public int hashCode() { return MarshallContext.hashCode(this); }

	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }



	public NFKM_PartialCardset()
	{
	}
	

	/**
	 * Reads h first and then tag, the same order that marshall writes them.
	 */
	public NFKM_PartialCardset(UnmarshallContext ctx) throws UnmarshallNoDataLeft, MarshallTypeError
	{
		h = new M_Hash(ctx);
		tag = new M_Word(ctx);
	}


	/**
	 * Wraps the raw tag number in an M_Word, so marshall writes it as a word after the hash.
	 */
	public NFKM_PartialCardset(M_Hash h, long tag)
	{
		this();
		this.h = h;
		this.tag = new M_Word(tag);
	}


}
