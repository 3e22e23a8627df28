package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ASCIIString;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Adds no fields: it marshals and prints exactly as M_ASCIIString, and callers read its text
 * through the s field.
 */
public class NFKM_String extends M_ASCIIString implements Marshallable
{

    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { M_ASCIIString.marshallNull(mc); }

    public static void printoutNull(PrintoutContext pc) { M_ASCIIString.printoutNull(pc); }


    public NFKM_String(String s) { super(s); }

    public NFKM_String(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { super(uc); }

}
