// Stand-in for the module-access library's reason in M_Status_ErrorInfo_CrossModule: the status one
// module gave.
package com.solrilor.nfast.marshall;

public class M_CrossModuleReason implements Marshallable {
    public long type;

    public M_CrossModuleReason() {}
    public M_CrossModuleReason(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError { type = uc.pullWord(); }

    public void marshall(MarshallContext mc) throws MarshallTypeError { mc.stuffWord(type); }
    public void printout(PrintoutContext pc) { pc.println(".type= " + M_Status.toString(type)); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
