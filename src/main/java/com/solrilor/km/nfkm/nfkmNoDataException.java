package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if the requested data does not exist.
 */
public class nfkmNoDataException extends NFException {

    /** A constructor.
	@param s The error message.
     */
    public nfkmNoDataException(String s) {
        super(s); 
    }

}
