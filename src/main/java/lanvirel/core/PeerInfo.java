/*
 * Read-only record of what a remote peer reported: agent, version, addresses, supported protocol
 * ids and an observed address. Every capability check comes down to an exact string lookup in the
 * protocols list, and all fields are stored as given without checks.
 */
package lanvirel.core;

import java.util.List;

/**
 * This object reflect the properties which the peer has.
 */
public class PeerInfo
{
    private final String agent;
    private final String version;
    private final model.Packet peerId;
    private final model.Addresses addresses;
    private final List<String> protocols;
    private final model.Response observed;


    public PeerInfo(model.Packet peerId, String agent, String version, model.Addresses addresses,
                    List<String> protocols, model.Response observed)
    {
        this.agent = agent;
        this.version = version;
        this.addresses = addresses;
        this.protocols = protocols;
        this.peerId = peerId;
        this.observed = observed;
    }


    public model.Addresses getAddresses()
    {
        return addresses;
    }


    public model.Response getObserved()
    {
        return observed;
    }

    /**
     * True only if the list holds exactly "/lanvirel/dcutr"; an id with any suffix added would not
     * match.
     */
    public boolean supportsDcutr(){
        return hasProtocol("/lanvirel/dcutr");
    }

    /**
     * Uses List.contains, so matching is exact and case-sensitive; a null protocols list from the
     * constructor makes every capability check throw NullPointerException.
     */
    public boolean hasProtocol(String value){
        return protocols.contains(value);
    }

    public boolean supportsRelayHop(){
        return hasProtocol("/lanvirel/circuit/relay/0.2.0/hop");
    }

    @Override
    public String toString()
    {
        // Nested values print through their own toString, and a null field prints as "null".
        return "PeerInfo{ peerId='" + (peerId) + '\'' +
                ", agent='" + agent + '\'' +
                ", version='" + version + '\'' +
                ", addresses=" + addresses +
                ", protocols=" + protocols +
                ", observed=" + observed + "}";
    }
}
