/*
 * Collects options for initialising a security world: the k and n sharing pair, a set of
 * per-feature thresholds and a flags word built from InitSW bit constants. Each feature setter
 * that takes a boolean and a threshold keeps the two in step. Enabling a feature stores its
 * threshold and sets its bit, and disabling it zeroes the threshold and clears the bit. Feature
 * getters test the bit and threshold getters return the stored int. All values are stored as
 * given, with no range checks.
 */
package com.solrilor.km.nfkm;

public class SWInitialiseParams {

    /**
     * Each t_ field holds the threshold of the feature whose setter writes it. k starts at 1 and
     * the constructor sets n to 1, so the default sharing is 1 of 1.
     */
    int n,k=1,t_r,t_m,t_p,t_nv,t_rtc,t_dsee,t_fto;
    int flags;

    /**
     * Takes k before n, and both are stored exactly as passed.
     */
    public void setSharingParameters(int k, int n) {
	this.n = n;
	this.k = k;
    }

    public int getK() {
	return k;
    }

    public int getN() {
	return n;
    }

    public void setFips(boolean f) {
	if(f) flags |= InitSW.NFKM_IWF_FIPS;
	else  flags &= ~InitSW.NFKM_IWF_FIPS;
    }

    public boolean getFips() {
	return (flags & InitSW.NFKM_IWF_FIPS) > 0;
    }

    public void setKMThreshold(int t_m) {
	this.t_m = t_m;
    }

    public int getKMThreshold () {
	return t_m;
    }

    /**
     * When ac is false the threshold argument is ignored and t_r is reset to 0, so
     * getKeyRecoveryThreshold returns 0 once recovery is disabled.
     */
    public void allowKeyRecovery (boolean ac, int t_r) {
	if(ac) {
	    this.t_r = t_r;
	    flags |= InitSW.NFKM_IWF_RECOVERY;
	} else {
	    this.t_r = 0;
	    flags &= ~InitSW.NFKM_IWF_RECOVERY;
	}
    }

    /**
     * Passes a threshold of 0, so enabling recovery through this overload sets the recovery bit
     * while leaving the threshold at zero.
     */
    public void allowKeyRecovery (boolean ac) {
	allowKeyRecovery(ac,0);
    }

    public boolean getKeyRecovery() {
	return (flags & InitSW.NFKM_IWF_RECOVERY) > 0;
    }

    public int getKeyRecoveryThreshold () {
	return t_r;
    }

    public void allowPPRecovery (boolean ac, int t_p) {
	if(ac) {
	    this.t_p = t_p;
	    flags |= InitSW.NFKM_IWF_PINRECOVERY;
	} else {
	    this.t_p = 0;
	    flags &= ~InitSW.NFKM_IWF_PINRECOVERY;
	}
    }

    public void allowPPRecovery (boolean ac) {
	allowPPRecovery(ac,0);
    }

    public boolean getPPRecovery() {
	return (flags & InitSW.NFKM_IWF_PINRECOVERY) > 0;
    }

    public int getPPRecoveryThreshold () {
	return t_p;
    }

    public void createRTCKey(boolean ac, int t_rtc) {
	if(ac) {
	    this.t_rtc = t_rtc;
	    flags |= InitSW.NFKM_IWF_RTC;
	} else {
	    this.t_rtc = 0;
	    flags &= ~InitSW.NFKM_IWF_RTC;
	}
    }

    public boolean getRTCKey() {
	return (flags & InitSW.NFKM_IWF_RTC) > 0;
    }

    public int getRTCKeyThreshold () {
	return t_rtc;
    }

    public void createNVRamKey ( boolean ac, int t_nv) {
	if(ac) {
	    this.t_nv = t_nv;
	    flags |= InitSW.NFKM_IWF_NVRAM;
	} else {
	    this.t_nv = 0;
	    flags &= ~InitSW.NFKM_IWF_NVRAM;
	}
    }

    public boolean getNVRamKey() { 
	return (flags & InitSW.NFKM_IWF_NVRAM) > 0;
    }


    public int getNVRAMKeyThreshold () {
	return t_nv;
    }

    public void createSeeDebugKey ( boolean ac, int t_dsee) {
	if(ac) {
	    this.t_dsee = t_dsee;
	    flags |= InitSW.NFKM_IWF_DSEE;
	} else {
	    this.t_dsee = 0;
	    flags &= ~InitSW.NFKM_IWF_DSEE;
	}
    }

    public boolean getCreateSeeDebugKey() {    
	return (flags & InitSW.NFKM_IWF_DSEE) > 0;
    }

    public int getCreateSeeDebugKeyThreshold () {
	return t_dsee;
    }


    /**
     * Unlike the other feature switches, this one has only a flag bit and no threshold.
     */
    public void allowSeeDebugAlways( boolean ac ) {
	if(ac) {
	    flags |= InitSW.NFKM_IWF_DSEEALL;
	} else {
	    flags &= ~InitSW.NFKM_IWF_DSEEALL;
	}
    }

    public boolean getAllowSeeDebugAlways() {
	return (flags & InitSW.NFKM_IWF_DSEEALL) > 0;
    }

    public void createFTOKey ( boolean ac, int t_fto) {
	if(ac) {
	    this.t_fto = t_fto;
	    flags |= InitSW.NFKM_IWF_FTO;
	} else {
	    this.t_fto = 0;
	    flags &= ~InitSW.NFKM_IWF_FTO;
	}       

    }

    public boolean getFTOKey() {      
	return (flags & InitSW.NFKM_IWF_FTO) > 0;
    }

    public int getFTOKeyThreshold () {
	return t_fto;
    }


    public SWInitialiseParams() {
	n = 1;

	t_fto=0;
	t_dsee=0;
	t_rtc=0;
	t_nv=0;
	t_p=0;
	t_m=0;
	t_r=0;

	// Key recovery starts on and FIPS starts off; the TOKPARAMS bit is set here and no method in
	// this class changes it.
	flags=InitSW.NFKM_IWF_RECOVERY|InitSW.NFKM_IWF_TOKPARAMS;
   }
}
