/*
 * Represents a card set record, marshalled as a length-prefixed, word-aligned block with an
 * optional trailing gentime field. marshall writes a zero size word, then the fields, and gentime
 * only when v is at least 1. It then back-fills the size and pads to a multiple of 4. The
 * unmarshall constructor uses that size to decide the version: if bytes remain after intern it
 * sets v to 1 and reads gentime, otherwise v stays 0. The two field constructors choose the
 * version by whether a gentime is passed.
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

public class NFKM_CardSet implements Marshallable
{
    /**
     * Format version: 0 means no gentime on the wire, and 1 or more means gentime follows intern.
     */
    public int v;

    public NFKM_UTF8String name;
    public M_Word n; 
    public M_Word k;
    public NFKM_UTF8String [] names;
    public M_Hash hkltu;
    public long flags;
    public M_Word timeout;
    public NFKM_CardSetInternalDataPointer intern;    

    public NFKM_Time gentime;

       /**
        * printout tests these bits one by one. marshall only checks that flags fit in 32 bits, not
        * that the set bits are among these.
        */
       public static final int flags_Persistent=0x1;
       public static final int flags_NotPersistent=0x2;
       public static final int flags_PINRecoveryRequired=0x4;
       public static final int flags_PINRecoveryForbidden=0x8;
       public static final int flags_RemoteEnabled=0x10;

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        int size_pos=mc.getPos();
        mc.stuffWord(0);
        if(name==null) NFKM_UTF8String.marshallNull(mc); else name.marshall(mc);
        if(n==null) M_Word.marshallNull(mc); else n.marshall(mc);
        if(k==null) M_Word.marshallNull(mc); else k.marshall(mc);
        // A null names array is written as count 0, which unmarshalls back as an empty array
        // rather than null.
        int i, n_names=names==null ? 0 : names.length;
        mc.stuffWord(n_names);
        for(i=0;i<n_names;i++) {
            if(names[i]==null) throw new MarshallTypeError("Member "+i+" of field names of NFKM_CardSet must not be null");
            names[i].marshall(mc);
        }
        // hkltu has no null fallback, so a missing hash aborts marshalling after the earlier
        // fields have already been written to the context.
        if(hkltu==null) throw new MarshallTypeError("Field hkltu of NFKM_CardSet must not be null");
        hkltu.marshall(mc);
        if(flags<0 || (flags & 0xffffffff00000000l) != 0) throw new MarshallTypeError("Field flags of NFKM_CardSet contains unrecognized flags");
        mc.stuffWord(flags);
        if(timeout==null) M_Word.marshallNull(mc); else timeout.marshall(mc);
        if(intern==null) NFKM_CardSetInternalDataPointer.marshallNull(mc); else intern.marshall(mc);
        // gentime is written only when v is 1 or more, so a version-0 record keeps the shorter
        // layout even if gentime is set.
        if(v>=1) {
            if(gentime==null) NFKM_Time.marshallNull(mc); else gentime.marshall(mc);
        }
        // The 4 subtracted is the size word itself. For example, a 37-byte body gives len&3 of 1,
        // so 3 padding bytes follow.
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
        pc.pushIndent(".n");
        if(n==null) M_Word.printoutNull(pc); else n.printout(pc);
        pc.popIndent();
        pc.pushIndent(".k");
        if(k==null) M_Word.printoutNull(pc); else k.printout(pc);
        pc.popIndent();
        int i, n_names=names==null ? 0 : names.length;
        pc.println(".n_names= "+n_names);
        for(i=0;i<n_names;i++) {
            pc.pushIndent(".names["+i+"]");
            names[i].printout(pc);
            pc.popIndent();
        }
        pc.pushIndent(".hkltu");
        hkltu.printout(pc);
        pc.popIndent();
        pc.print(".flags= ");
        if((flags & flags_Persistent)!=0) pc.print("Persistent ");
        if((flags & flags_NotPersistent)!=0) pc.print("NotPersistent ");
        if((flags & flags_PINRecoveryRequired)!=0) pc.print("PINRecoveryRequired ");
        if((flags & flags_PINRecoveryForbidden)!=0) pc.print("PINRecoveryForbidden ");
        if((flags & flags_RemoteEnabled)!=0) pc.print("RemoteEnabled ");
        pc.print(flags);
        pc.println("");
        pc.pushIndent(".timeout");
        if(timeout==null) M_Word.printoutNull(pc); else timeout.printout(pc);
        pc.popIndent();
        pc.pushIndent(".intern");
        if(intern==null) NFKM_CardSetInternalDataPointer.printoutNull(pc); else intern.printout(pc);
        pc.popIndent();
        // Version-0 records print no gentime line, matching what marshall writes for them.
        if(v<1) return;
        pc.pushIndent(".gentime");
        if(gentime==null) NFKM_Time.printoutNull(pc); else gentime.printout(pc);
        pc.popIndent();
    }
    public boolean equals(Object other){ return MarshallContext.equals(this,other); }
    public int hashCode(){ return MarshallContext.hashCode(this); }
    public Object clone(){ return MarshallContext.clone(this); }
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { throw new NullPointerException(); }
    public static void printoutNull(PrintoutContext pc) { throw new NullPointerException(); }

    public NFKM_CardSet() {}

    public NFKM_CardSet(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        int swidth=(int)uc.pullWord();
        int posaftermarsh=uc.getPos()+swidth;
        name = new NFKM_UTF8String(uc);
        n = new M_Word(uc);
        k = new M_Word(uc);
        int i, n_names=(int)uc.pullWord();
        names = new NFKM_UTF8String[n_names];
        for(i=0;i<n_names;i++) {
            names[i] = new NFKM_UTF8String(uc);
        }
        hkltu = new M_Hash(uc);
        flags = uc.pullWord();
        if(flags<0 || (flags & 0xffffffff00000000l) != 0) throw new MarshallTypeError("Field flags of NFKM_CardSet contains unrecognized flags");
        timeout = new M_Word(uc);
        intern = new NFKM_CardSetInternalDataPointer(uc);
        // Reaching the recorded end before gentime means a version-0 block: v keeps its default of
        // 0 and gentime stays null.
        if(uc.getPos()>=posaftermarsh) {
            uc.setPos(posaftermarsh);
            uc.skipPad(posaftermarsh);
            return;
        }
        // Any remaining bytes mean gentime is present. setPos afterwards still jumps to the
        // recorded end, skipping anything that follows gentime.
        v=1;
        gentime = new NFKM_Time(uc);
        uc.setPos(posaftermarsh);
        uc.skipPad(posaftermarsh);
    }

    public NFKM_CardSet(NFKM_UTF8String a_name, long a_n, long a_k, NFKM_UTF8String [] a_names, M_Hash a_hkltu, long a_flags, long a_timeout, NFKM_CardSetInternalDataPointer a_intern) {
        this();
        v=0;
        name = a_name;
        n = new M_Word(a_n);
        k = new M_Word(a_k);
        names = a_names;
        hkltu = a_hkltu;
        flags = a_flags;
        timeout = new M_Word(a_timeout);
        intern = a_intern;
    }

    /**
     * Delegates to the version-0 constructor, then raises v to 1 so that marshall includes
     * gentime.
     */
    public NFKM_CardSet(NFKM_UTF8String a_name, long a_n, long a_k, NFKM_UTF8String [] a_names, M_Hash a_hkltu, long a_flags, long a_timeout, NFKM_CardSetInternalDataPointer a_intern, NFKM_Time a_gentime) {
        this(a_name, a_n, a_k, a_names, a_hkltu, a_flags, a_timeout, a_intern);
        v=1;
        gentime = a_gentime;
    }

}
