package com.solrilor.km.nfkm;

/** A configuration property whose value is a file name to open or save. */
public class PropValueFilename extends PropValue {

    private String def;
    /** The value of this property. */
    public String value;
    private int operation;

    /** Operation to save to a file. */
    public static final int opSave = 0;
    /** Operation to open a file. */
    public static final int opOpen = 1;

    void reset() {
	value = def;
    }

    /** Returns the operation for this property (opSave or opOpen). */
    public int getOperation() {
	return operation;
    }

    /** Returns the default value for this property. */
    public String defaultValue() {
	return def;
    }

    /**
     * Returns the raw value, which is null when the default was null.
     */
    public String toString() {
	return value;
    }

    /**
     * The operation name is matched ignoring case; anything other than open or save is rejected,
     * so a bad value from the command program is reported early.
     */
    PropValueFilename(String def,String op) throws nfkmCommunicationException {
	int i = SecurityWorld.getDebug().debugFunc(this,"PropValueFilename",def,op);
	this.def = def;
	this.value = def;
	if(op.equalsIgnoreCase("open")) {
	    operation = opOpen;
	} else if(op.equalsIgnoreCase("save")) {
	    operation = opSave;
	} else {
	    throw new nfkmCommunicationException("Bad file operation from nfkm command program "+op);
	}
	SecurityWorld.getDebug().debugFuncEnd(i,this);
    }
}
