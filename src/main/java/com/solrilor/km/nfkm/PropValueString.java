package com.solrilor.km.nfkm;

/** A configuration property whose value is a plain or secret string. */
public class PropValueString extends PropValue {

    private String def;
    /** The value of this property. */
    public String value;
    private boolean secret;
    private int length;
    private String validExp;

    void reset() {
	value = def;
    }

    /**
     * Secret values are never reported here; the word prompt is sent in place of the value, and
     * getPP returns the secret itself.
     */
    String internalValue() {
	if(secret) return "prompt";
	return value;
    }

    /**
     * Returns null for non-secret strings.
     */
    String getPP() {
	if(secret) return value;
	return null;
    }

    /** Returns the maximum legal length for this string. */
    public int getMaxLength() {
	return length;
    }

    /** Returns <code>true</code> if this string is a secret value (for example, a passphrase). */
    public boolean isSecret() {
	return secret;
    }

    /** Returns the default value for this property. */
    public String defaultValue() {
	return def;
    }

    public String toString() {
	return value;
    }

    PropValueString(String defval,String length,String secret,String validExp) {
	int i = SecurityWorld.getDebug().debugFunc(this,"PropValueString",defval,length,secret,validExp);
	this.def = defval;
	this.value = defval;
	// Parsed as a decimal integer, so non-numeric text throws NumberFormatException; secret is
	// true only for the exact string "1".
	this.length = Integer.parseInt(length);
	this.secret = secret.equals("1");
	this.validExp = validExp;
	SecurityWorld.getDebug().debugFuncEnd(i,this);
    }
}
