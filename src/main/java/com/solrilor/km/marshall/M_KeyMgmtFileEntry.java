/*
 * Carries one typed entry of a key-management file, a type word followed by a byte block, written
 * and read in that order. When null, each field falls back to its own type's marshallNull and
 * printoutNull, and equality, hashing and cloning go through MarshallContext's generic helpers.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class M_KeyMgmtFileEntry implements Marshallable
{
    public M_Word type;
    public M_ByteBlock data;

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        if(type==null) M_Word.marshallNull(mc); else type.marshall(mc);
        if(data==null) M_ByteBlock.marshallNull(mc); else data.marshall(mc);
    }
    public void printout(PrintoutContext pc) {
        pc.pushIndent(".type");
        if(type==null) M_Word.printoutNull(pc); else type.printout(pc);
        pc.popIndent();
        pc.pushIndent(".data");
        if(data==null) M_ByteBlock.printoutNull(pc); else data.printout(pc);
        pc.popIndent();
    }
    public boolean equals(Object other){ return MarshallContext.equals(this,other); }
    public int hashCode(){ return MarshallContext.hashCode(this); }
    public Object clone(){ return MarshallContext.clone(this); }
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { throw new NullPointerException(); }
    public static void printoutNull(PrintoutContext pc) { throw new NullPointerException(); }

    public M_KeyMgmtFileEntry() {}

    /**
     * Reads type and then data, the same order marshall writes them, so the two must stay in step
     * for a marshalled entry to read back.
     */
    public M_KeyMgmtFileEntry(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        type = new M_Word(uc);
        data = new M_ByteBlock(uc);
    }

    /**
     * Only the type is wrapped in a new M_Word; the given byte block is stored as the same object.
     */
    public M_KeyMgmtFileEntry(long a_type, M_ByteBlock a_data) {
        this();
        type = new M_Word(a_type);
        data = a_data;
    }

}
