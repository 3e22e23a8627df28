/*
 * Stand-in for the person's hands at the module: makes blank cards and puts them in and out of
 * slot 0 of the stand-in module.
 *   card new NAME | card insert NAME | card remove | card list
 */
package standin;

import java.util.Map;

public class CardTool
{
    public static void main(final String[] argv) throws Exception
    {
        final String cmd = argv.length > 0 ? argv[0] : "";
        final String name = argv.length > 1 ? argv[1] : null;
        String err = Device.with(new Device.Op<String>() {
            public String run(Device.State s) {
                if (cmd.equals("new") && name != null) {
                    if (s.cards.containsKey(name)) return "card " + name + " exists";
                    Device.Card c = new Device.Card();
                    c.name = name;
                    s.cards.put(name, c);
                } else if (cmd.equals("insert") && name != null) {
                    if (!s.cards.containsKey(name)) return "no card " + name;
                    s.slotCard = name;
                    s.ic++;
                } else if (cmd.equals("remove")) {
                    s.slotCard = null;
                } else if (cmd.equals("list")) {
                    System.out.println("slot 0: " + (s.slotCard == null ? "empty" : s.slotCard + " ic=" + s.ic));
                    for (Map.Entry<String, Device.Card> e : s.cards.entrySet()) {
                        Device.Card c = e.getValue();
                        System.out.println(e.getKey() + ": " + (c.cardset == null ? "blank"
                                : (c.admin ? "admin" : "operator") + " card " + c.shareno + " of set "
                                  + Device.hex(c.cardset) + (c.cardname.length() > 0 ? " named " + c.cardname : "")));
                    }
                } else {
                    return "usage: card new NAME | card insert NAME | card remove | card list";
                }
                return null;
            }
        });
        if (err != null) {
            System.err.println("card: " + err);
            System.exit(1);
        }
    }
}
