package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Word;

/**
 * Baseline callbacks with no prompts: errors abandon, the given slot is returned, and names and
 * passphrases are empty.
 */
public class DefaultCallBack implements CmdCallBack3
{
	/**
 	  * Does nothing. Subclasses could host
 	  * UI item startup and initialisation here, if desired.
 	  */
	public void startCallBack(CardSet cardset, M_Word tag) throws NFException
	{ return ; }

	/**
	 * Returning true means any error abandons the operation unless a subclass overrides this.
	 */
	public boolean errorCallBack(String cmdname,
						 String errorCode,
                   	  	 String detail)
	{ return true; }

	/** Returns the given slot; may be overridden in sub-classes.
	  * Note that an NFException thrown by this method will usually motivate a
	  * cancellation of the task.
	  */
	public Slot reqCardCallBack(String cardType,
							String action,
							int count, 
							Slot slot) throws NFException
	{ return slot; }

	/** Returns the given slot; may be overridden in sub-classes.
	  * Note that an NFException thrown by this method will usually motivate a
	  * cancellation of the task.
	  */
	public Slot reqCardCallBack(String cardType,
							String action,
							int count, 
							int n,
							Slot slot) throws NFException
	{ return slot; }

	/**
      * Obtains a "cardname"; this default returns an empty string.
 	  * @return the chosen cardname
      * @exception NFException may be thrown by overriding implementations
      */
	public String reqCardNameCallBack() throws NFException {
		return "";
	}


	/**
      * Obtains a passphrase; this default returns an empty string.
      * @param how  "load" or "create"
      * @return the chosen passphrase
      * @exception NFException may be thrown by overriding implementations
      */
        public String reqPPCallBack(String how) throws NFException {
   // No prompt is shown; the empty string is returned as the passphrase.
   return "";
	}
}
