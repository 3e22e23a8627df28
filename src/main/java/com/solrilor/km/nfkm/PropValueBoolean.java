package com.solrilor.km.nfkm;

/** A configuration property whose value is "1" or "0".  Typically used to
 * indicate whether or not something should be done.
 */
public class PropValueBoolean extends PropValue {

    /** The value of this property. */
    public boolean value;
    private boolean def;

    void reset() {
	value = def;
    }

    /** Returns the default value for this property. */
    public boolean defaultValue() {
	return def;
    }

    public String toString() {
	return value ? "1" : "0";
    }
    
    /**
     * Only the exact string "1" gives true; any other text gives false, and a null default throws
     * NullPointerException.
     */
    PropValueBoolean(String def) {
	int i = SecurityWorld.getDebug().debugFunc(this,"PropValueBoolean",def);
	this.value = this.def = def.equals("1");
	SecurityWorld.getDebug().debugFuncEnd(i,this);	
    }
}
