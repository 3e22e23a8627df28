/*
 * Stand-in nfkmcmdadp: the key commands.
 */
package standin;

import java.util.Map;

public class KeyCmds
{
    /** Runs the command if it is one of these; false otherwise. */
    static boolean run(Adp a) throws Exception
    {
        return false;
    }

    /** Answers a getinfo request if it is one of these; false otherwise. */
    static boolean info(Adp a, Map<String, String> f) throws Exception
    {
        return false;
    }
}
