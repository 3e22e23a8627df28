/*
 * Converts a record of flags, hashes, byte blocks, a module list and an existing-object list to
 * and from a length-prefixed wire form padded to four bytes, and prints it field by field. The
 * record's tail grows with a layout level `v` from 0 to 9. `marshall` writes a placeholder length
 * word, then the base fields, then one extra group of fields per level until `v` is passed. It
 * then patches the length and pads. The `UnmarshallContext` constructor reads the same sequence
 * and raises `v` each time data remains before the recorded end, so a decoded object knows how
 * many groups it carried. `printout` stops at the same `v` checks, and the chained field
 * constructors each set `v` to the level their argument list fills.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ASCIIString;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Fields are public and are read directly by `marshall` and `printout`. A field that belongs to a
 * group above the current `v` is neither written nor printed, even when it is set.
 */
public class NFKM_WorldInfo implements Marshallable {

  /**
   * Written first after the length word. When null it goes out in `NFKM_ChangeInfo`'s null form,
   * while the unmarshalling constructor always builds a fresh object here.
   */
  public NFKM_ChangeInfo change;
  /**
   * Only bits 16 through 31 may be set; both `marshall` and the unmarshalling constructor reject
   * any other value with `MarshallTypeError`. For example, 0x10001 fails because bit 0 lies
   * outside the 0xffff0000 mask, and any negative value fails outright.
   */
  public long flags;
  /**
   * `hknso`, `hkm`, `hkmwk`, `hkra` and `hkre`, together with `existingclient`, belong to the base
   * layout and must be non-null when marshalling at any `v`.
   */
  public M_Hash hknso;
  public M_Hash hkm;
  public M_Hash hkmwk;
  public M_Hash hkra;
  public M_Hash hkre;
  /**
   * Optional: when null, `marshall` writes `M_ByteBlock`'s null form in its place. The
   * unmarshalling constructor, however, always fills it with a decoded block.
   */
  public M_ByteBlock blobpubkre;
  public NFKM_WorldInternalDataPointer intern;
  public M_ClientID existingclient;
  /**
   * From here on, each field belongs to a level group and is written only when `v` reaches that
   * group. The groups are: `hkfips` at 1; `hkmc`, `acs_n` and `acs_k` at 2; `hkp` and `blobpubkp`
   * at 3; the `nv` and `rtc` pairs at 4; the `dsee` pair at 5; `createtime` and the `t_` words at
   * 6; `blobpubkmc` and the `fto` fields at 7; `blobpubkfips` at 8; and `esn` through
   * `modstatesig` at 9. The declaration order here does not match the wire order.
   */
  public M_Hash hkfips;
  public M_Hash hkmc;
  public M_Word acs_n;
  public M_Word acs_k;
  public M_Hash hkp;
  public M_ByteBlock blobpubkp;
  public M_Hash hknv;
  public M_ByteBlock blobpubknv;
  public M_Hash hkrtc;
  public M_ByteBlock blobpubkrtc;
  public M_Hash hkdsee;
  public M_ByteBlock blobpubkdsee;
  public NFKM_Time createtime;
  public M_Word t_m;
  public M_Word t_r;
  public M_Word t_p;
  public M_Word t_nv;
  public M_Word t_rtc;
  public M_Word t_dsee;
  public M_ByteBlock blobpubkmc;
  public M_Hash hkfto;
  public M_ByteBlock blobpubkfto;
  public M_Word t_fto;
  public M_ByteBlock blobpubkfips;
  /**
   * Level 9 group. All four fields are optional and are written in their type's null form when
   * absent.
   */
  public NFKM_String esn;
  public M_ByteBlock blobpubkml;
  public M_ByteBlock modstatemsg;
  public M_ByteBlock modstatesig;
  /**
   * On the wire this array is a count word followed, for each slot, by a presence word and then
   * the element only if present. A null array is written as count 0 but is read back as an empty
   * array, not as null.
   */
  public  NFKM_ModuleInfo modules[];

    /**
     * Stores the caller's array reference as is and returns this object so that setter calls can
     * be chained.
     */
    public NFKM_WorldInfo  set_modules( NFKM_ModuleInfo new_modules[] )
  {
     this.modules=new_modules;
     return this;
   }


    /**
     * Uses the same count-plus-presence-word encoding as `modules`, and is written after
     * `existingclient`.
     */
    public  NFKM_ExistingObjectInfo existingobjects[];

    public NFKM_WorldInfo  set_existingobjects( NFKM_ExistingObjectInfo new_existingobjects[] )
  {
     this.existingobjects=new_existingobjects;
     return this;
   }

  /**
   * Writes every base field, then keeps appending level groups while `v` is high enough. Each
   * early exit patches the length word and pads exactly as the final exit does, so the output is
   * self-describing whichever level it stops at. A `MarshallTypeError` thrown part-way leaves the
   * bytes already stuffed in the context and the placeholder length still at zero.
   */
  public void marshall(MarshallContext context) throws MarshallTypeError {
    // Remembers where the length word sits so that it can be overwritten once the body size is
    // known.
    int origin = context.getPos();
    // Placeholder for the body length; it is filled in by `pushWordAtPos` before returning.
    context.stuffWord(0);
    if (change == null) {
            NFKM_ChangeInfo.marshallNull(context);
    } else {
    change.marshall(context);
    }
    // Same mask test as in the unmarshalling constructor, so whatever `marshall` accepts can be
    // read back.
    if (flags < 0 || (flags & ~0xffff0000L) != 0) {
      throw new MarshallTypeError("Field flags of NFKM_WorldInfo contains unrecognized flags");
    }
    context.stuffWord(flags);
    // A null array counts as empty.
    int n_modules = modules == null ? 0 : modules.length;
    context.stuffWord(n_modules);
    // Each slot gets a presence word. For example, `modules` = {A, null} writes 2, then 1 followed
    // by A's bytes, then 0. This lets null slots survive a round trip.
    for (int i_modules = 0; i_modules < n_modules; i_modules++) {
      if (modules[i_modules] == null) {
        context.stuffWord(0);
      } else {
        context.stuffWord(1);
        modules[i_modules].marshall(context);
      }
    }
    // Required hash: absence is a type error rather than a null form, because `M_Hash`'s null form
    // is never used here.
    if (hknso == null) {
      throw new MarshallTypeError("Field hknso of NFKM_WorldInfo must not be null");
    }
    hknso.marshall(context);
    if (hkm == null) {
      throw new MarshallTypeError("Field hkm of NFKM_WorldInfo must not be null");
    }
    hkm.marshall(context);
    if (hkmwk == null) {
      throw new MarshallTypeError("Field hkmwk of NFKM_WorldInfo must not be null");
    }
    hkmwk.marshall(context);
    if (hkra == null) {
      throw new MarshallTypeError("Field hkra of NFKM_WorldInfo must not be null");
    }
    hkra.marshall(context);
    if (hkre == null) {
      throw new MarshallTypeError("Field hkre of NFKM_WorldInfo must not be null");
    }
    hkre.marshall(context);
    if (blobpubkre == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubkre.marshall(context);
    }
    if (intern == null) {
            NFKM_WorldInternalDataPointer.marshallNull(context);
    } else {
    intern.marshall(context);
    }
    if (existingclient == null) {
      throw new MarshallTypeError("Field existingclient of NFKM_WorldInfo must not be null");
    }
    existingclient.marshall(context);
    // Last base field; a record with `v` below 1 ends after this list.
    int n_existingobjects = existingobjects == null ? 0 : existingobjects.length;
    context.stuffWord(n_existingobjects);
    for (int i_existingobjects = 0; i_existingobjects < n_existingobjects; i_existingobjects++) {
      if (existingobjects[i_existingobjects] == null) {
        context.stuffWord(0);
      } else {
        context.stuffWord(1);
        existingobjects[i_existingobjects].marshall(context);
      }
    }
    // Level 0 stops here. `v` is compared with `<`, so any negative `v` also produces the base
    // layout only.
    if (v < 1) {
      // The body length excludes the four-byte length word itself. For example, if `origin` is 100
      // and the position is now 217, the length is 217 - 100 - 4 = 113.
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      // Pads the body to a multiple of four. With length 113, 113 & 3 = 1, so 3 pad bytes are
      // added; a length of 112 adds none.
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 1 group: a single required hash.
    if (hkfips == null) {
      throw new MarshallTypeError("Field hkfips of NFKM_WorldInfo must not be null");
    }
    hkfips.marshall(context);
    if (v < 2) {
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 2 group. `hkmc` is required, while `acs_n` and `acs_k` fall back to `M_Word`'s null
    // form.
    if (hkmc == null) {
      throw new MarshallTypeError("Field hkmc of NFKM_WorldInfo must not be null");
    }
    hkmc.marshall(context);
    if (acs_n == null) {
            M_Word.marshallNull(context);
    } else {
    acs_n.marshall(context);
    }
    if (acs_k == null) {
            M_Word.marshallNull(context);
    } else {
    acs_k.marshall(context);
    }
    if (v < 3) {
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 3 group: required `hkp` plus an optional public-key blob.
    if (hkp == null) {
      throw new MarshallTypeError("Field hkp of NFKM_WorldInfo must not be null");
    }
    hkp.marshall(context);
    if (blobpubkp == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubkp.marshall(context);
    }
    if (v < 4) {
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 4 group: two hash/blob pairs. Each hash is required and each blob is optional.
    if (hknv == null) {
      throw new MarshallTypeError("Field hknv of NFKM_WorldInfo must not be null");
    }
    hknv.marshall(context);
    if (blobpubknv == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubknv.marshall(context);
    }
    if (hkrtc == null) {
      throw new MarshallTypeError("Field hkrtc of NFKM_WorldInfo must not be null");
    }
    hkrtc.marshall(context);
    if (blobpubkrtc == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubkrtc.marshall(context);
    }
    if (v < 5) {
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 5 group: required `hkdsee` and an optional `blobpubkdsee`.
    if (hkdsee == null) {
      throw new MarshallTypeError("Field hkdsee of NFKM_WorldInfo must not be null");
    }
    hkdsee.marshall(context);
    if (blobpubkdsee == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubkdsee.marshall(context);
    }
    if (v < 6) {
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 6 group. Every field here is optional: `createtime` and the six `t_` words.
    if (createtime == null) {
            NFKM_Time.marshallNull(context);
    } else {
    createtime.marshall(context);
    }
    if (t_m == null) {
            M_Word.marshallNull(context);
    } else {
    t_m.marshall(context);
    }
    if (t_r == null) {
            M_Word.marshallNull(context);
    } else {
    t_r.marshall(context);
    }
    if (t_p == null) {
            M_Word.marshallNull(context);
    } else {
    t_p.marshall(context);
    }
    if (t_nv == null) {
            M_Word.marshallNull(context);
    } else {
    t_nv.marshall(context);
    }
    if (t_rtc == null) {
            M_Word.marshallNull(context);
    } else {
    t_rtc.marshall(context);
    }
    if (t_dsee == null) {
            M_Word.marshallNull(context);
    } else {
    t_dsee.marshall(context);
    }
    if (v < 7) {
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 7 group. `hkfto` is the only required member; the two blobs and `t_fto` are optional.
    if (blobpubkmc == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubkmc.marshall(context);
    }
    if (hkfto == null) {
      throw new MarshallTypeError("Field hkfto of NFKM_WorldInfo must not be null");
    }
    hkfto.marshall(context);
    if (blobpubkfto == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubkfto.marshall(context);
    }
    if (t_fto == null) {
            M_Word.marshallNull(context);
    } else {
    t_fto.marshall(context);
    }
    if (v < 8) {
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 8 group: the optional `blobpubkfips` alone.
    if (blobpubkfips == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubkfips.marshall(context);
    }
    if (v < 9) {
      int length = context.getPos() - origin - 4;
      context.pushWordAtPos(length, origin);
      if ((length & 3) != 0) {
        context.pad(4 - (length & 3));
      }
      return;
    }
    // Level 9 group. With `v` at 9 or higher, `marshall` reaches the unconditional length patch
    // below.
    if (esn == null) {
            M_ASCIIString.marshallNull(context);
    } else {
    esn.marshall(context);
    }
    if (blobpubkml == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    blobpubkml.marshall(context);
    }
    if (modstatemsg == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    modstatemsg.marshall(context);
    }
    if (modstatesig == null) {
            M_ByteBlock.marshallNull(context);
    } else {
    modstatesig.marshall(context);
    }
    // Final exit for the full layout, using the same length-and-pad steps as every early exit.
    int length = context.getPos() - origin - 4;
    context.pushWordAtPos(length, origin);
    if ((length & 3) != 0) {
      context.pad(4 - (length & 3));
    }
  }
  /**
   * Prints `v` first and then each field under an indented label, stopping at the same level
   * checks as `marshall`. Required fields are printed without a null check.
   */
  public void printout(PrintoutContext context) {
    context.print(".v= ");
    context.print(v);
    context.println("");
    context.pushIndent(".change");
    if (change == null) {
            NFKM_ChangeInfo.printoutNull(context);
    } else {
    change.printout(context);
    }
    context.popIndent();
    context.print(".flags= ");
    // Prints the name of each known flag bit that is set, then the raw number. For example,
    // `flags` = 196608 prints "Initialized Usable 196608".
    if ((flags & flags_Initialized) != 0) context.print("Initialized ");
    if ((flags & flags_Usable) != 0) context.print("Usable ");
    if ((flags & flags_Recovery) != 0) context.print("Recovery ");
    if ((flags & flags_ExistingClient) != 0) context.print("ExistingClient ");
    if ((flags & flags_StrictFIPS140) != 0) context.print("StrictFIPS140 ");
    if ((flags & flags_Checked) != 0) context.print("Checked ");
    if ((flags & flags_Dead) != 0) context.print("Dead ");
    if ((flags & flags_PINRecovery) != 0) context.print("PINRecovery ");
    if ((flags & flags_RTC) != 0) context.print("RTC ");
    if ((flags & flags_NVRAM) != 0) context.print("NVRAM ");
    if ((flags & flags_SEEDebug) != 0) context.print("SEEDebug ");
    if ((flags & flags_SEEDebugForAll) != 0) context.print("SEEDebugForAll ");
    if ((flags & flags_ForeignTokenOpen) != 0) context.print("ForeignTokenOpen ");
    context.print(flags);
    context.println("");
    // Prints the count before the elements so that an empty or null array still shows ".n_modules=
    // 0".
    int n_modules = modules == null ? 0 : modules.length;
    context.println(".n_modules= " + n_modules);
    for (int i_modules = 0; i_modules < n_modules; i_modules++) {
      context.pushIndent(".modules[" + i_modules + "]");
      // A null slot prints only its indented label, with nothing beneath it.
      if (modules[i_modules] != null) {
        modules[i_modules].printout(context);
      }
      context.popIndent();
    }
    context.pushIndent(".hknso");
    hknso.printout(context);
    context.popIndent();
    context.pushIndent(".hkm");
    hkm.printout(context);
    context.popIndent();
    context.pushIndent(".hkmwk");
    hkmwk.printout(context);
    context.popIndent();
    context.pushIndent(".hkra");
    hkra.printout(context);
    context.popIndent();
    context.pushIndent(".hkre");
    hkre.printout(context);
    context.popIndent();
    context.pushIndent(".blobpubkre");
    if (blobpubkre == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubkre.printout(context);
    }
    context.popIndent();
    context.pushIndent(".intern");
    if (intern == null) {
            NFKM_WorldInternalDataPointer.printoutNull(context);
    } else {
    intern.printout(context);
    }
    context.popIndent();
    context.pushIndent(".existingclient");
    existingclient.printout(context);
    context.popIndent();
    int n_existingobjects = existingobjects == null ? 0 : existingobjects.length;
    context.println(".n_existingobjects= " + n_existingobjects);
    for (int i_existingobjects = 0; i_existingobjects < n_existingobjects; i_existingobjects++) {
      context.pushIndent(".existingobjects[" + i_existingobjects + "]");
      if (existingobjects[i_existingobjects] != null) {
        existingobjects[i_existingobjects].printout(context);
      }
      context.popIndent();
    }
    // Each of these returns mirrors an early exit in `marshall`, so the printout lists exactly the
    // fields that would be written.
    if (v < 1) {
      return;
    }
    context.pushIndent(".hkfips");
    hkfips.printout(context);
    context.popIndent();
    if (v < 2) {
      return;
    }
    context.pushIndent(".hkmc");
    hkmc.printout(context);
    context.popIndent();
    context.pushIndent(".acs_n");
    if (acs_n == null) {
            M_Word.printoutNull(context);
    } else {
    acs_n.printout(context);
    }
    context.popIndent();
    context.pushIndent(".acs_k");
    if (acs_k == null) {
            M_Word.printoutNull(context);
    } else {
    acs_k.printout(context);
    }
    context.popIndent();
    if (v < 3) {
      return;
    }
    context.pushIndent(".hkp");
    hkp.printout(context);
    context.popIndent();
    context.pushIndent(".blobpubkp");
    if (blobpubkp == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubkp.printout(context);
    }
    context.popIndent();
    if (v < 4) {
      return;
    }
    context.pushIndent(".hknv");
    hknv.printout(context);
    context.popIndent();
    context.pushIndent(".blobpubknv");
    if (blobpubknv == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubknv.printout(context);
    }
    context.popIndent();
    context.pushIndent(".hkrtc");
    hkrtc.printout(context);
    context.popIndent();
    context.pushIndent(".blobpubkrtc");
    if (blobpubkrtc == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubkrtc.printout(context);
    }
    context.popIndent();
    if (v < 5) {
      return;
    }
    context.pushIndent(".hkdsee");
    hkdsee.printout(context);
    context.popIndent();
    context.pushIndent(".blobpubkdsee");
    if (blobpubkdsee == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubkdsee.printout(context);
    }
    context.popIndent();
    if (v < 6) {
      return;
    }
    context.pushIndent(".createtime");
    if (createtime == null) {
            NFKM_Time.printoutNull(context);
    } else {
    createtime.printout(context);
    }
    context.popIndent();
    context.pushIndent(".t_m");
    if (t_m == null) {
            M_Word.printoutNull(context);
    } else {
    t_m.printout(context);
    }
    context.popIndent();
    context.pushIndent(".t_r");
    if (t_r == null) {
            M_Word.printoutNull(context);
    } else {
    t_r.printout(context);
    }
    context.popIndent();
    context.pushIndent(".t_p");
    if (t_p == null) {
            M_Word.printoutNull(context);
    } else {
    t_p.printout(context);
    }
    context.popIndent();
    context.pushIndent(".t_nv");
    if (t_nv == null) {
            M_Word.printoutNull(context);
    } else {
    t_nv.printout(context);
    }
    context.popIndent();
    context.pushIndent(".t_rtc");
    if (t_rtc == null) {
            M_Word.printoutNull(context);
    } else {
    t_rtc.printout(context);
    }
    context.popIndent();
    context.pushIndent(".t_dsee");
    if (t_dsee == null) {
            M_Word.printoutNull(context);
    } else {
    t_dsee.printout(context);
    }
    context.popIndent();
    if (v < 7) {
      return;
    }
    context.pushIndent(".blobpubkmc");
    if (blobpubkmc == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubkmc.printout(context);
    }
    context.popIndent();
    context.pushIndent(".hkfto");
    hkfto.printout(context);
    context.popIndent();
    context.pushIndent(".blobpubkfto");
    if (blobpubkfto == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubkfto.printout(context);
    }
    context.popIndent();
    context.pushIndent(".t_fto");
    if (t_fto == null) {
            M_Word.printoutNull(context);
    } else {
    t_fto.printout(context);
    }
    context.popIndent();
    if (v < 8) {
      return;
    }
    context.pushIndent(".blobpubkfips");
    if (blobpubkfips == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubkfips.printout(context);
    }
    context.popIndent();
    if (v < 9) {
      return;
    }
    context.pushIndent(".esn");
    if (esn == null) {
            M_ASCIIString.printoutNull(context);
    } else {
    esn.printout(context);
    }
    context.popIndent();
    context.pushIndent(".blobpubkml");
    if (blobpubkml == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    blobpubkml.printout(context);
    }
    context.popIndent();
    context.pushIndent(".modstatemsg");
    if (modstatemsg == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    modstatemsg.printout(context);
    }
    context.popIndent();
    context.pushIndent(".modstatesig");
    if (modstatesig == null) {
            M_ByteBlock.printoutNull(context);
    } else {
    modstatesig.printout(context);
    }
    context.popIndent();
  }
  /**
   * Equality is delegated to `MarshallContext`, as are hashing and cloning below, so all three
   * stay consistent with each other.
   */
  public boolean equals(Object obj) {
    return MarshallContext.equals(this, obj);
  }
  public int hashCode() {
    return MarshallContext.hashCode(this);
  }
  public Object clone() {
    return MarshallContext.clone(this);
  }
  /**
   * Thirteen single-bit masks, from bit 16 (65536) up to bit 28 (268435456), all inside the range
   * the `flags` check allows. `printout` names each one. Bits 29 to 31 pass the check but have no
   * name here.
   */
  public static final int flags_Initialized = 65536;
  public static final int flags_Usable = 131072;
  public static final int flags_Recovery = 262144;
  public static final int flags_ExistingClient = 524288;
  public static final int flags_StrictFIPS140 = 1048576;
  public static final int flags_Checked = 2097152;
  public static final int flags_Dead = 4194304;
  public static final int flags_PINRecovery = 8388608;
  public static final int flags_RTC = 16777216;
  public static final int flags_NVRAM = 33554432;
  public static final int flags_SEEDebug = 67108864;
  public static final int flags_SEEDebugForAll = 134217728;
  public static final int flags_ForeignTokenOpen = 268435456;
  /**
   * Always throws `NullPointerException`, so a null `NFKM_WorldInfo` cannot be written in place of
   * an optional field of this type.
   */
  public static void marshallNull(MarshallContext context) throws MarshallTypeError {
    throw new NullPointerException();
  }
  /**
   * Always throws `NullPointerException`, matching `marshallNull`: there is no printed form for an
   * absent `NFKM_WorldInfo`.
   */
  public static void printoutNull(PrintoutContext context) {
    throw new NullPointerException();
  }
  /**
   * Layout level. It starts at 0 on every constructor path, and only the chained constructors and
   * the unmarshalling constructor raise it. `marshall` treats 9 or more as the full layout.
   */
  public int v;

  /**
   * Leaves `v` at 0 and all fields null. Required hashes and `existingclient` must be set before
   * `marshall`, or it throws `MarshallTypeError`.
   */
  public NFKM_WorldInfo() {}

  /**
   * Reads the length word, then the base fields, and after each group checks whether the position
   * has reached the end of the body. Each group that is present raises `v` by one. For example, a
   * body that ends right after `hkmc`, `acs_n` and `acs_k` leaves `v` at 2 and every later field
   * null.
   */
  public NFKM_WorldInfo(UnmarshallContext context) throws UnmarshallNoDataLeft, MarshallTypeError {
    // The length counts body bytes only, matching what `marshall` writes: it excludes this word
    // and any trailing padding.
    int length = (int)context.pullWord();
    int origin = context.getPos();
    // `goal` is the absolute position where the body ends, and it is used to decide whether
    // another level group follows.
    int goal = origin + length;
    change = new NFKM_ChangeInfo(context);
    flags = context.pullWord();
    // Rejects bits outside 16 to 31 before anything else is read, which aborts decoding of the
    // rest of the record.
    if (flags < 0 || (flags & ~0xffff0000L) != 0) {
      throw new MarshallTypeError("Field flags of NFKM_WorldInfo contains unrecognized flags");
    }
    // The count drives an array allocation of exactly that many slots; zero yields an empty array.
    int n_modules = (int)context.pullWord();
    modules = new NFKM_ModuleInfo[n_modules];
    for (int i_modules = 0; i_modules < n_modules; i_modules++) {
      // A presence word of 0 leaves the slot null, and any other value decodes an element. This is
      // the reverse of the 0/1 markers in `marshall`.
      modules[i_modules] = context.pullWord() == 0 ? null : new NFKM_ModuleInfo(context);
    }
    hknso = new M_Hash(context);
    hkm = new M_Hash(context);
    hkmwk = new M_Hash(context);
    hkra = new M_Hash(context);
    hkre = new M_Hash(context);
    blobpubkre = new M_ByteBlock(context);
    intern = new NFKM_WorldInternalDataPointer(context);
    existingclient = new M_ClientID(context);
    int n_existingobjects = (int)context.pullWord();
    existingobjects = new NFKM_ExistingObjectInfo[n_existingobjects];
    for (int i_existingobjects = 0; i_existingobjects < n_existingobjects; i_existingobjects++) {
      existingobjects[i_existingobjects] = context.pullWord() == 0 ? null : new NFKM_ExistingObjectInfo(context);
    }
    // Stops once the base fields have consumed the body. `setPos(goal)` moves to the body's end,
    // and `skipPad` steps over the padding that `marshall` appended after it.
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    // `v` is raised before the group is read, so a group that fails part-way still leaves `v` at
    // that group's level.
    v = 1;
    hkfips = new M_Hash(context);
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    v = 2;
    hkmc = new M_Hash(context);
    acs_n = new M_Word(context);
    acs_k = new M_Word(context);
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    v = 3;
    hkp = new M_Hash(context);
    blobpubkp = new M_ByteBlock(context);
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    v = 4;
    hknv = new M_Hash(context);
    blobpubknv = new M_ByteBlock(context);
    hkrtc = new M_Hash(context);
    blobpubkrtc = new M_ByteBlock(context);
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    v = 5;
    hkdsee = new M_Hash(context);
    blobpubkdsee = new M_ByteBlock(context);
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    v = 6;
    createtime = new NFKM_Time(context);
    t_m = new M_Word(context);
    t_r = new M_Word(context);
    t_p = new M_Word(context);
    t_nv = new M_Word(context);
    t_rtc = new M_Word(context);
    t_dsee = new M_Word(context);
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    v = 7;
    blobpubkmc = new M_ByteBlock(context);
    hkfto = new M_Hash(context);
    blobpubkfto = new M_ByteBlock(context);
    t_fto = new M_Word(context);
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    v = 8;
    blobpubkfips = new M_ByteBlock(context);
    if (context.getPos() >= goal) {
      context.setPos(goal);
      context.skipPad(goal);
      return;
    }
    v = 9;
    esn = new NFKM_String(context);
    blobpubkml = new M_ByteBlock(context);
    modstatemsg = new M_ByteBlock(context);
    modstatesig = new M_ByteBlock(context);
    // After level 9, any bytes left before `goal` are skipped rather than parsed, so a longer body
    // still decodes its first nine groups.
    context.setPos(goal);
    context.skipPad(goal);
  }
  /**
   * Base-level constructor: sets `v` to 0 and stores the given references without copying. Each
   * longer overload below calls the next shorter one and then overwrites `v`, so the final `v`
   * equals the level of the overload actually called.
   */
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient) { this();
v = 0;
this.change = change;
this.flags = flags;
this.hknso = hknso;
this.hkm = hkm;
this.hkmwk = hkmwk;
this.hkra = hkra;
this.hkre = hkre;
this.blobpubkre = blobpubkre;
this.intern = intern;
this.existingclient = existingclient;
 }
  /**
   * Chains to the base constructor, then raises `v` to 1 and adds `hkfips`.
   */
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient);
v = 1;
this.hkfips = hkfips;
 }
  /**
   * Takes `acs_n` and `acs_k` as plain longs and wraps each in a new `M_Word`, so these
   * constructors never leave them null even though `marshall` allows null.
   */
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips, final M_Hash hkmc, final long acs_n, final long acs_k) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient, hkfips);
v = 2;
this.hkmc = hkmc;
this.acs_n = new M_Word(acs_n);
this.acs_k = new M_Word(acs_k);
 }
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips, final M_Hash hkmc, final long acs_n, final long acs_k, final M_Hash hkp, final M_ByteBlock blobpubkp) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient, hkfips, hkmc, acs_n, acs_k);
v = 3;
this.hkp = hkp;
this.blobpubkp = blobpubkp;
 }
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips, final M_Hash hkmc, final long acs_n, final long acs_k, final M_Hash hkp, final M_ByteBlock blobpubkp, final M_Hash hknv, final M_ByteBlock blobpubknv, final M_Hash hkrtc, final M_ByteBlock blobpubkrtc) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient, hkfips, hkmc, acs_n, acs_k, hkp, blobpubkp);
v = 4;
this.hknv = hknv;
this.blobpubknv = blobpubknv;
this.hkrtc = hkrtc;
this.blobpubkrtc = blobpubkrtc;
 }
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips, final M_Hash hkmc, final long acs_n, final long acs_k, final M_Hash hkp, final M_ByteBlock blobpubkp, final M_Hash hknv, final M_ByteBlock blobpubknv, final M_Hash hkrtc, final M_ByteBlock blobpubkrtc, final M_Hash hkdsee, final M_ByteBlock blobpubkdsee) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient, hkfips, hkmc, acs_n, acs_k, hkp, blobpubkp, hknv, blobpubknv, hkrtc, blobpubkrtc);
v = 5;
this.hkdsee = hkdsee;
this.blobpubkdsee = blobpubkdsee;
 }
  /**
   * Level 6: the six `t_` values arrive as longs and are wrapped in `M_Word`s. For example,
   * calling this overload runs the level 0 through 5 bodies first and ends with `v` = 6.
   */
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips, final M_Hash hkmc, final long acs_n, final long acs_k, final M_Hash hkp, final M_ByteBlock blobpubkp, final M_Hash hknv, final M_ByteBlock blobpubknv, final M_Hash hkrtc, final M_ByteBlock blobpubkrtc, final M_Hash hkdsee, final M_ByteBlock blobpubkdsee, final NFKM_Time createtime, final long t_m, final long t_r, final long t_p, final long t_nv, final long t_rtc, final long t_dsee) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient, hkfips, hkmc, acs_n, acs_k, hkp, blobpubkp, hknv, blobpubknv, hkrtc, blobpubkrtc, hkdsee, blobpubkdsee);
v = 6;
this.createtime = createtime;
this.t_m = new M_Word(t_m);
this.t_r = new M_Word(t_r);
this.t_p = new M_Word(t_p);
this.t_nv = new M_Word(t_nv);
this.t_rtc = new M_Word(t_rtc);
this.t_dsee = new M_Word(t_dsee);
 }
  /**
   * Level 7: adds `blobpubkmc`, `hkfto`, `blobpubkfto`, and `t_fto`, which is wrapped from a long.
   */
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips, final M_Hash hkmc, final long acs_n, final long acs_k, final M_Hash hkp, final M_ByteBlock blobpubkp, final M_Hash hknv, final M_ByteBlock blobpubknv, final M_Hash hkrtc, final M_ByteBlock blobpubkrtc, final M_Hash hkdsee, final M_ByteBlock blobpubkdsee, final NFKM_Time createtime, final long t_m, final long t_r, final long t_p, final long t_nv, final long t_rtc, final long t_dsee, final M_ByteBlock blobpubkmc, final M_Hash hkfto, final M_ByteBlock blobpubkfto, final long t_fto) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient, hkfips, hkmc, acs_n, acs_k, hkp, blobpubkp, hknv, blobpubknv, hkrtc, blobpubkrtc, hkdsee, blobpubkdsee, createtime, t_m, t_r, t_p, t_nv, t_rtc, t_dsee);
v = 7;
this.blobpubkmc = blobpubkmc;
this.hkfto = hkfto;
this.blobpubkfto = blobpubkfto;
this.t_fto = new M_Word(t_fto);
 }
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips, final M_Hash hkmc, final long acs_n, final long acs_k, final M_Hash hkp, final M_ByteBlock blobpubkp, final M_Hash hknv, final M_ByteBlock blobpubknv, final M_Hash hkrtc, final M_ByteBlock blobpubkrtc, final M_Hash hkdsee, final M_ByteBlock blobpubkdsee, final NFKM_Time createtime, final long t_m, final long t_r, final long t_p, final long t_nv, final long t_rtc, final long t_dsee, final M_ByteBlock blobpubkmc, final M_Hash hkfto, final M_ByteBlock blobpubkfto, final long t_fto, final M_ByteBlock blobpubkfips) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient, hkfips, hkmc, acs_n, acs_k, hkp, blobpubkp, hknv, blobpubknv, hkrtc, blobpubkrtc, hkdsee, blobpubkdsee, createtime, t_m, t_r, t_p, t_nv, t_rtc, t_dsee, blobpubkmc, hkfto, blobpubkfto, t_fto);
v = 8;
this.blobpubkfips = blobpubkfips;
 }
  /**
   * Full layout: after the chain sets levels 0 to 8, this sets `v` to 9, so `marshall` writes
   * every group.
   */
  public NFKM_WorldInfo(final NFKM_ChangeInfo change, final long flags, final M_Hash hknso, final M_Hash hkm, final M_Hash hkmwk, final M_Hash hkra, final M_Hash hkre, final M_ByteBlock blobpubkre, final NFKM_WorldInternalDataPointer intern, final M_ClientID existingclient, final M_Hash hkfips, final M_Hash hkmc, final long acs_n, final long acs_k, final M_Hash hkp, final M_ByteBlock blobpubkp, final M_Hash hknv, final M_ByteBlock blobpubknv, final M_Hash hkrtc, final M_ByteBlock blobpubkrtc, final M_Hash hkdsee, final M_ByteBlock blobpubkdsee, final NFKM_Time createtime, final long t_m, final long t_r, final long t_p, final long t_nv, final long t_rtc, final long t_dsee, final M_ByteBlock blobpubkmc, final M_Hash hkfto, final M_ByteBlock blobpubkfto, final long t_fto, final M_ByteBlock blobpubkfips, final NFKM_String esn, final M_ByteBlock blobpubkml, final M_ByteBlock modstatemsg, final M_ByteBlock modstatesig) { this(change, flags, hknso, hkm, hkmwk, hkra, hkre, blobpubkre, intern, existingclient, hkfips, hkmc, acs_n, acs_k, hkp, blobpubkp, hknv, blobpubknv, hkrtc, blobpubkrtc, hkdsee, blobpubkdsee, createtime, t_m, t_r, t_p, t_nv, t_rtc, t_dsee, blobpubkmc, hkfto, blobpubkfto, t_fto, blobpubkfips);
v = 9;
this.esn = esn;
this.blobpubkml = blobpubkml;
this.modstatemsg = modstatemsg;
this.modstatesig = modstatesig;
 }
}
