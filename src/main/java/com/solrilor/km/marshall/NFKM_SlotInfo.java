package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * What a smartcard slot holds. cardset is null unless the card belongs to a known set; it is
 * written after a presence word, 0 for null or 1 followed by the set. shareno is the card's number
 * within its set, partialtag the tag of a set still being written, and ecode an error code.
 * slotstate: 2 empty, 3 blank card, 4 admin card, 5 operator card, 6 unidentified card, 7 error,
 * 8 card of a set still being written.
 */
public class NFKM_SlotInfo implements Marshallable
{
	public long slotstate;
	public NFKM_CardSet cardset;
	public M_Word shareno;
	public M_Word partialtag;
	public long ecode;


	public void marshall(MarshallContext ctx) throws MarshallTypeError
	{
		ctx.stuffWord(slotstate);
		if (cardset == null) ctx.stuffWord(0);
		else
		{
			ctx.stuffWord(1);
			cardset.marshall(ctx);
		}
		if (shareno == null) M_Word.marshallNull(ctx);
		else shareno.marshall(ctx);
		if (partialtag == null) M_Word.marshallNull(ctx);
		else partialtag.marshall(ctx);
		ctx.stuffWord(ecode);
	}


	public void printout(PrintoutContext ctx)
	{
		String[] names = {"Empty", "Blank", "Admin", "Operator", "Unidentified", "Error", "Partial"};
		ctx.println(".slotstate= " + (slotstate >= 2 && slotstate <= 8 ? names[(int)slotstate-2]+" " : "") + slotstate);
		ctx.pushIndent(".cardset");
		if (cardset == null) ctx.println("= null");
		else cardset.printout(ctx);
		ctx.popIndent();
		ctx.pushIndent(".shareno");
		if (shareno == null) M_Word.printoutNull(ctx);
		else shareno.printout(ctx);
		ctx.popIndent();
		ctx.pushIndent(".partialtag");
		if (partialtag == null) M_Word.printoutNull(ctx);
		else partialtag.printout(ctx);
		ctx.popIndent();
		ctx.println(".ecode= " + ecode);
	}


	public boolean equals(Object b) { return MarshallContext.equals(this,b); }

	public int hashCode() { return MarshallContext.hashCode(this); }

	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }



	public NFKM_SlotInfo()
	{
	}
	

	public NFKM_SlotInfo(UnmarshallContext ctx) throws UnmarshallNoDataLeft, MarshallTypeError
	{
		slotstate = ctx.pullWord();
		cardset = ctx.pullWord()==0 ? null : new NFKM_CardSet(ctx);
		shareno = new M_Word(ctx);
		partialtag = new M_Word(ctx);
		ecode = ctx.pullWord();
	}


}
