package com.solrilor.km.nfkm;

/**
   Represents a property for an application key generator.
   <p> The name of one of these properties identifies the
   property to the generator.  Each property has a description to
   aid the user, and a value.  @see PropValue @see AppKeyGenerator 
 */
public class AppKeyGenProperty {

    /**
     * Fields are set only by the package-private constructor and have no setters, so name and
     * description stay fixed; the value object is handed out by getValue and reset or checked
     * through it.
     */
    private String name;
    private String description;
    private PropValue value;

/**
   Gets the name of the property.
   @result The name.
*/
    public String getName() { return name; }


/**
   Gets a more detailed description of the property.
   @result The description.
 */
    public String getDescription() { return description; }

/**
   Gets the value of the property.
   @result The value object.
   @see PropValue 
 */
    public PropValue getValue() { return value; }

/**
   Creates an application key generation property, from component
   parts.
 */
    AppKeyGenProperty(String name, String description, PropValue val) {
	int cookie=SecurityWorld.getDebug().debugFunc(this, "AppKeyGenProperty",
						 name, description, val);
	this.name = name;
	this.description = description;
	this.value = val;
	SecurityWorld.getDebug().debugFuncEnd(cookie, this);
    }
}
