package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Receives the events of an nfkm command: errors, card requests and passphrase requests.
 */
public interface CmdCallBack
{
	/**
	 * Reports an error from the nfkm command program.
	 * @return true to abandon the operation, false to let the program carry on.
	 */
	boolean errorCallBack(String cmdname, String errorCode, String detail);

	/**
	 * Asks for a card of the given type ("admin", "oper" or "any") for the given action.
	 * @return the slot holding the card.
	 */
	Slot reqCardCallBack(String cardType, String action, int count, Slot slot) throws NFException;

	/**
	 * Asks for a passphrase.
	 * @param how "load" or "create"
	 */
	String reqPPCallBack(String how) throws NFException;
}
