/*
 * Encodes, decodes and prints one versioned key record made of a fixed base group and up to seven
 * later groups, each group added at a higher version. The v field links the three paths: marshall
 * writes the groups up to v, printout shows the same groups, and the decoding constructor raises v
 * each time another group fits inside the record's stated length. The encoded form starts with a
 * length word. marshall writes that word back once every field is in place, and the decoder uses
 * it to find where the record ends. The value constructors chain into one another, so each fills
 * the fields of the version below it and then sets v to its own level.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ASCIIString;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

import java.util.ArrayList;
import java.util.List;

/**
 * The three paths below read and write the fields directly. When an optional field is null, the
 * encoding uses the field type's marshallNull in its place.
 */
public class NFKM_Key implements Marshallable {
    /**
     * These are single-bit values. printout names each set bit. marshall and the decoder refuse
     * any flags value that is negative or has bits outside NFKM_Key_flags.FLAGS.
     */
    public static final int flags_RecoveryEnabled = 1;
    public static final int flags_RecoveryDisabled = 2;
    public static final int flags_HasCertificate = 4;
    public static final int flags_PublicKey = 8;
    public static final int flags_ProtectionModule = 16;
    public static final int flags_ProtectionCardSet = 32;
    public static final int flags_ProtectionNoKey = 64;
    public static final int flags_SEEAppKey = 128;
    public static final int flags_TimeLimit = 256;
    public static final int flags_SEEAppKeyHashAndMech = 512;
    public static final int flags_PerAuthUseLimit = 1024;
    public static final int flags_NVMemBlob = 2048;
    public static final int flags_NVMemBlobX = 4096;

    public M_ByteBlock privblob;//M_ByteBlock
    public M_ByteBlock pubblob;//M_ByteBlock
    public M_ByteBlock privblobrecov;//M_ByteBlock
    public NFKM_UTF8String name;//NFKM_UTF8String
    public NFKM_String appname;//NFKM_String
    public NFKM_String ident;//NFKM_String
    public M_Hash hash;//M_Hash
    public M_KeyMgmtFileEntry[] entries;//M_KeyMgmtFileEntry
    public long flags;//word
    public NFKM_CardSetIdent cardset;//NFKM_CardSetIdent
    /**
     * This is the format version. marshall and printout use it as a cut-off, and the decoder sets
     * it to the last group it read. Negative values act as 0 and values above 7 act as 7, because
     * every test is written as v < n.
     */
    public int v;
    /**
     * timehigh and timelow belong to the version-0 group, so they are written at every version,
     * through M_Word.marshallNull when null.
     */
    public M_Word timehigh;
    public M_Word timelow;
    public NFKM_String oldident;
    public M_ByteBlock kcmsg;
    public M_ByteBlock kcsig;
    public NFKM_String esn;
    public M_ByteBlock blobpubkml;
    public M_ByteBlock modcert;
    public NFKM_Time gentime;
    public NFKM_String identseeinteg;
    public M_Word timelimit;
    public M_Word pa_uselimit;
    public M_ByteBlock modstatemsg;
    public M_ByteBlock modstatesig;

    /**
     * Writes the fields in fixed order and stops after the group that v selects. It then writes
     * the length back over the first word and pads to a 4-byte boundary. It throws
     * MarshallTypeError if hash, cardset or any member of entries is null, or if flags holds a bit
     * the mask does not allow.
     */
    public void marshall(MarshallContext c) throws MarshallTypeError {
        // This is the position of the size word, kept so the final length can be written over the
        // zero placeholder.
        int start = c.getPos();

        // placeholder for the total size, back-patched below
        c.stuffWord(0);
        
        // Optional fields are not refused when null. The field type's marshallNull writes its
        // absent form in the same slot, so the field order stays fixed for the decoder.
        if(privblob == null) M_ByteBlock.marshallNull(c);
        else privblob.marshall(c);// not-null
        if(pubblob == null) M_ByteBlock.marshallNull(c);
        else pubblob.marshall(c);// not-null
        if(privblobrecov == null) M_ByteBlock.marshallNull(c);
        else privblobrecov.marshall(c);// not-null
        if(name == null) NFKM_UTF8String.marshallNull(c);
        else name.marshall(c);// not-null
        if(appname == null) M_ASCIIString.marshallNull(c);
        else appname.marshall(c);// not-null
        if(ident == null) M_ASCIIString.marshallNull(c);
        else ident.marshall(c);// not-null
        // hash, cardset and each member of entries have no null form, so a null one ends the
        // encoding with an error instead.
        if(hash == null) throw new MarshallTypeError("Field hash of NFKM_Key must not be null");// explicit-nonnull
        hash.marshall(c);
        // A null entries array is written as a count of zero, the same as an empty array, so it
        // decodes as an empty array and not as null.
        int entriesn;
        if(entries == null) entriesn = 0; else entriesn = entries.length;
        c.stuffWord(entriesn);
        for(int i=0;i<entriesn;i++)
            if(entries[i] == null) throw new MarshallTypeError("Member " + i + " of field entries of NFKM_Key must not be null");// explicit-nonnull
            else entries[i].marshall(c);// array<M_KeyMgmtFileEntry>
        // This is the same test the decoder applies after reading flags, so any value that passes
        // here also passes when the record is read back.
        if((flags < 0 || (flags & ~NFKM_Key_flags.FLAGS) != 0))
            throw new MarshallTypeError("Field flags of NFKM_Key contains unrecognized flags"); /* known-vals */
        c.stuffWord(flags);
        if(cardset == null) throw new MarshallTypeError("Field cardset of NFKM_Key must not be null");// explicit-nonnull
        cardset.marshall(c);

        // These two words close the version-0 group. Every field after them depends on v.
        if(timehigh == null) M_Word.marshallNull(c);
        else timehigh.marshall(c);// normal-flag
        if(timelow == null) M_Word.marshallNull(c);
        else timelow.marshall(c);// normal-flag

		/* v = 0 */	
        if (v < 1) {
		    /* Back-patch the size */
            // The size counts the bytes after the size word and leaves out the padding. For
            // example, start = 0 and a current position of 41 give s = 37.
            int s = c.getPos() - start - 4;
	        // Writes s into the placeholder word at start, replacing the zero written first.
	        c.pushWordAtPos(s, start);
	        // Pads only when s is not already a multiple of 4. For s = 37, 37 & 3 = 1, so 3 pad
	        // bytes follow. For s = 40 nothing is added. The padding is outside s, so the decoder
	        // skips it separately.
	        if ((s & 0x03) != 0)
		        c.pad(4 - (s & 0x03));
	        // Returning here keeps fields of later groups out of the output even when they are
	        // set.
	        return;
	    	}
		/* v = 1 */
        if(oldident == null) M_ASCIIString.marshallNull(c);
        else oldident.marshall(c);// normal-flag\length-ident
	    
	    // A version-1 record ends after oldident, with the same length write and padding.
	    if (v < 2) {
		    /* Back-patch the size */
            int s = c.getPos() - start - 4;
	        c.pushWordAtPos(s, start);
	        if ((s & 0x03) != 0)
		        c.pad(4 - (s & 0x03));
	        return;
	    	}
		/* v = 2 */
        if(kcmsg == null) M_ByteBlock.marshallNull(c);
        else kcmsg.marshall(c);// normal-flag
        if(kcsig == null) M_ByteBlock.marshallNull(c);
        else kcsig.marshall(c);// normal-flag
        if(esn == null) M_ASCIIString.marshallNull(c);
        else esn.marshall(c);// normal-flag\length-ident
        if(blobpubkml == null) M_ByteBlock.marshallNull(c);
        else blobpubkml.marshall(c);// normal-flag
        if(modcert == null) M_ByteBlock.marshallNull(c);
        else modcert.marshall(c);// normal-flag	    
	    // A version-2 record ends after the five fields of that group.
	    if (v < 3) {
		    /* Back-patch the size */
            int s = c.getPos() - start - 4;
	        c.pushWordAtPos(s, start);
	        if ((s & 0x03) != 0)
		        c.pad(4 - (s & 0x03));
	        return;
	    	}
		/* v = 3 */
        if(gentime == null) NFKM_Time.marshallNull(c);
        else gentime.marshall(c);// normal-flag	
	    // A version-3 record ends after gentime.
	    if (v < 4) {
		    /* Back-patch the size */
            int s = c.getPos() - start - 4;
	        c.pushWordAtPos(s, start);
	        if ((s & 0x03) != 0)
		        c.pad(4 - (s & 0x03));
	        return;
	    	}
    	/* v = 4 */
        if(identseeinteg == null) M_ASCIIString.marshallNull(c);
        else identseeinteg.marshall(c);// normal-flag\length-ident	
	    // A version-4 record ends after identseeinteg.
	    if (v < 5) {
		    /* Back-patch the size */
            int s = c.getPos() - start - 4;
	        c.pushWordAtPos(s, start);
	        if ((s & 0x03) != 0)
		        c.pad(4 - (s & 0x03));
	        return;
	    	}
    	/* v = 5 */
        if(timelimit == null) M_Word.marshallNull(c);
        else timelimit.marshall(c);// normal-flag	
	    // A version-5 record ends after timelimit.
	    if (v < 6) {
		    /* Back-patch the size */
            int s = c.getPos() - start - 4;
	        c.pushWordAtPos(s, start);
	        if ((s & 0x03) != 0)
		        c.pad(4 - (s & 0x03));
	        return;
	    	}
    	/* v = 6 */
        if(pa_uselimit == null) M_Word.marshallNull(c);
        else pa_uselimit.marshall(c);// normal-flag	
	    // A version-6 record ends after pa_uselimit.
	    if (v < 7) {
		    /* Back-patch the size */
            int s = c.getPos() - start - 4;
	        c.pushWordAtPos(s, start);
	        if ((s & 0x03) != 0)
		        c.pad(4 - (s & 0x03));
	        return;
	    	}
    	/* v = 7 */
        if(modstatemsg == null) M_ByteBlock.marshallNull(c);
        else modstatemsg.marshall(c);// normal-flag
        // modstatemsg and modstatesig form the last group and are written only when v is 7 or
        // more.
        if(modstatesig == null) M_ByteBlock.marshallNull(c);
        else modstatesig.marshall(c);// normal-flag
        /* Back patch the size of marshalled data*/
        // Reached only when v is 7 or more, so all groups are written and the size covers the
        // whole record.
        int s=c.getPos()-start-4;
        c.pushWordAtPos(s,start);
        if ((s & 0x03) != 0)
            c.pad(4 -  (s & 0x03));
        return;
    }
    /**
     * Prints each field under a dotted label. It uses the same null branches and the same v
     * cut-offs as marshall, so the output lists exactly the fields an encoding of this object
     * would carry.
     */
    public void printout(PrintoutContext c) {
        c.pushIndent(".privblob");
        if(privblob == null) M_ByteBlock.printoutNull(c);
        else privblob.printout(c);// not-null
        c.popIndent();
        c.pushIndent(".pubblob");
        if(pubblob == null) M_ByteBlock.printoutNull(c);
        else pubblob.printout(c);// not-null
        c.popIndent();
        c.pushIndent(".privblobrecov");
        if(privblobrecov == null) M_ByteBlock.printoutNull(c);
        else privblobrecov.printout(c);// not-null
        c.popIndent();
        c.pushIndent(".name");
        if(name == null) NFKM_UTF8String.printoutNull(c);
        else name.printout(c);// not-null
        c.popIndent();
        c.pushIndent(".appname");
        if(appname == null) M_ASCIIString.printoutNull(c);
        else appname.printout(c);// not-null
        c.popIndent();
        c.pushIndent(".ident");
        if(ident == null) M_ASCIIString.printoutNull(c);
        else ident.printout(c);// not-null
        c.popIndent();
        c.pushIndent(".hash");
        hash.printout(c);
        c.popIndent();
        // The count line comes before the members, the same order the encoding uses with its count
        // word.
        int n_entries;
        if(entries == null) n_entries = 0; else n_entries = entries.length;
        c.println(".n_entries= " + n_entries);// explicit-count
        for(int i=0;i<n_entries;i++) {
            c.pushIndent(".entries[" + i + "]");
                entries[i].printout(c);// array<M_KeyMgmtFileEntry>
            c.popIndent();
        }
        // Each known bit set in flags is named, then the whole value is printed as a number. For
        // example, flags = 5 prints "RecoveryEnabled HasCertificate 5". A bit with no constant
        // shows up only in the number.
        c.print(".flags= ");// known-vals
        if ((flags & flags_RecoveryEnabled) != 0) c.print("RecoveryEnabled ");
        if ((flags & flags_RecoveryDisabled) != 0) c.print("RecoveryDisabled ");
        if ((flags & flags_HasCertificate) != 0) c.print("HasCertificate ");
        if ((flags & flags_PublicKey) != 0) c.print("PublicKey ");
        if ((flags & flags_ProtectionModule) != 0) c.print("ProtectionModule ");
        if ((flags & flags_ProtectionCardSet) != 0) c.print("ProtectionCardSet ");
        if ((flags & flags_ProtectionNoKey) != 0) c.print("ProtectionNoKey ");
        if ((flags & flags_SEEAppKey) != 0) c.print("SEEAppKey ");
        if ((flags & flags_TimeLimit) != 0) c.print("TimeLimit ");
        if ((flags & flags_SEEAppKeyHashAndMech) != 0) c.print("SEEAppKeyHashAndMech ");
        if ((flags & flags_PerAuthUseLimit) != 0) c.print("PerAuthUseLimit ");
        if ((flags & flags_NVMemBlob) != 0) c.print("NVMemBlob ");
        if ((flags & flags_NVMemBlobX) != 0) c.print("NVMemBlobX ");
        c.print(flags);
        c.println("");
        c.pushIndent(".cardset");
        cardset.printout(c);
        c.popIndent();
    	// v is printed although marshall never writes it. On a decoded object it reflects how many
    	// groups the stated length held.
    	c.print(".v= ");
        c.print(v);
        c.println("");
        c.pushIndent(".timehigh");
        if(timehigh == null) M_Word.printoutNull(c);
        else timehigh.printout(c);// normal-flag
        c.popIndent();
        c.pushIndent(".timelow");
        if(timelow == null) M_Word.printoutNull(c);
        else timelow.printout(c);// normal-flag
        c.popIndent();
	    // Each cut-off matches the one in marshall for the same version, so the output stops where
	    // an encoding would stop.
	    if (v < 1) {
    	    return;	
        	 }
        c.pushIndent(".oldident");
        if(oldident == null) M_ASCIIString.printoutNull(c);
        else oldident.printout(c);// normal-flag\length-ident
        c.popIndent();	
        if (v < 2) {
    	    return;	
        	 }
        c.pushIndent(".kcmsg");
        if(kcmsg == null) M_ByteBlock.printoutNull(c);
        else kcmsg.printout(c);// normal-flag
        c.popIndent();
        c.pushIndent(".kcsig");
        if(kcsig == null) M_ByteBlock.printoutNull(c);
        else kcsig.printout(c);// normal-flag
        c.popIndent();
        c.pushIndent(".esn");
        if(esn == null) M_ASCIIString.printoutNull(c);
        else esn.printout(c);// normal-flag\length-ident
        c.popIndent();
        c.pushIndent(".blobpubkml");
        if(blobpubkml == null) M_ByteBlock.printoutNull(c);
        else blobpubkml.printout(c);// normal-flag
        c.popIndent();
        c.pushIndent(".modcert");
        if(modcert == null) M_ByteBlock.printoutNull(c);
        else modcert.printout(c);// normal-flag
        c.popIndent();
        if (v < 3) {
    	    return;	
        	 }
        c.pushIndent(".gentime");
        if(gentime == null) NFKM_Time.printoutNull(c);
        else gentime.printout(c);// normal-flag
        c.popIndent();
        if (v < 4) {
    	    return;	
        	 }
        c.pushIndent(".identseeinteg");
        if(identseeinteg == null) M_ASCIIString.printoutNull(c);
        else identseeinteg.printout(c);// normal-flag\length-ident
        c.popIndent();
        if (v < 5) {
    	    return;	
        	 }
        c.pushIndent(".timelimit");
        if(timelimit == null) M_Word.printoutNull(c);
        else timelimit.printout(c);// normal-flag
        c.popIndent();
        if (v < 6) {
    	    return;	
        	 }
        c.pushIndent(".pa_uselimit");
        if(pa_uselimit == null) M_Word.printoutNull(c);
        else pa_uselimit.printout(c);// normal-flag
        c.popIndent();
        if (v < 7) {
    	    return;	
        	 }
        c.pushIndent(".modstatemsg");
        if(modstatemsg == null) M_ByteBlock.printoutNull(c);
        else modstatemsg.printout(c);// normal-flag
        c.popIndent();
        c.pushIndent(".modstatesig");
        if(modstatesig == null) M_ByteBlock.printoutNull(c);
        else modstatesig.printout(c);// normal-flag
        c.popIndent();
    }
    /**
     * Equality, hashing and copying are delegated to MarshallContext helpers instead of comparing
     * fields one by one here.
     */
    public boolean equals(Object x) { return MarshallContext.equals(this,x); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
    /**
     * An absent key record has no encoded or printed form, so a request to write or print one
     * fails at once with NullPointerException.
     */
    public static void marshallNull(MarshallContext c) throws MarshallTypeError
    { throw new NullPointerException(); }
    public static void printoutNull(PrintoutContext c) 
    { throw new NullPointerException(); }

    /**
     * Leaves every reference null and v at 0. hash and cardset must be set before marshall, or it
     * throws.
     */
    public NFKM_Key() {};
    /**
     * Reads a record in the layout marshall writes: the length word, then the base fields, then
     * each later group only while the position is still short of the record's end. v keeps its
     * default of 0 unless a later group is read. It is raised to each group's number just before
     * that group is read.
     */
    public NFKM_Key(UnmarshallContext c) throws UnmarshallNoDataLeft, MarshallTypeError {
        int s = (int)c.pullWord();
        // end position of this record; later-version fields are read only while data remains
        int s_p = c.getPos() + s;
        // The base fields are read in the order marshall writes them, with no check against s_p
        // until timelow has been read.
        this.privblob = new M_ByteBlock(c);// not-null
        this.pubblob = new M_ByteBlock(c);// not-null
        this.privblobrecov = new M_ByteBlock(c);// not-null
        this.name = new NFKM_UTF8String(c);// not-null
        this.appname = new NFKM_String(c);// not-null
        this.ident = new NFKM_String(c);// not-null
        this.hash = new M_Hash(c);
        int n_entries;
        // The count word is cast to int, and a negative result is refused before the loop.
        n_entries = (int)c.pullWord();// explicit-count
        if (n_entries < 0)
            throw new MarshallTypeError("Field entries of NFKM_Key has an invalid count");
        // entries are collected as they are read, so the count cannot outrun the data
        List<M_KeyMgmtFileEntry> entryList = new ArrayList<M_KeyMgmtFileEntry>();
        // A count of zero leaves an empty array, never null.
        for(int i=0;i<n_entries;i++) {
            entryList.add(new M_KeyMgmtFileEntry(c));// array<M_KeyMgmtFileEntry>
        }
        this.entries = entryList.toArray(new M_KeyMgmtFileEntry[entryList.size()]);
        // This is the same flag test marshall makes, applied to the value just read.
        this.flags = c.pullWord();// known-vals
        if ((this.flags < 0 || (this.flags & ~NFKM_Key_flags.FLAGS) != 0))
            throw new MarshallTypeError("Field flags of NFKM_Key contains unrecognized flags"); /* known-vals */
        this.cardset = new NFKM_CardSetIdent(c);
        this.timehigh = new M_Word(c);// normal-flag
        this.timelow = new M_Word(c);// normal-flag
        // Reaching s_p means the record has no more groups, so v keeps the version already
        // reached. The position is set to s_p, and skipPad then moves past the padding marshall
        // added. For example, s = 37 read at position 4 gives s_p = 41, and marshall padded such a
        // record with 3 bytes.
        if (c.getPos() >= s_p) {
         c.setPos(s_p);
         c.skipPad(s_p);
         return;
         }
        // v is set before the read, so it names the group now being taken from the record.
        this.v = 1 ;
        this.oldident = new NFKM_String(c);// normal-flag\length-ident
        if (c.getPos() >= s_p) {
         c.setPos(s_p);
         c.skipPad(s_p);
         return;
         }
        // Version 2 adds five fields read as one group. The end test runs only after all five are
        // read.
        this.v = 2;
        this.kcmsg = new M_ByteBlock(c);// normal-flag
        this.kcsig = new M_ByteBlock(c);// normal-flag
        this.esn = new NFKM_String(c);// normal-flag\length-ident
        this.blobpubkml = new M_ByteBlock(c);// normal-flag
        this.modcert = new M_ByteBlock(c); //normal-flag
        if (c.getPos() >= s_p) {
         c.setPos(s_p);
         c.skipPad(s_p);
         return;
         }
        this.v = 3;
        this.gentime = new NFKM_Time(c); //normal-flag
        if (c.getPos() >= s_p) {
         c.setPos(s_p);
         c.skipPad(s_p);
         return;
         }
        this.v = 4;
        this.identseeinteg = new NFKM_String(c);// normal-flag\length-ident        
        if (c.getPos() >= s_p) {
         c.setPos(s_p);
         c.skipPad(s_p);
         return;
         }
        this.v = 5;
        this.timelimit = new M_Word(c); //normal-flag
        if (c.getPos() >= s_p) {
         c.setPos(s_p);
         c.skipPad(s_p);
         return;
         }
        this.v = 6;
        this.pa_uselimit = new M_Word(c);// normal-flag        
        if (c.getPos() >= s_p) {
         c.setPos(s_p);
         c.skipPad(s_p);
         return;
         }
        // This is the final group. After it the position moves to s_p with no further test, so any
        // bytes the stated length covers beyond modstatesig are passed over.
        this.v = 7;
        this.modstatemsg = new M_ByteBlock(c);// normal-flag
        this.modstatesig = new M_ByteBlock(c);// normal-flag
        c.setPos(s_p);
        c.skipPad(s_p);
    }
    /**
     * Builds a version-0 record. timehigh and timelow arrive as long values and are wrapped in
     * M_Word. flags and the references are stored as given, without the checks marshall makes.
     */
    public NFKM_Key(M_ByteBlock v_privblob,
    M_ByteBlock v_pubblob,
    M_ByteBlock v_privblobrecov,
    NFKM_UTF8String v_name,
    NFKM_String v_appname,
    NFKM_String v_ident,
    M_Hash v_hash,
    M_KeyMgmtFileEntry[] v_entries,
    long v_flags,
    NFKM_CardSetIdent v_cardset,    
    long v_timehigh,
    long v_timelow
    )
    {
        // this() sets nothing. v is set right after it and is raised again by each longer
        // constructor that chains here.
        this();
        this.v = 0x0;
        this.privblob=v_privblob;
        this.pubblob=v_pubblob;
        this.privblobrecov=v_privblobrecov;
        this.name=v_name;
        this.appname=v_appname;
        this.ident=v_ident;
        this.hash=v_hash;
        this.entries=v_entries;
        this.flags=v_flags;
        this.cardset=v_cardset;
        this.timehigh=new M_Word(v_timehigh);
        this.timelow=new M_Word(v_timelow);

    }
    /**
     * The version-1 constructor takes everything the version-0 one does, plus oldident.
     */
    public NFKM_Key(M_ByteBlock v_privblob,
    M_ByteBlock v_pubblob,
    M_ByteBlock v_privblobrecov,
    NFKM_UTF8String v_name,
    NFKM_String v_appname,
    NFKM_String v_ident,
    M_Hash v_hash,
    M_KeyMgmtFileEntry[] v_entries,
    long v_flags,
    NFKM_CardSetIdent v_cardset,
    long v_timehigh,
    long v_timelow,
    NFKM_String v_oldident
    
    )
    {
     this(
         v_privblob,v_pubblob,v_privblobrecov,v_name,v_appname,v_ident,v_hash,v_entries,v_flags,v_cardset,v_timehigh,v_timelow);
     // This overwrites the 0 set by the chained constructor.
     this.v=0x1;
     this.oldident=v_oldident;
    }
    /**
     * The version-2 constructor adds kcmsg, kcsig, esn, blobpubkml and modcert to the version-1
     * fields.
     */
    public NFKM_Key(M_ByteBlock v_privblob,
    M_ByteBlock v_pubblob,
    M_ByteBlock v_privblobrecov,
    NFKM_UTF8String v_name,
    NFKM_String v_appname,
    NFKM_String v_ident,
    M_Hash v_hash,
    M_KeyMgmtFileEntry[] v_entries,
    long v_flags,
    NFKM_CardSetIdent v_cardset,
    long v_timehigh,
    long v_timelow,
    NFKM_String v_oldident,
    M_ByteBlock v_kcmsg,
    M_ByteBlock v_kcsig,
    NFKM_String v_esn,
    M_ByteBlock v_blobpubkml,
    M_ByteBlock v_modcert
    
    )
    {
     this(
         v_privblob,v_pubblob,v_privblobrecov,v_name,v_appname,v_ident,v_hash,v_entries,v_flags,v_cardset,v_timehigh,v_timelow,v_oldident
      );   
         this.v=0x2;
         this.kcmsg=v_kcmsg;  
         this.kcsig=v_kcsig;  
         this.esn=v_esn;  
         this.blobpubkml=v_blobpubkml;  
         this.modcert=v_modcert;    
      }
    /**
     * The version-3 constructor adds gentime to the version-2 fields.
     */
    public NFKM_Key(M_ByteBlock v_privblob,
    M_ByteBlock v_pubblob,
    M_ByteBlock v_privblobrecov,
    NFKM_UTF8String v_name,
    NFKM_String v_appname,
    NFKM_String v_ident,
    M_Hash v_hash,
    M_KeyMgmtFileEntry[] v_entries,
    long v_flags,
    NFKM_CardSetIdent v_cardset,
    long v_timehigh,
    long v_timelow,
    NFKM_String v_oldident,
    M_ByteBlock v_kcmsg,
    M_ByteBlock v_kcsig,
    NFKM_String v_esn,
    M_ByteBlock v_blobpubkml,
    M_ByteBlock v_modcert,
    NFKM_Time v_gentime
    
    )
    {
     this(
         v_privblob,v_pubblob,v_privblobrecov,v_name,v_appname,v_ident,v_hash,v_entries,v_flags,v_cardset,v_timehigh,v_timelow,v_oldident,
         v_kcmsg,v_kcsig,v_esn,v_blobpubkml,v_modcert
      );   
         this.v=0x3;
         this.gentime=v_gentime;  
   }
    /**
     * The version-4 constructor adds identseeinteg.
     */
    public NFKM_Key(M_ByteBlock v_privblob,
    M_ByteBlock v_pubblob,
    M_ByteBlock v_privblobrecov,
    NFKM_UTF8String v_name,
    NFKM_String v_appname,
    NFKM_String v_ident,
    M_Hash v_hash,
    M_KeyMgmtFileEntry[] v_entries,
    long v_flags,
    NFKM_CardSetIdent v_cardset,
    long v_timehigh,
    long v_timelow,
    NFKM_String v_oldident,
    M_ByteBlock v_kcmsg,
    M_ByteBlock v_kcsig,
    NFKM_String v_esn,
    M_ByteBlock v_blobpubkml,
    M_ByteBlock v_modcert,
    NFKM_Time v_gentime,
    NFKM_String v_identseeinteg
    )
    {
     this(
         v_privblob,v_pubblob,v_privblobrecov,v_name,v_appname,v_ident,v_hash,v_entries,v_flags,v_cardset,v_timehigh,v_timelow,v_oldident,
         v_kcmsg,v_kcsig,v_esn,v_blobpubkml,v_modcert,v_gentime
          );   
         this.v=0x4;
         this.identseeinteg=v_identseeinteg;  
   }
    /**
     * The version-5 constructor adds timelimit, which is wrapped in M_Word like the version-0 time
     * words.
     */
    public NFKM_Key(M_ByteBlock v_privblob,
    M_ByteBlock v_pubblob,
    M_ByteBlock v_privblobrecov,
    NFKM_UTF8String v_name,
    NFKM_String v_appname,
    NFKM_String v_ident,
    M_Hash v_hash,
    M_KeyMgmtFileEntry[] v_entries,
    long v_flags,
    NFKM_CardSetIdent v_cardset,
    long v_timehigh,
    long v_timelow,
    NFKM_String v_oldident,
    M_ByteBlock v_kcmsg,
    M_ByteBlock v_kcsig,
    NFKM_String v_esn,
    M_ByteBlock v_blobpubkml,
    M_ByteBlock v_modcert,
    NFKM_Time v_gentime,
    NFKM_String v_identseeinteg,
    long v_timelimit
    )
    {
     this(
         v_privblob,v_pubblob,v_privblobrecov,v_name,v_appname,v_ident,v_hash,v_entries,v_flags,v_cardset,v_timehigh,v_timelow,v_oldident,
         v_kcmsg,v_kcsig,v_esn,v_blobpubkml,v_modcert,v_gentime,v_identseeinteg
          );   
         this.v=0x5;
         this.timelimit=new M_Word(v_timelimit);  
   }
    /**
     * The version-6 constructor adds pa_uselimit, also wrapped in M_Word.
     */
    public NFKM_Key(M_ByteBlock v_privblob,
    M_ByteBlock v_pubblob,
    M_ByteBlock v_privblobrecov,
    NFKM_UTF8String v_name,
    NFKM_String v_appname,
    NFKM_String v_ident,
    M_Hash v_hash,
    M_KeyMgmtFileEntry[] v_entries,
    long v_flags,
    NFKM_CardSetIdent v_cardset,
    long v_timehigh,
    long v_timelow,
    NFKM_String v_oldident,
    M_ByteBlock v_kcmsg,
    M_ByteBlock v_kcsig,
    NFKM_String v_esn,
    M_ByteBlock v_blobpubkml,
    M_ByteBlock v_modcert,
    NFKM_Time v_gentime,
    NFKM_String v_identseeinteg,
    long v_timelimit,
    long v_pa_uselimit
    )
    {
     this(
         v_privblob,v_pubblob,v_privblobrecov,v_name,v_appname,v_ident,v_hash,v_entries,v_flags,v_cardset,v_timehigh,v_timelow,v_oldident,
         v_kcmsg,v_kcsig,v_esn,v_blobpubkml,v_modcert,v_gentime,v_identseeinteg,v_timelimit
          );   
         this.v=0x6;
         this.pa_uselimit=new M_Word(v_pa_uselimit);  
   }
    /**
     * The version-7 constructor sets every field, so marshall writes the whole record and printout
     * shows all of it.
     */
    public NFKM_Key(M_ByteBlock v_privblob,
    M_ByteBlock v_pubblob,
    M_ByteBlock v_privblobrecov,
    NFKM_UTF8String v_name,
    NFKM_String v_appname,
    NFKM_String v_ident,
    M_Hash v_hash,
    M_KeyMgmtFileEntry[] v_entries,
    long v_flags,
    NFKM_CardSetIdent v_cardset,
    long v_timehigh,
    long v_timelow,
    NFKM_String v_oldident,
    M_ByteBlock v_kcmsg,
    M_ByteBlock v_kcsig,
    NFKM_String v_esn,
    M_ByteBlock v_blobpubkml,
    M_ByteBlock v_modcert,
    NFKM_Time v_gentime,
    NFKM_String v_identseeinteg,
    long v_timelimit,
    long v_pa_uselimit,
    M_ByteBlock v_modstatemsg,
    M_ByteBlock v_modstatesig
    )
    {
     this(
         v_privblob,v_pubblob,v_privblobrecov,v_name,v_appname,v_ident,v_hash,v_entries,v_flags,v_cardset,v_timehigh,v_timelow,v_oldident,
         v_kcmsg,v_kcsig,v_esn,v_blobpubkml,v_modcert,v_gentime,v_identseeinteg,v_timelimit,v_pa_uselimit
          );   
         // v is set after the chained call returns, so it ends at 7 whatever the shorter
         // constructors set.
         this.v=0x7;
         this.modstatemsg=v_modstatemsg;  
         this.modstatesig=v_modstatesig;  
   }
}
