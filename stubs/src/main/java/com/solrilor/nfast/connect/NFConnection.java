// Stand-in for the module-access library's connection to the module. A connection belongs to a
// client (identified by an M_ClientID) that owns the objects its commands make. transact
// marshals the command to bytes, exchange() has the stand-in module answer with the reply's
// bytes, and transact reads the reply back.
package com.solrilor.nfast.connect;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

import java.security.SecureRandom;

public class NFConnection {
    /** Flag of NFConnection(int): make no client; existingClient must follow. */
    private static final int NoClient = 2;
    private static final Debug debug = new Debug();

    private M_ClientID client;

    /** A connection with a new client, whose ID is random. */
    public NFConnection() throws NFException { this(0); }

    public NFConnection(int flags) throws NFException {
        if ((flags & NoClient) == 0) {
            client = new M_ClientID();
            client.value = new byte[20];
            new SecureRandom().nextBytes(client.value);
        }
    }

    /** Attaches this connection to the client cid, which exists already. */
    public void existingClient(M_ClientID cid) throws NFException { client = cid; }

    public M_ClientID getClient() { return client; }

    public static Debug getDebug() { return debug; }

    public M_Reply transact(M_Command command) throws NFException {
        MarshallContext mc = new MarshallContext();
        try {
            command.marshall(mc);
        } catch (MarshallTypeError e) {
            throw new NFException("Error marshalling M_Command: " + e.getMessage());
        }
        byte[] answer = exchange(mc.getBytes());
        try {
            return new M_Reply(new UnmarshallContext(answer));
        } catch (UnmarshallNoDataLeft | MarshallTypeError e) {
            throw new NFException("Error unmarshalling M_Reply: " + e.getMessage());
        }
    }

    /**
     * Hands a marshalled command to the stand-in module and returns the marshalled reply.
     */
    private byte[] exchange(byte[] command) throws NFException {
        try {
            M_Command c = new M_Command(new UnmarshallContext(command));
            M_Reply r = standin.Device.transact(client, c);
            MarshallContext mc = new MarshallContext();
            r.marshall(mc);
            return mc.getBytes();
        } catch (UnmarshallNoDataLeft | MarshallTypeError e) {
            throw new NFException("Error in command: " + e.getMessage());
        }
    }
}
