package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Word;

/**
 * Adds a call at the start of a command's first card request.
 */
public interface CmdCallBack3 extends CmdCallBack2
{
	/**
	 * @param tag the tag of the card set being written, or null
	 */
	void startCallBack(CardSet cardset, M_Word tag) throws NFException;
}
