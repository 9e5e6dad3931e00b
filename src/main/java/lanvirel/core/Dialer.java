/*
 * Fetches content blocks and handles incoming messages on a Connection; getBlock takes a
 * CancelToken the caller can use to stop the fetch and returns the block wrapped with its cid in a
 * PeerIdentity. Host extends this interface, so every Host is also a Dialer.
 */
package lanvirel.core;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import proto.Callback;

public interface Dialer
{


    /**
     * @param cancelToken cancelToken which can be used to cancel the fetch
     * @param cid the content id of the block
     * @return the PeerIdentity
     */
    PeerIdentity getBlock(CancelToken cancelToken, model.Request cid);

    /**
     * Handles a message received on the given connection.
     *
     * @param connection the connection to use
     * @param message the received message
     * @throws IOException in case of an immediate error
     * @throws NoSuchAlgorithmException if hash algorithms are not supported by jre
     */
    void receiveMessage(Connection connection, Callback message)
            throws IOException, NoSuchAlgorithmException;

    /**
     * Because Host inherits both this method and Closeable.close, an implementation of Host cannot
     * declare the checked IOException on close.
     */
    void close();
}
