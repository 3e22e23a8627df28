package com.solrilor.km.nfkm;

import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Admin keys loaded by SecurityWorld.loadAdminKeys; they stay loaded until unLoadAdminKeys.
 */
public class AdminKeys
{
	LoadAdminKeys prog;
	private int[] index;
	private M_KeyID[] keys;

	/** Returns the key numbers that were asked for. */
	public int[] getIndex() { return index; }

	/** Returns the IDs of the loaded keys, in the order of getIndex(). */
	public M_KeyID[] getKeys() { return keys; }

	AdminKeys(LoadAdminKeys prog, int[] index, M_KeyID[] keys)
	{
		this.prog = prog;
		this.index = index;
		this.keys = keys;
	}
}
