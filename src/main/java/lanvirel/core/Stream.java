/*
 * One channel within a Connection, identified by an id, with an attribute map that handlers can
 * use to keep per-stream state. write and halfClose return futures of the stream, so sends can be
 * chained; close ends the stream, while halfClose only finishes writing.
 */
package lanvirel.core;

import java.util.concurrent.CompletableFuture;

public interface Stream {


    /**
     * returns the value stored under the given key in the attributes of the stream
     * @param key the label
     * @return the value stored under the key
     */
    Object getAttribute(String key);

    /**
     * @param key the label
     * @param value the value stored under the key
     */
    void setAttribute(String key, Object value);

    /**
     *
     * @return returns the Id of the Stream
     */
    int getId();

    /**
     *
     * @return returns the active Connection
     */
    Connection getConnection();

    /**
     *
     * @param bytes are sent via the stream
     * @return future signaling write is finished
     */
    CompletableFuture<Stream> write(byte[] bytes);

    /**
     * Closes the Stream
     */
    void close();

    /**
     * @return future signaling close-write was finished
     */
    CompletableFuture<Stream> halfClose();

    boolean isClosed();

}
