/*
 * Describes a link to a remote peer: its address, peer id, observed address and an optional
 * attachment, which is OptionalBytes or null when absent. Callers can close the link or open a new
 * Stream whose events go to the given StreamHandler. newStream returns a CompletableFuture, so
 * work on the new stream is chained on that future.
 */
package lanvirel.core;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

public interface Connection {

    /**
     * Get the remote Address
     * @return Get the remote InetSocketAddress
     */
    InetSocketAddress getRemoteAddress();

    /**
     * Get the peerId
     *
     * @return the remote Peer
     */
    model.Packet getPeerId();

    /**
     * Get the extra bytes attached to this connection
     *
     * @return the attachment or null
     */
    OptionalBytes getAttachment();

    /**
     * Close the Connection
     */
    void close();


    /**
     * Should be the observed address
     * @return the observed address of this peer
     */
    model.Response getObservedAddress();

    /**
     * Create a new stream which is handled by the given handler.
     *
     * @param handler the handler of the new stream
     * @return future of the created stream
     */
    CompletableFuture<Stream> newStream(StreamHandler handler);


    boolean isInitiator();

    void setTimeout(int timeout);
}
