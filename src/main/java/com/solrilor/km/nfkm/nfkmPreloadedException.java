package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if preloaded objects cannot be used as asked.
 */
public class nfkmPreloadedException extends NFException {

    /** A constructor.
	@param s The error message.
     */
    public nfkmPreloadedException(String s) {
        super(s); 
    }

}
