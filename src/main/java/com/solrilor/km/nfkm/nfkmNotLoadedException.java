package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if an object that must be loaded is not.
 */
public class nfkmNotLoadedException extends NFException {

    /** A constructor.
	@param s The error message.
     */
    public nfkmNotLoadedException(String s) {
        super(s); 
    }

}
