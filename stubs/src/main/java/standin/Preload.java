/*
 * Stand-in nfkmcmdadp: the preloaded objects.
 */
package standin;

import java.util.Map;

public class Preload
{
    /** STARTEXISTING: the reply fields, tokenfile= empty when no objects are saved. */
    static String start(Adp a, Map<String, String> f) throws Exception
    {
        return "tokenfile=";
    }

    /** Adds the existing client and objects to the world record. */
    static void existing(com.solrilor.km.marshall.NFKM_WorldInfo w) throws Exception
    {
    }

    /** Answers a getinfo request if it is one of these; false otherwise. */
    static boolean info(Adp a, Map<String, String> f) throws Exception
    {
        return false;
    }
}
