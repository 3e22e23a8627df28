package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Adds no fields: it marshals and prints exactly as M_Hash, and its null handlers forward to
 * M_Hash's.
 */
public class NFKM_CardSetIdent extends M_Hash implements Marshallable
{

    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { M_Hash.marshallNull(mc); }

    public static void printoutNull(PrintoutContext pc) { M_Hash.printoutNull(pc); }


    public NFKM_CardSetIdent() {}

    public NFKM_CardSetIdent(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { super(uc); }
    
}
