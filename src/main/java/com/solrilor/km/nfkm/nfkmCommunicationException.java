package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/** Thrown if a communication problem was encountered during the execution of an operation.
 */
public class nfkmCommunicationException extends NFException {

    /** Contains any additional information.
    */
    String AllErrors="";
    
    /**
	Retrieves any additional information available.
	@return additional information.
     */

    public String getAllErrors(){
        return AllErrors;
        }

    /** Sets any additional information available.
	@param AllErrors additional information.
     */

    void setAllErrors(String AllErrors)
    {
    	this.AllErrors=AllErrors;
    }
 	
    /**
	Utility method to return debug information for the Exception.
     */
    String getDebugMessage() {
        // The message and AllErrors go on separate lines.
        return "nfkmCommunicationException: " + super.getMessage() + "\nAllErrors: " + AllErrors;
    }

    /** A null constructor.
     */
    public nfkmCommunicationException() { 
        super(); 
    }
    
    /** A constructor.
	@param s The error message.
     */
    public nfkmCommunicationException(String s) {
        super(s); 
        // AllErrors starts as the message, so getAllErrors returns it without setAllErrors. The
        // null constructor leaves it "".
        AllErrors = s;
    }

}
