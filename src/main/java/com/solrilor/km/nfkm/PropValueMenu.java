package com.solrilor.km.nfkm;

/** A configuration property which indicates a value that is chosen from a menu. */
public class PropValueMenu extends PropValue {

    private MenuOption[] options;
    /** The value of this property. */
    public int value=0;
    private int def;

    /**
     * value is public and can be set to anything, so this reports an out-of-range index as a
     * message and returns null when the index is valid.
     */
    String check() {
	if(value<0 || value>=options.length)
	    return "The value for this menu property is out of range.";
	return null;
    }

    void reset() {
	value=def;
    }

    /**
     * Only marks the options invalid; the selected index is left unchanged.
     */
    void disable() {
	for(int i=0;i<options.length;i++)
	    options[i].valid=false;
    }

    /** Returns the available options for this property. */
    public MenuOption[] getOptions() {
	return options;
    }

    /** Returns the index (in {@link #getOptions()}) of the default value for this property. */
    public int defaultValue() {
	return def;
    }

    /**
     * Returns an empty string instead of throwing when the index is out of range.
     */
    public String toString() {
	if(options==null || value<0 || value>=options.length)
	    return "";
	return options[value].toString();
    }

    /**
     * The default is found by exact name match, and the first match wins; an empty option list or
     * a missing name always throws.
     */
    PropValueMenu(String defvalue, MenuOption[] options) throws nfkmCommunicationException {
	int i = SecurityWorld.getDebug().debugFunc(this,"PropValueMenu",defvalue,options);
	this.options = options;
	int j;
	for(j=0;j<this.options.length;j++) {
	    if(this.options[j].getName().equals(defvalue)) {
		this.def = j;
		this.value = j;
		break;
	    }
	}
	if(j==this.options.length)
	    throw new nfkmCommunicationException("The menu default value "+defvalue+" is not in the list of options");
	SecurityWorld.getDebug().debugFuncEnd(i,this);
    }
}
