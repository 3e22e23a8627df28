import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.ConsoleCallBack;
import com.solrilor.km.nfkm.Key;
import com.solrilor.km.nfkm.SecurityWorld;
import com.solrilor.km.nfkm.Slot;

/**
 * Opens the Security World, makes it with a 1-of-1 admin card set when there is none, and prints
 * its state, modules, slots, card sets and keys. Given a name, it first generates a
 * module-protected RSA key of that name.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        SecurityWorld sw = new SecurityWorld(new ConsoleCallBack());
        com.solrilor.km.nfkm.Module module = sw.getModules()[0];
        if (!sw.isInitialised()) {
            System.out.println("Making a new Security World with one admin card.");
            if (!module.isInInitMode())
                module.initialise();
            sw.initialise(module, 1, 1, false, false);
        }
        if (args.length > 0) {
            Key k = sw.getKeyGenerator().generateRSA(1024, args[0], module, null);
            System.out.println("Generated key " + k.getName() + " (" + k.getAppName() + " " + k.getIdent() + ")");
        }
        System.out.println("World initialised: " + sw.isInitialised() + ", created " + sw.getCreationDate()
                + ", key recovery " + sw.isRecoveryEnabled());
        for (com.solrilor.km.nfkm.Module m : sw.getModules()) {
            System.out.println("Module " + m.getID().value + " ESN " + m.getESN() + (m.isUsable() ? " usable" : " not usable"));
            for (Slot s : m.getSlots())
                System.out.println("  slot " + s.getID().value + " state " + s.getSlotState());
        }
        for (CardSet cs : sw.getCardSets(null))
            System.out.println("Card set " + cs.getName());
        for (Key k : sw.listKeys(null)) {
            k.update();
            System.out.println("Key " + k.getName() + " (" + k.getAppName() + " " + k.getIdent() + ")"
                    + (k.isModuleProtected() ? " module-protected" : "") + ", made " + k.getCreationDate());
        }
    }
}
