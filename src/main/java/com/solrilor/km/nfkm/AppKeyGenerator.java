package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
   Creates an application key.
*/
public class AppKeyGenerator {

    private SecurityWorld sw;
    private boolean importing;
    private String name, description;

    private GenKeyProps genKeyProps;

/** 
    This is a cache of the list of properties.  It is only loaded on
    demand, once the key generation process has been started, and may
    later be set to null by calling cancel().
*/
    private AppKeyGenProperty[] props = null;

    /**
     * Starts the property process on first need. A cached props array is kept, not replaced, and
     * props is assigned before check() so the nested ensureStarted inside check() finds it set.
     */
    private final void ensureStarted() throws NFException {
	if (!genKeyProps.isRunning()) {
	    AppKeyGenProperty[] temp = genKeyProps.go();
	    if (props == null) {
		props = temp;
		check();
	    }
	}
    }

/**
   Finds out if this key is to be imported or generated.
   @result true if the key will be imported.
*/
    public boolean isImporting() { return importing; }

/**
   Returns the name of the application key to be generated.
   @result The name.
*/
    public String getAppName() { return name; }

/**
   Returns the descriptive string associated with the app key to be
   generated.
   @result The description.
*/
    public String getAppDescription() { return description; }

/**
   Retrieves one of the properties that characterizes the key to be
   generated.

   @param propertyName <b>Input.</b>
   The name of the property, e.g. "security".

   @result The property whose name was given, or null if there is none.
*/
    public AppKeyGenProperty getProperty(String propertyName)
	throws NFException {

	// If several properties share a name, the first match wins; after a full loop without a match,
	// i equals props.length.
	ensureStarted();
	int i = 0;
	for (i=0; i<props.length; i++) {
	    if (props[i].getName().equals(propertyName)) {
		break;
	    }
	}
	return (i==props.length)?null:props[i];
    }

/**
   Retrieves all of the properties that comprise this class.
   @result An array of properties.
*/
    public AppKeyGenProperty[] getProperties() throws NFException {
	ensureStarted();
	return props;
    }

/**
   Returns an indication of whether the current state of the key
   generator comprises legal data.
   @result Identification of invalid values, and what's wrong with
   them.
*/
    public InvalidPropValue[] check() throws NFException {

	int cookie=SecurityWorld.getDebug().debugFunc(this, "check");
	try {
	    ensureStarted();
	    // Per-value checks run first and stop at the first bad value, so at most one entry comes
	    // back from this loop; the combined check is reached only when every single value passes.
	    for (int i=0;i<props.length;i++) {
		String r = props[i].getValue().check();
		if (r!=null) {
		    // If a problem with one value is found, don't go
		    // to the trouble of checking the others for this
		    // call to check().
		    InvalidPropValue[] ret = new InvalidPropValue[1];
		    ret[0] = new InvalidPropValue(props[i], r);
		    return ret;
		}
	    }
	    InvalidPropValue[] ret = genKeyProps.check(props);
	    SecurityWorld.getDebug().debugFuncEnd(cookie, null, ret);
	    return ret;
	} catch (NFException ne) {
	    SecurityWorld.getDebug().debugFuncException(cookie, ne);
	    throw ne;
	}
    }

/**
   Generate an application key from the data accumulated in this
   generator.
   @param mod Specifies the module for which the key will be
   generated.
   @param cs Specifies a particular CardSet under which the key will
   be saved.

   @result The key so generated, if successful.
   @exception nfkmInvalidPropValuesException if the values contained
   in this generator are illegal.
   @see Key
*/
    public Key generate(Module mod, CardSet cs)
	throws NFException {

	int cookie=SecurityWorld.getDebug().debugFunc(this, "generate",
						      mod,cs);
	try {
	    ensureStarted();
	    InvalidPropValue[] err = check();
	    // The message is "name: problem", e.g. "security: too short", or just the problem when the
	    // entry has no property.
	    if (err.length>0)
		throw new nfkmInvalidPropValuesException
		    (((err[0].property==null?"":
		       err[0].property.getName()+": ")+err[0].problem));
	    // The first slot is used, or null when the module has no slots.
	    Slot[] slots = mod.getSlots();
	    String keyIdent =
		new GenerateAppKey(sw.gcb,
				   slots.length>0?slots[0]:null).generate
		(null, mod.getESN(), importing, name, sw.getCardsetid(cs),
		 sw.getConnection().getClient(),
		 sw.getLogtokenid(cs, mod), sw.getFipsAuth(mod),
		 sw.getFipsLT(mod), props);
	    Key ret = new Key(name, keyIdent, sw);
	    // The key's data is refreshed before the property process is stopped, and the process is
	    // stopped only after a successful generate.
	    ret.update();
	    genKeyProps.stop("");
	    SecurityWorld.getDebug().debugFuncEnd(cookie, null, ret);
	    return ret;
	} catch (NFException ne) {
	    SecurityWorld.getDebug().debugFuncException(cookie, ne);
	    throw ne;
	}
    }

/**
   Aborts this key generation process.
*/
    public void cancel() throws NFException {
	int cookie=SecurityWorld.getDebug().debugFunc(this, "Cancel");
	try {
	    genKeyProps.stop("");
	    // Dropping the cache makes the next access fetch a fresh property list.
	    props = null;
	    SecurityWorld.getDebug().debugFuncEnd(cookie, null);
	} catch (NFException ne) {
	    SecurityWorld.getDebug().debugFuncException(cookie, ne);
	    throw ne;
	}
    }

/**
   Resets this application key generator.
*/
    public void reset() throws NFException {
	int cookie=SecurityWorld.getDebug().debugFunc(this, "reset");
	try {
	    ensureStarted();
	    for (int i=0;i<props.length;i++) {
		props[i].getValue().reset();
	    }
	    // The result is not returned; callers wanting the problems must call check() again.
	    check();
	} catch (NFException ne) {
	    SecurityWorld.getDebug().debugFuncException(cookie, ne);
	    throw ne;
	}
	SecurityWorld.getDebug().debugFuncEnd(cookie, null);
    }

/**
   Creates an application key generator.
   @param sw the security world to be associated with.
*/
    AppKeyGenerator(SecurityWorld sw, boolean importing, String name,
		    String description) {
	int cookie=SecurityWorld.getDebug().debugFunc
	    (this, "AppKeyGenerator", sw, new Boolean(importing),
	     name, description);
	this.sw = sw;
	this.importing = importing;
	this.name = name;
	this.description = description;
	// Only created here; it is not started until a property is first needed.
	this.genKeyProps = new GenKeyProps(this, sw.gcb);
	SecurityWorld.getDebug().debugFuncEnd(cookie,this);
    }
}
