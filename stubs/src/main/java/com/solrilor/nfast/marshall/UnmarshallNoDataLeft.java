// Stand-in for the module-access library's error for data that ends too early.
package com.solrilor.nfast.marshall;

public class UnmarshallNoDataLeft extends Exception {
    public UnmarshallNoDataLeft(String message) { super(message); }
}
