/*
 * Holds a key-management file record, converts it to and from a marshalled byte stream, and prints
 * it field by field. marshall writes magic, timehigh, timelow, an entry count and then each
 * M_KeyMgmtFileEntry in turn. The UnmarshallContext constructor reads them back in that same
 * order, so the two must change together. equals, hashCode and clone are delegated to
 * MarshallContext's generic helpers rather than coded per field.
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

public class M_KeyMgmtFile implements Marshallable
{
    public M_Hash magic;
    public M_Word timehigh;
    public M_Word timelow;
    public M_KeyMgmtFileEntry [] entries;

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        // magic has no null fallback, unlike the two time words, so a missing hash fails
        // marshalling here before anything is written.
        if(magic==null) throw new MarshallTypeError("Field magic of M_KeyMgmtFile must not be null");
        magic.marshall(mc);
        if(timehigh==null) M_Word.marshallNull(mc); else timehigh.marshall(mc);
        if(timelow==null) M_Word.marshallNull(mc); else timelow.marshall(mc);
        // A null entries array is written as a count of 0 with no members, so it unmarshalls back
        // as an empty array, not null.
        int i, n_entries=entries==null ? 0 : entries.length;
        mc.stuffWord(n_entries);
        for(i=0;i<n_entries;i++) {
            if(entries[i]==null) throw new MarshallTypeError("Member "+i+" of field entries of M_KeyMgmtFile must not be null");
            entries[i].marshall(mc);
        }
    }
    public void printout(PrintoutContext pc) {
        pc.pushIndent(".magic");
        magic.printout(pc);
        pc.popIndent();
        pc.pushIndent(".timehigh");
        if(timehigh==null) M_Word.printoutNull(pc); else timehigh.printout(pc);
        pc.popIndent();
        pc.pushIndent(".timelow");
        if(timelow==null) M_Word.printoutNull(pc); else timelow.printout(pc);
        pc.popIndent();
        int i, n_entries=entries==null ? 0 : entries.length;
        pc.println(".n_entries= "+n_entries);
        for(i=0;i<n_entries;i++) {
            pc.pushIndent(".entries["+i+"]");
            entries[i].printout(pc);
            pc.popIndent();
        }
    }
    public boolean equals(Object other){ return MarshallContext.equals(this,other); }
    public int hashCode(){ return MarshallContext.hashCode(this); }
    public Object clone(){ return MarshallContext.clone(this); }
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { throw new NullPointerException(); }
    public static void printoutNull(PrintoutContext pc) { throw new NullPointerException(); }

    public M_KeyMgmtFile() {}

    public M_KeyMgmtFile(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        magic = new M_Hash(uc);
        timehigh = new M_Word(uc);
        timelow = new M_Word(uc);
        // The count is read as a word and narrowed to int, and each entry is then unmarshalled in
        // order from the same context.
        int i, n_entries=(int)uc.pullWord();
        entries = new M_KeyMgmtFileEntry[n_entries];
        for(i=0;i<n_entries;i++) {
            entries[i] = new M_KeyMgmtFileEntry(uc);
        }
    }

    /**
     * The time values are wrapped in new M_Word objects, but magic and the entries array are
     * stored as given, so later changes to the caller's array show in this object.
     */
    public M_KeyMgmtFile(M_Hash a_magic, long a_timehigh, long a_timelow, M_KeyMgmtFileEntry [] a_entries) {
        this();
        magic = a_magic;
        timehigh = new M_Word(a_timehigh);
        timelow = new M_Word(a_timelow);
        entries = a_entries;
    }

}
