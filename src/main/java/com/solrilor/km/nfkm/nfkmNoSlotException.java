package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if no slot was supplied for a card.
 */
public class nfkmNoSlotException extends NFException {

    /** A constructor.
	@param s The error message.
     */
    public nfkmNoSlotException(String s) {
        super(s); 
    }

}
