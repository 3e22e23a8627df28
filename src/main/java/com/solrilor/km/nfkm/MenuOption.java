/*
 * Holds a named, described menu entry that starts out valid. The constructor is wrapped in
 * SecurityWorld debug entry and exit calls, and toString shows only the name.
 */
package com.solrilor.km.nfkm;

public class MenuOption
{
	private String name;
	private String description;
	boolean valid;
	
	public String getDescription() 
	{
		return description;
	}

	public String getName() 
	{
		return name;
	}

	public boolean isValid() 
	{
		return valid;
	}
	
    public String toString()
    {
	return name;
    }
	MenuOption(String n, String d)
	{
        int dfi = SecurityWorld.getDebug().debugFunc(this, "MenuOption", n, d);
		
		name = n;
		description = d;
		valid = true;
		
        SecurityWorld.getDebug().debugFuncEnd(dfi, this);		
	}
}
