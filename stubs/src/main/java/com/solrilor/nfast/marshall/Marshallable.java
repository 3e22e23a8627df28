// Stand-in for the module-access library's interface of marshallable types.
package com.solrilor.nfast.marshall;

public interface Marshallable {
    void marshall(MarshallContext mc) throws MarshallTypeError;
    void printout(PrintoutContext pc);
}
