/*
 * Pairs a dag.Block with its model.Request cid; instances come only from the two factories, with
 * the cid given by the caller or derived from the block.
 */
package lanvirel.core;

public class PeerIdentity
{
    private final model.Request cid;
    private final dag.Block block;

    private PeerIdentity(model.Request cid, dag.Block block)
    {
        this.cid = cid;
        this.block = block;
    }

    public static PeerIdentity fromBlock(dag.Block block)
    {
        // Derives the cid by passing the block's own bytes to model.Request.fromBytes; a null
        // block throws NullPointerException here.
        model.Request cid = model.Request.fromBytes(block.getBytes());
        return PeerIdentity.of(cid, block);
    }

    public static PeerIdentity of(model.Request cid, dag.Block block)
    {
        return new PeerIdentity(cid, block);
    }

    public model.Request getCid()
    {
        return cid;
    }

    public dag.Block getBlock()
    {
        return block;
    }

}
