package lanvirel.core;

public class PeerIdentity
{
    private final model.Request peerId;
    private final identity.PeerKey key;

    private PeerIdentity(model.Request peerId, identity.PeerKey key)
    {
        this.peerId = peerId;
        this.key = key;
    }

    public static PeerIdentity fromKey(identity.PeerKey key)
    {
        model.Request peerId = model.Request.fromBytes(key.getBytes());
        return PeerIdentity.of(peerId, key);
    }

    public static PeerIdentity of(model.Request peerId, identity.PeerKey key)
    {
        return new PeerIdentity(peerId, key);
    }

    public model.Request getPeerId()
    {
        return peerId;
    }

    public identity.PeerKey getKey()
    {
        return key;
    }

}
