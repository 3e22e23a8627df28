/*
 * Represents a card record, marshalled as a length-prefixed, word-aligned block: a size word, then
 * name, cardset, index, flags and intern, then padding to a multiple of 4 bytes. The unmarshall
 * constructor reads the size first. After reading the fields it moves to the end that the size
 * marks, so any unread bytes inside the block are skipped. flags_RecoverablePIN is the only flag
 * that printout names.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_Card implements Marshallable
{
    /**
     * Format version. Only printout reads it; marshall ignores it, the unmarshall constructor
     * leaves it at its default, and the field constructor sets it to 0.
     */
    public int v;

    public NFKM_UTF8String name;
    public NFKM_CardSetIdent cardset; 
    public M_Word index;
    public long flags;
    public NFKM_CardInternalDataPointer intern;    


       public static final int flags_RecoverablePIN=0x1;

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        // A zero word is written as a placeholder for the block length and is overwritten at
        // size_pos once all fields are written.
        int size_pos=mc.getPos();
        mc.stuffWord(0);
        if(name==null) NFKM_UTF8String.marshallNull(mc); else name.marshall(mc);
        if(cardset==null) throw new MarshallTypeError("Field cardset of NFKM_Card must not be null");
        cardset.marshall(mc);
        if(index==null) M_Word.marshallNull(mc); else index.marshall(mc);
        // flags must fit in an unsigned 32-bit word, so a value such as 0x100000000, or any
        // negative value, is rejected before it is written.
        if(flags<0 || (flags & 0xffffffff00000000l) != 0) throw new MarshallTypeError("Field flags of NFKM_Card contains unrecognized flags");
        mc.stuffWord(flags);
        if(intern==null) NFKM_CardInternalDataPointer.marshallNull(mc); else intern.marshall(mc);
        // The length excludes the 4-byte size word itself. For a 10-byte body, len&3 is 2 and 2
        // padding bytes follow, so the next item starts word-aligned.
        int len=mc.getPos()-size_pos-4;
        mc.pushWordAtPos(len, size_pos);
        if((len&3) != 0) mc.pad(4-(len&3));
    }
    public void printout(PrintoutContext pc) {
        pc.print(".v= ");
        pc.print(v);
        pc.println("");
        pc.pushIndent(".name");
        if(name==null) NFKM_UTF8String.printoutNull(pc); else name.printout(pc);
        pc.popIndent();
        pc.pushIndent(".cardset");
        cardset.printout(pc);
        pc.popIndent();
        pc.pushIndent(".index");
        if(index==null) M_Word.printoutNull(pc); else index.printout(pc);
        pc.popIndent();
        pc.print(".flags= ");
        if((flags & flags_RecoverablePIN)!=0) pc.print("RecoverablePIN ");
        pc.print(flags);
        pc.println("");
        pc.pushIndent(".intern");
        if(intern==null) NFKM_CardInternalDataPointer.printoutNull(pc); else intern.printout(pc);
        pc.popIndent();
    }
    public boolean equals(Object other){ return MarshallContext.equals(this,other); }
    public int hashCode(){ return MarshallContext.hashCode(this); }
    public Object clone(){ return MarshallContext.clone(this); }
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { throw new NullPointerException(); }
    public static void printoutNull(PrintoutContext pc) { throw new NullPointerException(); }

    public NFKM_Card() {}

    public NFKM_Card(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        int swidth=(int)uc.pullWord();
        // posaftermarsh is where the block ends according to the stored length; it is used to jump
        // past any trailing bytes and padding.
        int posaftermarsh=uc.getPos()+swidth;
        name = new NFKM_UTF8String(uc);
        cardset = new NFKM_CardSetIdent(uc);
        index = new M_Word(uc);
        flags = uc.pullWord();
        if(flags<0 || (flags & 0xffffffff00000000l) != 0) throw new MarshallTypeError("Field flags of NFKM_Card contains unrecognized flags");
        intern = new NFKM_CardInternalDataPointer(uc);
        uc.setPos(posaftermarsh);
        uc.skipPad(posaftermarsh);
    }

    public NFKM_Card(NFKM_UTF8String a_name, NFKM_CardSetIdent a_cardset, long a_index, long a_flags, NFKM_CardInternalDataPointer a_intern) {
        this();
        v=0;
        name = a_name;
        cardset = a_cardset;
        index = new M_Word(a_index);
        flags = a_flags;
        intern = a_intern;
    }

}
