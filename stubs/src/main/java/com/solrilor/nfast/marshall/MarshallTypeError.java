// Stand-in for the module-access library's marshalling error.
package com.solrilor.nfast.marshall;

public class MarshallTypeError extends Exception {
    public MarshallTypeError(String message) { super(message); }
}
