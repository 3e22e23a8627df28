package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

import java.util.Date;

/**
 * A time, marshalled as one word of seconds since 1970, so it keeps whole seconds only. A null
 * time, or a null d, is written as 0, and 0 reads back as a null d.
 */
public class NFKM_Time implements Marshallable
{
    public Date d;

    public void marshall(MarshallContext mc) throws MarshallTypeError {
        mc.stuffWord(d == null ? 0 : d.getTime()/1000);
    }
    public void printout(PrintoutContext pc) {
        pc.println("= "+d);
    }
    public boolean equals(Object other){ return MarshallContext.equals(this,other); }
    public int hashCode(){ return MarshallContext.hashCode(this); }
    public Object clone(){ return MarshallContext.clone(this); }
    public static void marshallNull(MarshallContext mc) throws MarshallTypeError { mc.stuffWord(0); }
    public static void printoutNull(PrintoutContext pc) { pc.println("= null"); }

    /** The current time, to the second. */
    public NFKM_Time() { this(new Date()); }

    public NFKM_Time(Date d) {
        this.d = d == null ? null : new Date(d.getTime()/1000*1000);
    }

    public NFKM_Time(UnmarshallContext uc) throws UnmarshallNoDataLeft {
        long t = uc.pullWord();
        d = t == 0 ? null : new Date(t*1000);
    }

}
