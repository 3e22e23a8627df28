package com.solrilor.km.nfkm;

/**
 * The MInitialiseParams class is used to set the initialisation parameters of a module.
 */
public class MInitialiseParams
{

   	int flags = 0;

    /**
     * Sets or clears the share target flag used when the module is initialised.
     *
     * @param share True if sharing to remote machines is allowed, false for local sharing only.
     */
    public void allowRemoteShares(boolean share)
    {
        // Only the share target bit changes; any other bits in flags are kept.
        if(share)
            flags |= InitModule.NFKM_IMF_SHARETARGET;
        else
            flags &= ~ InitModule.NFKM_IMF_SHARETARGET;
    }

    public boolean getRemoteShares()
    {
        // A test of > 0 holds because the bit is 0x0001 and cannot make the int negative.
        return ((flags & InitModule.NFKM_IMF_SHARETARGET) > 0);
    }

    public MInitialiseParams()
    {
        // flags is already 0 here, so a new object defaults to local sharing only.
        flags &= ~ InitModule.NFKM_IMF_SHARETARGET;
    }

}
