/*
 * Stand-in module: the key commands (generate, import, load, export, merge).
 */
package standin;

import com.solrilor.nfast.marshall.*;

public class KeyOps
{
    /** The reply to c if it is a key command; null otherwise. */
    static M_Reply transact(Device.State s, String owner, M_Command c, M_Reply r) throws Exception
    {
        return null;
    }
}
