package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if a card could not be used.
 */
public class nfkmCardAccessException extends NFException {

    /** A constructor.
	@param s The error message.
     */
    public nfkmCardAccessException(String s) {
        super(s); 
    }

}
