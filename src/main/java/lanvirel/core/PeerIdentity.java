package lanvirel.core;

public class PeerIdentity
{
    private final model.Request peerId;
    private final dag.Block key;

    private PeerIdentity(model.Request peerId, dag.Block key)
    {
        this.peerId = peerId;
        this.key = key;
    }

    public static PeerIdentity fromKey(dag.Block key)
    {
        model.Request peerId = model.Request.fromBytes(key.getBytes());
        return PeerIdentity.of(peerId, key);
    }

    public static PeerIdentity of(model.Request peerId, dag.Block key)
    {
        return new PeerIdentity(peerId, key);
    }

    public model.Request getPeerId()
    {
        return peerId;
    }

    public dag.Block getKey()
    {
        return key;
    }

}
