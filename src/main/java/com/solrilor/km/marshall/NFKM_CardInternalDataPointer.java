/*
 * Stands for internal card data but carries none: marshall writes no bytes, the unmarshall
 * constructor reads none, and printout emits only an empty line. Every instance equals every other
 * instance of this class and all of them hash to 42. Only the static null handlers throw, so a
 * null value of this type cannot be marshalled or printed.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_CardInternalDataPointer implements Marshallable
{

    public void marshall(MarshallContext mc) throws MarshallTypeError {
    }
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { throw new NullPointerException(); }

    public void printout(PrintoutContext pc) {
        pc.println("");
    }
    public static void printoutNull(PrintoutContext pc) { throw new NullPointerException(); }

    public boolean equals(Object other) {
        if(!(other instanceof NFKM_CardInternalDataPointer)) return false;
        return true;
    }
    public int hashCode(){ return 42; }
    public Object clone(){ return new NFKM_CardInternalDataPointer(); }

    public NFKM_CardInternalDataPointer() {}

    public NFKM_CardInternalDataPointer(UnmarshallContext uc) throws UnmarshallNoDataLeft {
    }
}
