package com.solrilor.km.nfkm;

/** The value of an application key generation property. @see AppKeyGenProperty */
public abstract class PropValue {

    /** Returns null when the value is fine, otherwise the problem. */
    String check() {
	return null;
    }

    /** Sets the value back to its default. */
    abstract void reset();

    /** Returns the value sent to the nfkm command program. */
    String internalValue() {
	return toString();
    }

    /** Returns the passphrase this value carries, or null. */
    String getPP() {
	return null;
    }
}
