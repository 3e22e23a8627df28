package com.solrilor.km.nfkm;

/** An application key generation property whose value is not legal, and why. */
public class InvalidPropValue {

    /** The property, or null when the problem concerns no one property. */
    public AppKeyGenProperty property;
    /** What is wrong with it. */
    public String problem;

    InvalidPropValue(AppKeyGenProperty property, String problem) {
	int cookie=SecurityWorld.getDebug().debugFunc(this, "InvalidPropValue",
						 property, problem);
	this.property = property;
	this.problem = problem;
	SecurityWorld.getDebug().debugFuncEnd(cookie, this);
    }
}
