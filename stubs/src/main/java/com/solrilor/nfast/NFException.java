// Stand-in for the module-access library's base exception.
package com.solrilor.nfast;

public class NFException extends Exception {
    public NFException() {}
    public NFException(String message) { super(message); }
}
