/*
 * Holds a block's outgoing links together with its raw data bytes; the constructor and getters
 * pass both along without copying.
 */
package dag;

import java.util.List;

/**
 * A block's node: links to other blocks and its data.
 */
public class Block {
    private final List<BlockLink> links;
    private final byte[] bytes;

    public Block(List<BlockLink> links, byte[] bytes) {
        this.links = links;
        this.bytes = bytes;
    }

    public List<BlockLink> getLinks() {
        return links;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
