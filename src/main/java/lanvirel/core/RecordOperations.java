/*
 * Record and peer lookups that return nothing directly: each takes a CancelToken and hands its
 * results to a Consumer observer. The observer receives model.Response objects, except in
 * getValue, where it receives parsed RecordEntry values. Keys are raw bytes for putValue and
 * getValue and a model.Request for findClosest and findPeer, while findPeerRecord takes a
 * model.Packet.
 */
package lanvirel.core;

import java.util.function.Consumer;

public interface RecordOperations {

    /**
     * Store a value in the DHT
     * @param key the key/cid of the data
     * @param value the data
     */

    void putValue(CancelToken token, Consumer<model.Response> observer, byte[] key, byte[] value);



    /**
     * Look up the records for the given peer; results are passed to the observer
     * @param peerId the peer looked for
     */
    void findPeerRecord(CancelToken token, Consumer<model.Response> observer, model.Packet peerId);



    void getValue(CancelToken token, Consumer<RecordEntry> observer, byte[] key);


    void findClosest(CancelToken token, Consumer<model.Response> observer, model.Request key);



    void findPeer(CancelToken token, Consumer<model.Response> observer, model.Request peerId);
}
