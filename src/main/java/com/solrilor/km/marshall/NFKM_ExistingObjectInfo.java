/*
 * Groups a module ID, a hash, change information and a key ID into one record that is marshalled,
 * unmarshalled and printed field by field in that order. The stream constructor reads the fields
 * in the same order that marshall writes them, so changing one order without the other would
 * misalign every later field. A null field is handed to its type's marshallNull or printoutNull,
 * except hash, which marshall rejects with MarshallTypeError.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_ExistingObjectInfo implements Marshallable {
    
    public void marshall(MarshallContext context) throws MarshallTypeError
    {
	if (module==null)
	    M_ModuleID.marshallNull(context);
	else
	    module.marshall(context);
	// A null hash is reported after module has already been handled, and before change and id are
	// written.
	if (hash==null)
	    throw new MarshallTypeError("Field hash of NFKM_ExistingObjectInfo must not be null");
	else
	    hash.marshall(context);
	// NFKM_ChangeInfo.marshallNull throws NullPointerException, so a null change stops marshalling
	// here.
	if (change==null)
	    NFKM_ChangeInfo.marshallNull(context);
	else
	    change.marshall(context);
	if (id==null)
	    M_KeyID.marshallNull(context);
	else
	    id.marshall(context);
    }
    public static void marshallNull(MarshallContext context) throws MarshallTypeError
    {
	throw new NullPointerException();
    }
    public void printout(PrintoutContext context) 
    {
	// Each field is printed under its own indent label, and each pushIndent is paired with a
	// popIndent so later fields keep the right nesting.
	context.pushIndent(".module");
	if (module==null)
	    M_ModuleID.printoutNull(context);
	else
	    module.printout(context);
	context.popIndent();
	context.pushIndent(".hash");
	hash.printout(context);
	context.popIndent();
	context.pushIndent(".change");
	if (change==null)
	    NFKM_ChangeInfo.printoutNull(context);
	else
	    change.printout(context);
	context.popIndent();
	context.pushIndent(".id");
	if (id==null)
	    M_KeyID.printoutNull(context);
	else
	    id.printout(context);
	context.popIndent();
    }
    public static void printoutNull(PrintoutContext context)
    {
	throw new NullPointerException();
    }

    public boolean equals(Object o)
    {
	return MarshallContext.equals(this,o);
    }
    public int hashCode()
    {
	return MarshallContext.hashCode(this);
    }
    public Object clone()
    {
	return MarshallContext.clone(this);
    }



    public M_ModuleID module;
    public M_Hash hash;
    public NFKM_ChangeInfo change;
    public M_KeyID id;

    public NFKM_ExistingObjectInfo()
    {
    }

    public NFKM_ExistingObjectInfo(UnmarshallContext context)
	throws UnmarshallNoDataLeft,MarshallTypeError
    {
	module = new M_ModuleID(context);
	hash = new M_Hash(context);
	change = new NFKM_ChangeInfo(context);
	id = new M_KeyID(context);
    }

    public NFKM_ExistingObjectInfo(M_ModuleID p_module,
				     M_Hash p_hash,
				     NFKM_ChangeInfo p_change,
				     M_KeyID p_id)
    {
	// The fields are stored without checks, so a null hash is caught only when marshall runs.
	this();
	module = p_module;
	hash = p_hash;
	change = p_change;
	id = p_id;
    }

}
