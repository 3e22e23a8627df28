/*
 * Carries one module's record as a length-prefixed, version-dependent structure. marshall first
 * writes a placeholder length word, then every field in a fixed order, then writes the real length
 * back into the placeholder and pads to a four-byte boundary. The unmarshalling constructor reads
 * that length to find where the record ends, reads the same fields in the same order, and treats
 * remaining bytes as the version-1 e4flags word. The field v chooses which layout marshall and
 * printout use. flags is checked on both paths against the upper sixteen bits, while state is only
 * passed to NFKM_ModuleState.toString for printing.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ASCIIString;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_ModuleInfo implements Marshallable
{
	/**
	 * The one named bit of flags, which sits in its upper sixteen bits; printout labels it
	 * ShareTarget.
	 */
	final static public int flags_ShareTarget = 0x00010000;
	/**
	 * Below 1, e4flags is neither written nor printed. Unmarshalling sets this to 1 only when
	 * bytes remain after intern.
	 */
	public int v;
	public M_ModuleID module;
	public NFKM_ChangeInfo change;
	public long state;
	/**
	 * Only bits within 0xffff0000 are accepted, and a negative value is also rejected.
	 */
	public long flags;
	/**
	 * A null array is written as a count of zero, and a null entry is written as a presence word
	 * of 0.
	 */
	public NFKM_SlotInfo[] slots;
	public NFKM_String esn;
	public M_Hash hkml;
	public NFKM_ModuleInternalDataPointer intern;
	public M_Word e4flags;


	/**
	 * Stores the array reference as given and returns this, so calls can be chained onto a
	 * constructor.
	 */
	public NFKM_ModuleInfo set_slots(NFKM_SlotInfo[] slots)
	{
		this.slots = slots;
		return this;
	}


	public void marshall(MarshallContext ctx) throws MarshallTypeError
	{
		// Remembers where the length word goes and writes 0 there for now; the real length is
		// filled in once the size of the fields is known.
		int startPos = ctx.getPos();
		ctx.stuffWord(0);
		if (module == null) M_ModuleID.marshallNull(ctx);
		else module.marshall(ctx);
		if (change == null) NFKM_ChangeInfo.marshallNull(ctx);
		else change.marshall(ctx);
		ctx.stuffWord(state);
		// Rejected here rather than written, for example flags 0x1, because 0x1 & ~0xffff0000 is
		// 1.
		if ( flags < 0 ) {
			throw new MarshallTypeError("Field flags of NFKM_ModuleInfo contains unrecognized flags");
		}
		if ( (flags & ~ 0xffff0000L) != 0 ) {
			throw new MarshallTypeError("Field flags of NFKM_ModuleInfo contains unrecognized flags");
		}
		ctx.stuffWord(flags);
		// A null slots array is written as count 0, so reading it back gives an empty array, not
		// null.
		int n_slots = slots == null ? 0 : slots.length;
		ctx.stuffWord(n_slots);
		for (int i = 0; i < n_slots; i++)
		{
			// Each entry is preceded by a presence word: 0 for null, or 1 followed by the slot
			// itself.
			if ( slots[i] == null ) ctx.stuffWord(0);
			else
			{
				ctx.stuffWord(1);
				slots[i].marshall(ctx);
			}
		}
		if (esn == null) M_ASCIIString.marshallNull(ctx);
		else esn.marshall(ctx);
		// hkml is required, unlike the other object fields, which fall back to their types' null
		// handlers.
		if (hkml == null) throw new MarshallTypeError("Field hkml of NFKM_ModuleInfo must not be null");
		else hkml.marshall(ctx);
		if (intern == null) NFKM_ModuleInternalDataPointer.marshallNull(ctx);
		else intern.marshall(ctx);
		// A version-0 record ends after intern. For example, if the fields after the length word
		// take 37 bytes, len is 37, 37 & 3 is 1, and 3 pad bytes follow. The length word records
		// 37, not 40.
		if (v<1) {
			int len = ctx.getPos() - startPos - 4;
			ctx.pushWordAtPos(len,startPos);
			if ((len & 3) != 0)
			{
				ctx.pad(4 - (len & 3));
			}
			return;
		}
		if (e4flags == null) M_Word.marshallNull(ctx);
		else e4flags.marshall(ctx);
		// Same length write-back and padding as the version-0 path, now counting e4flags as well.
		int len = ctx.getPos() - startPos - 4;
		ctx.pushWordAtPos(len,startPos);
		if ((len & 3) != 0)
		{
			ctx.pad(4 - (len & 3));
		}
	}


	public void printout(PrintoutContext ctx)
	{
		ctx.print(".v= ");
		ctx.print( v );
		ctx.println("");
		ctx.pushIndent(".module");
		if (module == null) M_ModuleID.printoutNull(ctx);
		else module.printout(ctx);
		ctx.popIndent();
		ctx.pushIndent(".change");
		if (change == null) NFKM_ChangeInfo.printoutNull(ctx);
		else change.printout(ctx);
		ctx.popIndent();
		ctx.println(".state= " + NFKM_ModuleState.toString(state) + " " + state);
		ctx.print(".flags= ");
		// The name is printed only for the ShareTarget bit; the full flags number always follows.
		if ( (flags & flags_ShareTarget) != 0 ) ctx.print("ShareTarget ");
		ctx.print(flags);
		ctx.println("");
		int n_slots = slots == null ? 0 : slots.length;
		ctx.println(".n_slots= " + n_slots);
		for (int i = 0; i < n_slots; i++)
		{
			ctx.pushIndent(".slots[" + i + "]");
			if (slots[i] != null) slots[i].printout(ctx);
			ctx.popIndent();
		}
		ctx.pushIndent(".esn");
		if (esn == null) M_ASCIIString.printoutNull(ctx);
		else esn.printout(ctx);
		ctx.popIndent();
		ctx.pushIndent(".hkml");
		hkml.printout(ctx);
		ctx.popIndent();
		ctx.pushIndent(".intern");
		if (intern == null) NFKM_ModuleInternalDataPointer.printoutNull(ctx);
		else intern.printout(ctx);
		ctx.popIndent();
		// Stops at the same point where marshall stops for version 0.
		if (v<1) return;
		ctx.pushIndent(".e4flags");
		if (e4flags == null) M_Word.printoutNull(ctx);
		else e4flags.printout(ctx);
		ctx.popIndent();
	}


	public boolean equals(Object b) { return MarshallContext.equals(this,b); }

	public int hashCode() { return MarshallContext.hashCode(this); }

	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext ctx) throws MarshallTypeError { throw new NullPointerException(); }

	public static void printoutNull(PrintoutContext ctx) { throw new NullPointerException(); }



	public NFKM_ModuleInfo()
	{
	}
	

	/**
	 * Reads fields in the order marshall writes them, and v stays 0 unless bytes remain after
	 * intern.
	 */
	public NFKM_ModuleInfo(UnmarshallContext ctx) throws UnmarshallNoDataLeft, MarshallTypeError
	{
		// endPos becomes the absolute end position of the record, measured after the length word has
		// been read.
		int endPos = (int) ctx.pullWord();
		endPos = endPos + ctx.getPos();
		module = new M_ModuleID(ctx);
		change = new NFKM_ChangeInfo(ctx);
		state = ctx.pullWord();
		flags = ctx.pullWord();
		if ( flags < 0 ) {
			throw new MarshallTypeError("Field flags of NFKM_ModuleInfo contains unrecognized flags");
		}
		if ( (flags & ~ 0xffff0000L) != 0 ) {
			throw new MarshallTypeError("Field flags of NFKM_ModuleInfo contains unrecognized flags");
		}
		// The array is sized from the count word before any slot is read. Each slot then has its
		// own presence word, and 0 leaves that entry null.
		int n_slots = (int) ctx.pullWord();
		slots = new NFKM_SlotInfo[n_slots];
		for (int i = 0; i < n_slots; i++)
			slots[i] = ctx.pullWord()==0 ? null : new NFKM_SlotInfo(ctx);
		esn = new NFKM_String(ctx);
		hkml = new M_Hash(ctx);
		intern = new NFKM_ModuleInternalDataPointer(ctx);
		// If no bytes are left for e4flags, this is a version-0 record. Otherwise v is set to 1.
		// setPos(endPos) moves past any trailing fields this class does not read.
		if(ctx.getPos() >= endPos) { ctx.setPos(endPos); ctx.skipPad(endPos); return; }
		// Reaching this line means data remains before endPos, so the record is treated as version
		// 1.
		v = 1;
		e4flags = new M_Word(ctx);
		ctx.setPos(endPos);
		ctx.skipPad(endPos);
	}


	/**
	 * Builds a version-0 record. slots is left null, so it is marshalled as count 0 unless
	 * set_slots is called.
	 */
	public NFKM_ModuleInfo(M_ModuleID module, NFKM_ChangeInfo change, long state, long flags, NFKM_String esn, M_Hash hkml, NFKM_ModuleInternalDataPointer intern)
	{
		this();
		this.v = 0;
		this.module = module;
		this.change = change;
		this.state = state;
		this.flags = flags;
		this.esn = esn;
		this.hkml = hkml;
		this.intern = intern;
	}


	/**
	 * Builds a version-1 record, wrapping the raw e4flags value in an M_Word so that marshall
	 * writes it.
	 */
	public NFKM_ModuleInfo(M_ModuleID module, NFKM_ChangeInfo change, long state, long flags, NFKM_String esn, M_Hash hkml, NFKM_ModuleInternalDataPointer intern, long e4flags)
	{
		this(module,change,state,flags,esn,hkml,intern);
		this.v = 1;
		this.e4flags = new M_Word(e4flags);
	}


}
