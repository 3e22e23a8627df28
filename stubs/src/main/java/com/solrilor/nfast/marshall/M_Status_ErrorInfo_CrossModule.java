// Stand-in for the module-access library's details of a command that failed on several modules: a
// count, then one reason per module.
package com.solrilor.nfast.marshall;

public class M_Status_ErrorInfo_CrossModule implements Marshallable {
    public M_CrossModuleReason[] reasons;

    public M_Status_ErrorInfo_CrossModule() {}
    public M_Status_ErrorInfo_CrossModule(UnmarshallContext uc) throws UnmarshallNoDataLeft, MarshallTypeError {
        reasons = new M_CrossModuleReason[(int) uc.pullWord()];
        for (int i = 0; i < reasons.length; i++) reasons[i] = new M_CrossModuleReason(uc);
    }

    public void marshall(MarshallContext mc) throws MarshallTypeError { mc.putArray(reasons, "Field reasons of M_Status_ErrorInfo_CrossModule"); }
    public void printout(PrintoutContext pc) { pc.array(".reasons", reasons); }

    public boolean equals(Object o) { return MarshallContext.equals(this, o); }
    public int hashCode() { return MarshallContext.hashCode(this); }
    public Object clone() { return MarshallContext.clone(this); }
}
