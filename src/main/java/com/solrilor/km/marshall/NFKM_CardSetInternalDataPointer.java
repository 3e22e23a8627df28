/*
 * Stands for internal card set data but holds none: marshall writes nothing, the unmarshall
 * constructor reads nothing, and printout prints only an empty line. All instances are equal to
 * one another and hash to 43, and clone just makes a fresh instance. The static null handlers
 * throw NullPointerException, so a null value of this type cannot be marshalled or printed.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_CardSetInternalDataPointer implements Marshallable
{

    public void marshall(MarshallContext mc) throws MarshallTypeError {
    }
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { throw new NullPointerException(); }

    public void printout(PrintoutContext pc) {
        pc.println("");
    }
    public static void printoutNull(PrintoutContext pc) { throw new NullPointerException(); }

    public boolean equals(Object other) {
        if(!(other instanceof NFKM_CardSetInternalDataPointer)) return false;
        return true;
    }
    public int hashCode(){ return 43; }
    public Object clone(){ return new NFKM_CardSetInternalDataPointer(); }

    public NFKM_CardSetInternalDataPointer() {}

    public NFKM_CardSetInternalDataPointer(UnmarshallContext uc) throws UnmarshallNoDataLeft {
    }
}
