/*
 * read keeps a stack of link targets and resolves each one through Resolver only when the walk
 * reaches it, passing the token on to that lookup, so a call may wait on the network. metadata
 * decodes the header. read skips the header and returns the rest of each block's data as one
 * piece.
 */
package files;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import dag.Block;
import dag.BlockLink;

import lanvirel.core.CancelToken;

import meta.Metadata;

import model.Request;

/**
 * Reads the content under a block: its own payload, then that of its links, depth first. A
 * block's data is its type (one byte), the size of its content (eight bytes) and its payload.
 */
public class BlockReader {
    static final int HEADER = 9;

    private final Deque<Request> pending = new ArrayDeque<>();
    private final Resolver resolver;
    private final long size;
    private Block next;

    private BlockReader(Block block, Resolver resolver) {
        this.next = block;
        this.resolver = resolver;
        this.size = metadata(block).getSize();
    }

    public static BlockReader open(Block block, Resolver resolver) {
        return new BlockReader(block, resolver);
    }

    public static BlockLink findLink(Block block, String name) {
        for (BlockLink link : block.getLinks()) {
            if (link.getName().equals(name)) {
                return link;
            }
        }
        return null;
    }

    public static Metadata metadata(Block block) {
        ByteBuffer data = ByteBuffer.wrap(block.getBytes());
        return new Metadata(Metadata.Type.values()[data.get()], data.getLong());
    }

    public long size() {
        return size;
    }

    /**
     * The next piece of content; empty at the end.
     */
    public ByteString read(CancelToken token) {
        while (next != null || !pending.isEmpty()) {
            Block block = next != null ? next : resolver.resolve(token, pending.pop());
            next = null;
            List<BlockLink> links = block.getLinks();
            // Targets are pushed in reverse so the first link is popped first, which keeps link
            // order within the depth-first walk.
            for (int i = links.size() - 1; i >= 0; i--) {
                pending.push(links.get(i).getTarget());
            }
            byte[] data = block.getBytes();
            // A block that holds only its header, such as a file block whose content lives in its
            // leaves, yields nothing, and the loop moves on to its children.
            if (data.length > HEADER) {
                return ByteString.copyFrom(data, HEADER, data.length - HEADER);
            }
        }
        return ByteString.EMPTY;
    }
}
