/*
 * Represents an empty structure: marshall writes nothing and the stream constructor reads nothing,
 * so it takes no space in a marshalled record.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_ChangeInfo implements Marshallable {

    public void marshall(MarshallContext context) throws MarshallTypeError {
	
    }
    /**
     * Containing types call this for a null field of this type, so marshalling such a field fails
     * with NullPointerException.
     */
    public static void marshallNull(MarshallContext context) throws MarshallTypeError
    {
	throw new NullPointerException();
    }
    public void printout(PrintoutContext context) {
	context.println("");
    }
    public static void printoutNull(PrintoutContext context)
    {
	throw new NullPointerException();
    }
    public boolean equals(Object o)
    {
	// With no state, any two instances are equal, which is why hashCode can return the constant
	// 44.
	if (!(o instanceof NFKM_ChangeInfo))
	    return false;
	return true;
    }

    public int hashCode()
    {
	return 44;
    }

    public Object clone()
    {
	return new NFKM_ChangeInfo();
    }

    public NFKM_ChangeInfo()
    {
    }

    public NFKM_ChangeInfo(UnmarshallContext context)
	throws UnmarshallNoDataLeft 
    {
    }

}
