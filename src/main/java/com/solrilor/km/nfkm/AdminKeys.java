package com.solrilor.km.nfkm;

import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Admin keys loaded by SecurityWorld.loadAdminKeys; they stay loaded until unLoadAdminKeys.
 */
public class AdminKeys
{
	LoadAdminKeys prog;
	private M_KeyID[] keys;

	/** Returns the IDs of the loaded keys, in the order of the key numbers that were asked for. */
	public M_KeyID[] getKeys() { return keys; }

	AdminKeys(LoadAdminKeys prog, int[] index, M_KeyID[] keys)
	{
		int dfi = SecurityWorld.getDebug().debugFunc(this, "AdminKeys", prog, index, keys);
		this.prog = prog;
		this.keys = keys;
		SecurityWorld.getDebug().debugFuncEnd(dfi, this);
	}
}
