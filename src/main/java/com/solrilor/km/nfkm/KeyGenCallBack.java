package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.nfast.marshall.M_Command;

/**
 * Lets a caller adjust key generation. Both methods return their argument unchanged; override
 * them to change the command sent to the module or the details recorded for the key.
 */
public class KeyGenCallBack
{
	public M_Command modifyGenerateKeyCmd(M_Command cmd)
	{
		return cmd;
	}

	public NFKM_Key modifyKeyDetails(NFKM_Key key)
	{
		return key;
	}
}
