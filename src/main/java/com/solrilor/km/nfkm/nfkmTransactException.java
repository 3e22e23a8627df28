package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if a command sent to the module failed.
 */
public class nfkmTransactException extends NFException {

    /** A constructor.
	@param s The error message.
     */
    public nfkmTransactException(String s) {
        super(s); 
    }

}
