/*
 * An in-memory PeerBook keyed by content id. It keeps each block in its NodeData encoding and
 * parses it again on every getBlock, so callers get a fresh Block each time. Storing under an id
 * that is already present replaces the earlier bytes.
 */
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
    public boolean contains(model.Request cid) {
        return blocks.containsKey(cid);
    }

    @Override
    public byte[] getBlockBytes(model.Request cid) {
        return blocks.get(cid);
    }

    @Override
    public PeerIdentity getBlock(model.Request cid) {
        byte[] bytes = blocks.get(cid);
        if (bytes == null) {
            return null;
        }
        try {
            // Stored bytes that fail to parse surface as an unchecked exception rather than as a
            // missing block.
            return PeerIdentity.of(cid, NodeData.parse(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void addPeers(List<model.Request> peers) {
        throw new RuntimeException("should not be invoked");
    }

    @Override
    public void storeBlock(PeerIdentity identity) {
        blocks.put(identity.getCid(), NodeData.encode(identity.getBlock()));
    }
}
