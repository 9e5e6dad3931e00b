package lanvirel.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import data.NodeData;

/**
 * The host's block store: blocks kept in memory by content id, in their stored form.
 */
public class BlockStore implements PeerBook {
    private final Map<model.Request, byte[]> blocks = new ConcurrentHashMap<>();

    @Override
    public boolean contains(model.Request remote) {
        return blocks.containsKey(remote);
    }

    @Override
    public byte[] getKeyBytes(model.Request remote) {
        return blocks.get(remote);
    }

    @Override
    public PeerIdentity getIdentity(model.Request remote) {
        byte[] bytes = blocks.get(remote);
        if (bytes == null) {
            return null;
        }
        try {
            return PeerIdentity.of(remote, NodeData.parse(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void addPeers(List<model.Request> peers) {
        throw new RuntimeException("should not be invoked");
    }

    @Override
    public void putIdentity(PeerIdentity identity) {
        blocks.put(identity.getPeerId(), NodeData.encode(identity.getKey()));
    }
}
