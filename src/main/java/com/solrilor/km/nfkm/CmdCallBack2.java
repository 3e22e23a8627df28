package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Adds the total number of cards to card requests, and card names.
 */
public interface CmdCallBack2 extends CmdCallBack
{
	Slot reqCardCallBack(String cardType, String action, int count, int n, Slot slot) throws NFException;

	String reqCardNameCallBack() throws NFException;
}
