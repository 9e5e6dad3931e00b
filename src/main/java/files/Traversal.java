/*
 * Writes content into the host's block store and looks up links in stored blocks. Every block is
 * built by store: a header of type and size, then the payload. The block is encoded by NodeData
 * and addressed by a CID computed over that encoding, so identical blocks share one id. add turns
 * a stream into raw leaf blocks under one file block, and root stores an empty directory.
 */
package files;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.stream.ProgressInputStream;

import dag.Block;
import dag.BlockLink;

import data.NodeData;

import lanvirel.core.Host;
import lanvirel.core.Link;
import lanvirel.core.PeerIdentity;

import meta.Metadata;

import model.Prefix;
import model.Request;

/**
 * Builds content into the host's block store and walks the links of its blocks.
 */
public class Traversal {
    /**
     * The largest payload of one block, so that one brinevik message carries a block.
     */
    public static final int CHUNK_SIZE = 64 * 1024;
    /**
     * CID parameters used for every stored block: version 1, DAG_PB codec and SHA2_256 with a
     * 32-byte digest.
     */
    private static final Prefix PREFIX = new Prefix(1, Prefix.DAG_PB, Prefix.SHA2_256, 32);

    private final Host host;

    private Traversal(Host host) {
        this.host = host;
    }

    public static Traversal of(Host host) {
        return new Traversal(host);
    }

    /**
     * The target of the block's link that has the link's name and content id.
     */
    public Request child(Block block, Link link) throws Exception {
        BlockLink blockLink = BlockReader.findLink(block, link.getName());
        // Both the name and the content id must match; a link with the same name that points to
        // another block is rejected.
        if (blockLink == null || !blockLink.getTarget().equals(link.getCid())) {
            throw new Exception("no child " + link.getName());
        }
        return blockLink.getTarget();
    }

    /**
     * The target of the block's link with the name.
     */
    public Request link(Block block, String name) throws Exception {
        BlockLink blockLink = BlockReader.findLink(block, name);
        if (blockLink == null) {
            throw new Exception("no link " + name);
        }
        return blockLink.getTarget();
    }

    /**
     * The content id of the first link, null when there is none.
     */
    public Request first(List<Link> links) {
        return links.isEmpty() ? null : links.get(0).getCid();
    }

    /**
     * The root: the empty directory, stored.
     */
    public Request root() {
        return store(Collections.emptyList(), Metadata.Type.Directory, 0, new byte[0]);
    }

    /**
     * Stores the stream as a file block whose links point to raw blocks of at most CHUNK_SIZE
     * bytes each, and returns the file block's content id.
     */
    public Request add(ProgressInputStream stream) throws IOException {
        List<BlockLink> links = new ArrayList<>();
        long size = 0;
        byte[] chunk = new byte[CHUNK_SIZE];
        while (!stream.isEof()) {
            int read = stream.read(chunk);
            // Reads that return nothing are skipped, so no empty leaf is stored; a short read
            // makes a smaller leaf.
            if (read > 0) {
                // The chunk buffer is reused, so each leaf gets its own copy trimmed to the bytes
                // read. Example: 150000 bytes read in full chunks make leaves of 65536, 65536 and
                // 18928 bytes, under a file block of size 150000 with no payload.
                Request leaf = store(Collections.emptyList(), Metadata.Type.Raw, read,
                        Arrays.copyOf(chunk, read));
                links.add(new BlockLink("", read, leaf));
                size += read;
            }
        }
        return store(links, Metadata.Type.File, size, new byte[0]);
    }

    private Request store(List<BlockLink> links, Metadata.Type type, long size, byte[] payload) {
        ByteBuffer data = ByteBuffer.allocate(BlockReader.HEADER + payload.length);
        data.put((byte) type.ordinal()).putLong(size).put(payload);
        Block block = new Block(links, data.array());
        try {
            Request request = Prefix.toCid(PREFIX, NodeData.encode(block));
            host.getPeerBook().storeBlock(PeerIdentity.of(request, block));
            return request;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
