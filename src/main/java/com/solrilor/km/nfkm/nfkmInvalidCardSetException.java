package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if the card set given is not the right one.
 */
public class nfkmInvalidCardSetException extends NFException {

    /** A constructor.
	@param s The error message.
     */
    public nfkmInvalidCardSetException(String s) {
        super(s); 
    }

}
