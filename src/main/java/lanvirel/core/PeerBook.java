package lanvirel.core;

import java.util.List;

public interface PeerBook
{

    boolean contains(model.Request remote);

    byte[] getKeyBytes(model.Request remote);

    /**
     * Get the known Identity for a remote peer
     * @param remote remote peerId
     * @return PeerIdentity
     */
    PeerIdentity getIdentity(model.Request remote);


    /**
     * Add a list of PeerId(s) to the PeerBook
     * @param peers List of PeerId(s)
     */
    void addPeers(List<model.Request> peers);


    void putIdentity(PeerIdentity identity);
}
