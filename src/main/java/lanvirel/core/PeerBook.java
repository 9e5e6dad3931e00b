/*
 * Stores blocks by content id and answers whether a cid is present; it returns a block as raw
 * bytes or as a PeerIdentity, and accepts peer lists.
 */
package lanvirel.core;

import java.util.List;

public interface PeerBook
{

    boolean contains(model.Request cid);

    byte[] getBlockBytes(model.Request cid);

    /**
     * Get the stored block of a content id
     * @param cid the content id
     * @return PeerIdentity
     */
    PeerIdentity getBlock(model.Request cid);


    /**
     * Add a list of PeerId(s) to the PeerBook
     * @param peers List of PeerId(s)
     */
    void addPeers(List<model.Request> peers);


    void storeBlock(PeerIdentity identity);
}
