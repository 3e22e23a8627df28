package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if application key properties hold illegal values.
 */
public class nfkmInvalidPropValuesException extends NFException {

    /** A constructor.
	@param s The error message.
     */
    public nfkmInvalidPropValuesException(String s) {
        super(s); 
    }

}
