/*
 * Value holder for one link of a block: its name, the content size recorded under it and the
 * request that names the target block.
 */
package dag;

import model.Request;

/**
 * A named link to another block, with the size of the content under it.
 */
public class BlockLink {
    private final String name;
    private final long size;
    private final Request target;

    public BlockLink(String name, long size, Request target) {
        this.name = name;
        this.size = size;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public Request getTarget() {
        return target;
    }
}
