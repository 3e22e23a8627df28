// Stand-in for the module-access library's utility functions.
package com.solrilor.nfast;

import com.solrilor.nfast.marshall.M_Status;
import com.solrilor.nfast.marshall.Marshallable;

public class NFUtils {
    /** The name of the status; errorinfo (the status-specific details of a reply) is not shown. */
    public static String errorString(long status, Marshallable errorinfo) {
        return M_Status.toString(status);
    }
}
