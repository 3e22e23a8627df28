/*
 * Runs an external helper program and talks to it through a line-based text protocol on behalf of
 * subclasses. _go starts the process once, wiring its stdout, its stdin and a daemon thread that
 * drains stderr. sendCommand writes one line and waitReply then reads replies. While reading,
 * waitReply answers card, card-set, card-name and passphrase requests through the CmdCallBack in
 * gcb, until DONE, INIT or an error ends the exchange. A reply is a keyword followed by
 * space-separated key=value fields with URL-encoded values. The get* helpers parse the Message
 * field that waitReply read last, and LIST blocks are stored in Lists for the subclass to fetch
 * afterwards. stop closes or kills the process, collects its stderr and turns any reason into an
 * nfkmCommunicationException.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

// Reminder: Maintain type & meaning of every variable
//           printout() needed
abstract class Command {

// Constants

    // Protocol keywords used with nfkmcmdadp
    final static String REQCARD = "REQCARD";
    /**
     * Lower-case names are keys of key=value fields read with getString and related methods;
     * upper-case names are message types received or reply keywords sent.
     */
    final static String TYPE = "type";
    final static String ACTION = "action";
    final static String L = "l";
    final static String N = "n";
    final static String SLOT = "slot";
    final static String IC = "ic";
    final static String REQCARDSET = "REQCARDSET";
    final static String CARDSET = "CARDSET";
    final static String REQCARDNAME = "REQCARDNAME";
    final static String CARDNAME = "CARDNAME";
    final static String NAME = "name";
    final static String REQPP = "REQPP";
    /**
     * This reply keyword shares its spelling with the lower-case field key below; send masks any
     * line starting with it before logging.
     */
    final static String PASSPHRASEREPLY = "PASSPHRASE";
    final static String PASSPHRASE = "passphrase";
    final static String ERROR = "ERROR";
    final static String REASON = "reason";
    final static String CODE = "code";
    final static String MESS = "mess";
    /**
     * CONT answers an error the callback chose not to treat as fatal, END answers a card or
     * card-set request made after the card set was already sent, and DONE both ends an exchange
     * and answers REQCARD.
     */
    final static String CONT = "CONT";
    final static String END = "END";
    final static String DONE = "DONE";
    final static String INIT = "INIT";
    final static String LIST = "LIST";
    /**
     * readList reads this flag from the LIST line itself to decide whether each item must be
     * URL-decoded.
     */
    final static String ENCODED = "encoded";
    final static String ENDLIST = "ENDLIST";
    final static String NUMOBJECTS = "numobjects";
    final static String DATA = "data";
    final static String CARDSETID = "ocsid";
    final static String LOGTOKENID = "logtokenid";
    final static String FIPSKEYID = "fipskeyid";
    final static String FIPSLTID = "fipsltid";
    final static String IDENT = "ident";
    final static String STRING = "string";
    final static String TOKENFILE = "tokenfile";
    final static String CLIENTID = "CLIENTID";
    final static String LOADFIPS = "LOADFIPS";
    final static String MAKEACL = "MAKEACL";
    final static String MAKEFIPSAUTH = "MAKEFIPSAUTH";
    final static String MAKEBLOBS = "MAKEBLOBS";
    final static String RECORDKEY = "RECORDKEY";
    final static String WORLDINFO = "WORLDINFO";
    final static String MODULEINFO = "MODULEINFO";
    final static String SLOTINFO = "SLOTINFO";
    final static String KEYLIST = "KEYLIST";
    final static String KEYINFO = "KEYINFO";
    final static String KEYSUMMARY = "KEYSUMMARY";
    final static String KEYINFOX = "KEYINFOX";
    final static String KEYAPPDESC = "KEYAPPDESC";
    final static String CARDINFO = "CARDINFO";
    final static String DELGCERT = "DELGCERT";
    final static String STARTEXISTING = "STARTEXISTING";
    final static String SAVEOBJ = "SAVEOBJ";
    final static String CHECK = "CHECK";

    final static String KEYPROP_OPTION = "option";
    final static String KEYPROP_MENU = "menu";
    final static String KEYPROP_ENTRY = "entry";
    final static String KEYPROP_FILE = "file";

// Class Fields

    // These are accessed by Commands
    String Message;
    /**
     * When true, a DONE reply ends the process via stop(""); when false the process keeps running,
     * so further sendCommand calls can continue the conversation.
     */
    boolean StopOnDone = true;
    /**
     * Passed to the card callbacks as the default slot and used to reach the security world when
     * registering or removing a card set id.
     */
    Slot slot = null;
    /**
     * Set by the constructor or from the ocsid field of the first REQCARD (l=0), sent in reply to
     * REQCARDSET, and removed from the security world after a normal stop of CreateOCS, InitSW or
     * ReplaceACS.
     */
    NFKM_CardSetIdent cardsetid;
    /**
     * Holds one Vector of Strings per LIST block; waitReply clears it at the start, so it only
     * holds lists from the latest exchange.
     */
    Vector Lists = new Vector();
    /**
     * When non-null, this answers every REQPP without calling the callback.
     */
    String Passphrase;
    /**
     * The constructor replaces a null argument with a DefaultCallBack, so waitReply can call this
     * without a null check.
     */
    CmdCallBack gcb = null;

    /**
     * Writes each field under an indented label; the process, the streams and the callback are
     * shown only by identity hash, so nothing is read from them.
     */
    void printout(PrintoutContext ctx) {
        
        ctx.pushIndent(".Message");
        if (Message == null) {
            ctx.println("= null");
        } else {
            ctx.println("= "+Message);
        }
        ctx.popIndent();
        ctx.pushIndent(".StopOnDone");
        ctx.println("= "+(StopOnDone ? "true" : "false"));
        ctx.popIndent();
        ctx.pushIndent(".slot");
        if (slot == null) {
            ctx.println("= null");
        } else {
            slot.printout(ctx);
        }
        ctx.popIndent();
        ctx.pushIndent(".cardsetid");
        if (cardsetid == null) {
            ctx.println("= null");
        } else {
            cardsetid.printout(ctx);
        }
        ctx.popIndent();
        ctx.pushIndent(".gcb");
        if (gcb == null) ctx.println("= null");
        else ctx.println("= "+Integer.toHexString(gcb.hashCode()));
        ctx.popIndent();

        ctx.pushIndent(".p");
        if (p == null) ctx.println("= null");
        else ctx.println("= "+Integer.toHexString(p.hashCode()));
        ctx.popIndent();
        ctx.pushIndent(".inStream");
        if (inStream == null) ctx.println("= null");
        else ctx.println("= "+Integer.toHexString(inStream.hashCode()));
        ctx.popIndent();
        ctx.pushIndent(".outStream");
        if (outStream == null) ctx.println("= null");
        else ctx.println("= "+Integer.toHexString(outStream.hashCode()));
        ctx.popIndent();
        ctx.pushIndent(".listener");
        if (listener == null) ctx.println("= null");
        else listener.printout(ctx);
        ctx.popIndent();
    }

// Attributes and Streams

    // These are only accessed by Commands
    private Process p = null;
    /**
     * Process stdout, read by readLine; outStream is the process stdin, and readLine or send set
     * it to null after an I/O failure or end of input, which tells stop to kill the process
     * instead of closing it.
     */
    private DataInputStream inStream = null;
    private DataOutputStream outStream = null;
    private StderrListener listener = null;

// Basic functions

    synchronized public void _go(String str) throws NFException {
        // Starts the program only when none is running, so a second call on a running command does
        // nothing; str is appended to the program path after a space and split into arguments by
        // Runtime.exec, then waitReply consumes replies up to the first INIT or DONE.
        int widx = SecurityWorld.getDebug().debugFunc(this,"_go",str);

        try {
            if (!isRunning()) {
                try {
                    p = Runtime.getRuntime().exec(nfkmUtils.nFastHome()+"/tcl/bin/nfkmcmdadp "+str);
                    inStream = new DataInputStream(p.getInputStream()); // Stdout of command program
                    outStream = new DataOutputStream(p.getOutputStream()); // Stdin of command program
                    listener = new StderrListener(new DataInputStream(p.getErrorStream()),this); // Stderr of command program
                    // As a daemon, the stderr reader never keeps the JVM alive on its own.
                    listener.setDaemon(true);
                    listener.start();
                } catch (IOException e) {
                    // p is still null here, so stop skips process cleanup, sees a non-empty reason
                    // and throws; waitReply is never reached after a failed start.
                    stop(e.getMessage()+": Whilst executing the command: "+str);
                }
                waitReply();
            }
    
            SecurityWorld.getDebug().debugFuncEnd(widx,this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(widx, e);
            throw e;
        }
    }

    synchronized public void sendCommand(String str) throws NFException {
        // Shares this object's lock with _go, so only one exchange with the process runs at a
        // time.
        int widx = SecurityWorld.getDebug().debugFunc(this,"sendCommand",str);

        try {
            send(str);
            waitReply();
            SecurityWorld.getDebug().debugFuncEnd(widx,this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(widx, e);
            throw e;
        }
    }

    public void stop(String str) throws NFException {
        // The reason str should be empty for a normal shutdown; any non-empty reason, stderr text
        // or cleanup error makes this throw.
        int widx = SecurityWorld.getDebug().debugFunc(this,"stop",str);

        try {
            String stderr = "";
            String stopExcept = "";
            // When outer is false, the program itself failed, so its stderr becomes the main
            // message. For example, after end of input, readLine nulls outStream and waitReply
            // calls stop with "terminated unexpectedly"; the exception then carries the stderr
            // text, or that reason if stderr was empty.
            boolean outer = true;
    
            if (isRunning()) {
                if (outStream == null) { // It'll be null if the nfkm command program has given us an error
                    destroy();
                    outer = false;
                } else {
                    try {
                        // Closing stdin first lets the program see end of input, so waitFor can
                        // return.
                        stopExcept += closeStreams();
                        p.waitFor();
                    } catch (InterruptedException e) {
                        stopExcept += "waitFor Exception: "+e.getMessage()+"\n";
                        destroy();
                    }
                }
                try {
                    // Waits up to a second for the stderr reader and returns what it collected,
                    // minus the final newline.
                    stderr = listener.getErrmess();
                } catch (InterruptedException e) {
                    stopExcept += "waitFor Exception: "+e.getMessage()+"\n";
                } catch (IOException e) {
                    stopExcept += "IOException: "+e.getMessage()+"\n";
                }
                // All handles are cleared, so isRunning turns false and a later _go starts a fresh
                // process.
                setStopped();
            }
            if (str.length()>0 || stderr.length()>0 || stopExcept.length()>0) {
                // The preferred message depends on outer; the next two lines fall back to the
                // other text and then to the cleanup errors, so the message is empty only if all
                // three are.
                String e = outer ? str : stderr;
                if (e.length()==0) e = outer ? stderr : str;
                if (e.length()==0) e = stopExcept;
                nfkmCommunicationException ex = new nfkmCommunicationException(e);
                // Every source is kept in full, even though only one became the message.
                ex.setAllErrors("reason: "+str+"\nstderr: "+stderr+"\n"+stopExcept);
                throw ex;
            }
            // Reached only when nothing was thrown above; slot must be non-null here for the card
            // set id to be removed.
            if (((this instanceof CreateOCS) || (this instanceof InitSW) || (this instanceof ReplaceACS))
                  && cardsetid != null) {
                slot.getModule().getSecurityWorld().removeOCSID(cardsetid);
            }
            SecurityWorld.getDebug().debugFuncEnd(widx,this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(widx, e);
            throw e;
        }
    }

    synchronized public boolean isRunning() {
        // A non-null process handle is the only marker of a running command.
        return (p != null);
    }

// Protocol implementation

    final private void waitReply() throws NFException {
        // Each pass reads one line, builds a reply in str and sends it; DONE, INIT and LIST leave
        // str empty, and send writes nothing for an empty reply.
        int widx = SecurityWorld.getDebug().debugFunc(this,"waitReply");

        try {
            M_Word w;
            // Local to one exchange; once the card set id has been sent, any further REQCARD or
            // REQCARDSET is answered with END.
            boolean cardsetSent = false;
            String str, type;
            boolean quit = false;
    
            Lists.clear();
            while (!quit) {
                str = "";
                try {
                    Message = readLine();
                    // Lines starting with '?' are skipped by continue, so no reply is sent for
                    // them.
                    if (Message.charAt(0) == '?') {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Ignorable message: "+Message);
                        continue;
                    }
                    // The type is the text up to the first space, or the whole line; for "REQCARD
                    // type=x l=0" it is "REQCARD".
                    type = Message.indexOf(' ')<0 ? Message.substring(0) : Message.substring(0,Message.indexOf(' '));
                    if (type.equalsIgnoreCase(DONE)) {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Done message: "+Message);
                        if (StopOnDone)
                            stop("");
                        quit = true;
                    } else if (type.equalsIgnoreCase(INIT)) {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Init message: "+Message);
                        quit = true;
                    } else if (type.equalsIgnoreCase(ERROR)) {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Error message: "+Message);
                        // The reason and code fields may be absent and then read as empty; a true
                        // result aborts through throwException, a false one answers CONT so the
                        // program carries on.
                        if (gcb.errorCallBack(_getString(REASON,true),_getString(CODE,true),getString(MESS))) {
                            throwException(_getString(REASON,true),getString(MESS));
                        }
                        str = CONT;
                    } else if (type.equalsIgnoreCase(REQCARD)) {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Reqcard message: "+Message);
                        if (cardsetSent) {
                            str = END;
                        } else {
                            w = null;
                            // An l of 0 marks the first card request: an ocsid field, if present,
                            // is decoded from hex and registered, and the returned word goes to
                            // startCallBack, or null if there was no id.
                            if (getInt(L)==0) {
                                String tmp = _getString(CARDSETID, true);
                                if (!tmp.equals("")) {
                                    cardsetid = new NFKM_CardSetIdent();
                                    cardsetid.value = hex2Bin(tmp);
                                    w = slot.getModule().getSecurityWorld().addOCSID(cardsetid);
                                }    
                                if (gcb instanceof CmdCallBack3) {
                                    ((CmdCallBack3)gcb).startCallBack(null,w);
                                }
                            }
                            Slot s;
                            if (gcb instanceof CmdCallBack2) {
                                // The n field is optional; when it is absent _getString returns ""
                                // and n defaults to 0.
                                int n = _getString(N,true).length() > 0 ? getInt(N) : 0;
                                s = ((CmdCallBack2)gcb).reqCardCallBack(getString(TYPE),getString(ACTION),getInt(L),n,slot);
                            } else {
                                s = gcb.reqCardCallBack(getString(TYPE),getString(ACTION),getInt(L),slot);
                            }
                            if (s == null) {
                                // This is not a communication error, so the handler below stops
                                // the process quietly and rethrows it.
                                throw new nfkmNoSlotException("No slot supplied by ReqCardCallBack: "+Message);
                            } else {
                                // For a slot with id 3 and ic 1 the reply is "DONE slot=3 ic=1".
                                str = DONE+" "+SLOT+"="+s.getID().value+" "+
                                               IC+"="+(s.getIC()).value;
                            }
                        }
                    } else if (type.equalsIgnoreCase(REQCARDSET)) {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Reqcardset message: "+Message);
                        if (cardsetSent) {
                            // We've already sent it, therefore we must quit
                            str = END;
                        } else {
                            // cardsetid must be set by now; for example, bytes 0x0A 0xFF are sent
                            // as "ocsid=0aff".
                            str = CARDSET+" "+CARDSETID+"="+bin2Hex(cardsetid.value);
                            cardsetSent = true;
                        }
                    } else if (type.equalsIgnoreCase(REQCARDNAME)) {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Reqcardname message: "+Message);
                        String name = null;
                        if (gcb instanceof CmdCallBack2) {
                            name = ((CmdCallBack2)gcb).reqCardNameCallBack();
                        }
                        // The name is URL-encoded so it holds no bare space and the line still
                        // splits into fields; a null name is sent as an empty value.
                        str = CARDNAME+" "+NAME+"="+(name==null ? "" : URLEncoder.encode(name));
                    } else if (type.equalsIgnoreCase(REQPP)) {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Reqpp message: "+Message);
                        // A null passphrase from the callback is sent as an empty value.
                        String pp = Passphrase!=null ? Passphrase : gcb.reqPPCallBack(getString(ACTION));
                        str = PASSPHRASEREPLY+" "+PASSPHRASE+"="+(pp==null ? "" : URLEncoder.encode(pp));
                    } else if (type.equalsIgnoreCase(LIST)) {
                        SecurityWorld.getDebug().reportDebugMessage(2,"LIST message");
                        // The list lines are consumed in this pass and no reply follows them.
                        readList();
                    } else {
                        SecurityWorld.getDebug().reportDebugMessage(2,"Bad message: "+Message);
                        throw new nfkmCommunicationException("Bad message from nfkm command program "+Message);
                    }

                    send(str);
                } catch (NFException e) {
                    // Each communication exception built in this class carries text, so stop with
                    // its message throws and the loop ends there; any other NFException stops the
                    // process quietly and is rethrown.
                    if (e instanceof nfkmCommunicationException) {
                        stop(e.getMessage());
                    } else {
                        stop("");
                        throw e;
                    }
                }
            }
            SecurityWorld.getDebug().debugFuncEnd(widx,this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(widx, e);
            throw e;
        }
    }

    final private String readLine() throws nfkmCommunicationException {
        String str;
        try {
            // On an I/O error or end of input, outStream is set to null so that stop treats this
            // as a failure of the program and destroys the process.
            str = inStream.readLine();
        } catch (IOException e) {
            outStream = null;
            throw new nfkmCommunicationException(e.getMessage()+": Whilst reading the reply from the nfkm command program.");
        }
        if (str == null) {
            outStream = null;
            throw new nfkmCommunicationException("The nfkm command program has terminated unexpectedly.");
        }
        SecurityWorld.getDebug().reportDebugMessage(2,"readLine read: "+str);
        return str;
    }

    final private void readList() throws NFException {
        // ENCODED is read from the LIST line, which is still in Message, because readLine returns
        // lines without storing them there.
        Vector list = new Vector();
        boolean encoded = getBoolean(ENCODED);

        for(;;) {
            String str = readLine();
            // The end marker is matched ignoring case and is not added to the list.
            if (str.equalsIgnoreCase(ENDLIST))
                break;
            list.add(encoded ? URLDecode(str) : str);
        }
        Lists.add(list);
    }

    // Returns the first list read, or null if there is none.
    String[] getList() {
        // The first list is copied into a new array, so changing the result leaves Lists as it
        // was.
        String[] s;
        Vector v;
        if (Lists.isEmpty()) {
            s = null;
        } else {
            v = (Vector)Lists.elementAt(0);
            s = new String[v.size()];
            v.toArray(s);
        }
        return s;
    }

    // Returns an array of all the lists read.
    // This enables commands to return more than one list.
    Vector[] getLists() {
        // Each element is one LIST block in the order received; the array is empty when there were
        // none.
        Vector[] v = new Vector[Lists.size()];
        Lists.toArray(v);
        return v;
    }

// Magic functions

    final private void throwException(String reason, String mess) throws NFException {
        // Only the reason "card" maps to a card access failure, which waitReply stops on and
        // rethrows; every other reason becomes a communication error.
        if (reason.equals("card")) {
            throw new nfkmCardAccessException(mess);
        } else {
            throw new nfkmCommunicationException("Error from nfkmcmdadp: "+mess);
        }
    }

    final private void send(String str) throws NFException {
        // Passphrases are kept out of debug output and error messages
        String logstr = (str != null && str.startsWith(PASSPHRASEREPLY+" ")) ? PASSPHRASEREPLY+" "+PASSPHRASE+"=***" : str;
        int widx = SecurityWorld.getDebug().debugFunc(this,"send",logstr);

        try {
            if (!isRunning() && str.length()>0) {
                // An empty reply sends nothing, so it is fine after a DONE has stopped the program.
                // This is a RuntimeException, so the NFException handlers do not catch it.
                throw new RuntimeException("ASSERT: In SendCommand before having called _go");
            }
            try {
                if (str.length()>0) {
                    SecurityWorld.getDebug().reportDebugMessage(2,"Sending the command: "+logstr);
                    outStream.writeBytes(str+"\n");
                    outStream.flush();
                }
            } catch (IOException e) {
                // Because outStream is now null and the reason is non-empty, stop destroys the
                // process and throws.
                outStream = null; // May not be the right thing to do
                stop(e.getMessage()+": Whilst sending the command "+logstr);
            }
            SecurityWorld.getDebug().debugFuncEnd(widx,this);
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(widx, e);
            throw e;
        }
    }

// Routines for converting data formats

    static String bin2Hex(byte[] b) {
        // Two lower-case digits per byte; masking after the shift removes sign extension, so the
        // byte 0xF3 becomes "f3", not a negative value.
        StringBuffer sb = new StringBuffer(b.length*2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >>> 4) & 0x0F,16));
            sb.append(Character.forDigit(b[i] & 0x0F,16));
        }
        return sb.toString();
    }

    static byte[] hex2Bin(String s) {
        // Each pair of characters is parsed as one byte; "0aff" gives 0x0A and 0xFF, an odd last
        // character is ignored, and a non-hex pair throws NumberFormatException.
        byte[] b = new byte[s.length()/2];
        for(int i=0;i<b.length;i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2*i,2*i+2),16);
        }
        return b;
    }

    String URLDecode(String s) throws NFException {
        // '+' becomes a space and each %XX becomes the single char with that code, so "a%20b+c"
        // decodes to "a b c"; a non-hex escape is reported as a bad message, citing Message.
        int widx = SecurityWorld.getDebug().debugFunc(this,"URLDecode",s);
        try {

            StringBuffer temp = new StringBuffer();
            String retval;
            for (int i=0; i<s.length(); i++) {
                switch(s.charAt(i)) {
                    case '+':
                        temp.append(' ');
                        break;
                    case '%':
                        try {
                            temp.append((char) Integer.parseInt(s.substring(i+1,i+3),16));
                            i += 2;
                        } catch (NumberFormatException e) {
                            throw new nfkmCommunicationException("Bad message from nfkm command program "+Message);
                        }
                        break;
                    default:
                        temp.append(s.charAt(i));
                        break;
                }
            }
            retval = temp.toString();
            
            SecurityWorld.getDebug().debugFuncEnd(widx, null, retval);
            return retval;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(widx, e);
            throw e;
        }
        
    }

// Methods to help with reading replies

    String getString(String str) throws NFException {
        // The field is required, so a missing key throws rather than returning an empty string.
        return _getString(str,false);
    }

    String _getString(String str, boolean nullable) throws NFException {
        // Searching for " key=" with a leading space stops a key from matching inside a longer
        // one. In "REQCARD type=x l=0", key "l" starts after " l=" and runs to the next space or
        // the end of the line, giving "0".
        int widx = SecurityWorld.getDebug().debugFunc(this,"_getString",str,new Boolean(nullable));
        try {
            String s = str+"=";
            int startpos, endpos;
            String result="";
    
            startpos = Message.indexOf(" "+s);
            if (startpos < 0) {
                if (!nullable) {
                    throw new nfkmCommunicationException("Bad message from nfkm command program "+Message);
                }
            } else {
                // Moves past the space and "key=" so that startpos points at the value's first
                // character.
                startpos += 1 + s.length(); // Skip the leading space and "name="
                endpos = Message.indexOf(' ',startpos);
                result = endpos<0 ? Message.substring(startpos) : Message.substring(startpos,endpos);
                result = URLDecode(result);
            }
            SecurityWorld.getDebug().debugFuncEnd(widx, null, result);
            return result;
        } catch (NFException e) {
            SecurityWorld.getDebug().debugFuncException(widx, e);
            throw e;
        }
    }

    long getLong(String str) throws NFException {
        // A missing key throws from getString, and a non-numeric or empty value is reported as a
        // bad message.
        try {
            return new Long(getString(str)).longValue();
        } catch (NumberFormatException e) {
            throw new nfkmCommunicationException("Bad message from nfkm command program "+Message);
        }
    }

    int getInt(String str) throws NFException {
        // Same rules as getLong; "07" parses to 7 and "x" throws nfkmCommunicationException.
        try {
            return new Integer(getString(str)).intValue();
        } catch (NumberFormatException e) {
            throw new nfkmCommunicationException("Bad message from nfkm command program "+Message);
        }
    }

    boolean getBoolean(String str) throws NFException {
        // Any non-zero integer is true; a missing or non-numeric field throws.
        return getInt(str)!=0;
    }

    byte[] getBinary(String str) throws NFException {
        // The field value must be hex digits, two per byte.
        return hex2Bin(getString(str));
    }

    /** Parses a keygen line (with name followed by whitespace followed
      * by proplist).  Gives position of name; sets first element of str
      * to the name, second element to the proplist, not
      * including the whitespace.
      */
    int parseKeyGenProps(String argline, String[] str) {
        // The array only receives results, so it must have exactly two slots. For "  rsa
        // size=1024 x" it yields "rsa" and "size=1024 x" and returns 2; for input that is all
        // whitespace both parts are empty and the input length is returned.
        if (str.length != 2) throw new RuntimeException("ASSERT: bad length string array in parseKeyGenProps");

        char[] c = argline.toCharArray();
        int pos, start, retval;

        pos = 0;
        while (pos < c.length && Character.isWhitespace(c[pos])) {
            pos++;
        }
        start = pos;
        while (pos < c.length && !Character.isWhitespace(c[pos])) {
            pos++;
        }
        str[0] = new String(c,start,pos-start);
        retval = start;
        while (pos < c.length && Character.isWhitespace(c[pos])) {
            pos++;
        }
        str[1] = new String(c,pos,c.length-pos);

        return retval;
    }

// Process/stream controlling functions

    private final String closeStreams() {
        // Returns the close errors as text instead of throwing; a failure to close stdin also
        // destroys the process before stop waits on it.
        int widx = SecurityWorld.getDebug().debugFunc(this,"closeStreams");

        String stopExcept = "";
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                stopExcept += e.getMessage()+": Whilst closing outStream.\n";
                destroy();
            }
        }
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                stopExcept += e.getMessage()+": Whilst closing inStream.\n";
            }
        }

        SecurityWorld.getDebug().debugFuncEnd(widx,this,stopExcept);
        return stopExcept;
    }

    private final void destroy() {
        // p must be non-null; callers reach here only while a process is running.
        int widx = SecurityWorld.getDebug().debugFunc(this,"destroy");

        p.destroy(); // Don't do anything with the close streams exceptions - the process is being destroyed

        SecurityWorld.getDebug().debugFuncEnd(widx,null);
    }

    protected void finalize() throws Throwable {
        // A command that was never stopped has its process ended when the object is collected; any
        // exception from stop here is ignored by the JVM's finalizer.
        super.finalize();

        int widx = SecurityWorld.getDebug().debugFunc(this,"finalize");

        stop("");
    
        SecurityWorld.getDebug().debugFuncEnd(widx,null);
    }

    private final void setStopped() {
        int widx = SecurityWorld.getDebug().debugFunc(this,"setStopped");

        // Clearing the listener's parent keeps its finalizer from calling stop on this command
        // again.
        outStream = null; // It's closed already, we've finished
        inStream = null;
        if (listener != null) {
            listener.parent = null;
            listener = null;
        }
        p = null;

        SecurityWorld.getDebug().debugFuncEnd(widx,null);
    }

// Constructors

    public Command() {
        // Uses the default callback, with no slot and no card set id.
        this(null,null,null);
    }

    public Command(CmdCallBack gcb) {
        this(gcb,null,null);
    }

    public Command(CmdCallBack gcb, Slot s) {
        this(gcb,s,null);
    }

    public Command(CmdCallBack gcb, Slot s, NFKM_CardSetIdent id) {
        // gcb must be set first, as debugFunc below receives this object; the debug call logs the
        // gcb argument as passed, which may be null.
        this.gcb = gcb == null ? new DefaultCallBack() : gcb;

        int widx = SecurityWorld.getDebug().debugFunc(this,"Command",gcb,s,id);

        slot = s;
        cardsetid = id;

        SecurityWorld.getDebug().debugFuncEnd(widx,null);
    }

// Inner Thread Class

    static class StderrListener extends Thread {

// Class Fields

        private DataInputStream errStream = null;
        /**
         * Stderr lines are appended here, each ending in a newline, until end of stream.
         */
        private String errmess = "";
        Command parent = null;

        /**
         * Like the outer printout, this gives only identity hashes for the stream and the parent.
         */
        void printout(PrintoutContext ctx) {
            ctx.pushIndent(".errStream");
            if (errStream == null) ctx.println("= null");
            else ctx.println("= "+Integer.toHexString(errStream.hashCode()));
            ctx.popIndent();
            ctx.pushIndent(".errmess");
            if (errmess == null) ctx.println("= null");
            else ctx.println("= "+errmess);
            ctx.popIndent();
            ctx.pushIndent(".parent");
            if (parent == null) ctx.println("= null");
            else ctx.println("= "+Integer.toHexString(parent.hashCode()));
            ctx.popIndent();
        }
        
// Services

        public void run() {
            // An IOException, such as one from close() shutting the stream during a read, ends the
            // loop silently with the text gathered so far.
            int widx = SecurityWorld.getDebug().debugFunc(this,"run");
            String s;
            try {
                do {
                    s = errStream.readLine();
                    if (s == null) {
                        break;
                    }
                    errmess += s+"\n";
                } while (true);
            } catch (IOException e) {}
            SecurityWorld.getDebug().debugFuncEnd(widx,this);
        }

        protected void finalize() throws Throwable {
            // If the command was not stopped before this thread object is collected, it is stopped
            // here.
            super.finalize();
            int widx = SecurityWorld.getDebug().debugFunc(this,"finalize");
            if (parent != null) {
                parent.stop("");
            }
            SecurityWorld.getDebug().debugFuncEnd(widx,null);
        }

// Old Services

        public String getErrmess() throws InterruptedException, IOException {
            // Waits at most a second for the reader to finish, closes the stream, then drops the
            // last newline, so "a\nb\n" becomes "a\nb" and empty text stays empty.
            int widx = SecurityWorld.getDebug().debugFunc(this,"getErrmess");

            try {
                join(1000);
                close();
                int l = errmess.length();
                String retvalstr = (l==0 ? "" : errmess.substring(0,l-1));
                SecurityWorld.getDebug().debugFuncEnd(widx,this,retvalstr);
                return retvalstr;
            } catch (InterruptedException e) {
                SecurityWorld.getDebug().debugFuncException(widx, e);
                throw e;
            } catch (IOException e) {
                SecurityWorld.getDebug().debugFuncException(widx, e);
                throw e;
            }
        }

        public void close() throws IOException {
            // Nulling the stream after closing makes a repeated call do nothing.
            int widx = SecurityWorld.getDebug().debugFunc(this,"close");
            try {
                if (errStream != null) {
                    errStream.close();
                    errStream = null;
                }
                SecurityWorld.getDebug().debugFuncEnd(widx,this);
            } catch (IOException e) {
                SecurityWorld.getDebug().debugFuncException(widx, e);
                throw e;
            }
        }

// Constructors

        StderrListener(DataInputStream dis, Command c) {
            // The thread is not started here; _go marks it as a daemon and starts it.
            errStream = dis;
            parent = c;
            // Assumes this is a daemon thread and will clear up itself
            int widx = SecurityWorld.getDebug().debugFunc(this,"StderrListener");

            SecurityWorld.getDebug().debugFuncEnd(widx,null);
        }
    }
}
