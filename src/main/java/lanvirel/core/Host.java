/*
 * Central interface for the local node: it joins record lookups, block fetching and closing with
 * access to the PeerBook, the ProtocolHandlers keyed by label, the shared StreamHandler and the
 * active connections. The default methods only read getProtocols, so each lookup reflects whatever
 * map the implementation returns at call time.
 */
package lanvirel.core;

import java.io.Closeable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Host extends Closeable, RecordOperations, Dialer
{

    /**
     * Return the PeerBook managed by the Host
     * @return the PeerBook of known peers
     */
    PeerBook getPeerBook();

    /**
     * Returns the registered protocol handlers by protocolId
     * @return map of available protocols
     */

    Map<String, ProtocolHandler> getProtocols();

    /**
     * Returns null when no handler is registered under the label, following Map.get, so callers
     * must check before using the result.
     */
    default ProtocolHandler getProtocol(String label){
        return getProtocols().get(label);
    }

    /**
     * @return streamHandler for this host
     */
    StreamHandler getStreamHandler();

    /**
     * @return the currently active connections
     */
    List<Connection> getConnections();

    /**
     * Disconnect the given connection
     * @param connection to disconnect
     */
    boolean disconnect(Connection connection);

    boolean isListening();

    boolean isStarted();

    boolean isConnectedTo(model.Packet target);

    /**
     * Each call builds a fresh HashSet of the map's keys, so changing the result never alters the
     * registered protocols, and its iteration order is unspecified.
     */
    default Set<String> getProtocolNames()
    {
        Map<String, ProtocolHandler> map = getProtocols();

        Set<String> res = new HashSet<>();
        for (Map.Entry<String, ProtocolHandler> entry : map.entrySet())
        {
            res.add(entry.getKey());

        }
        return res;
    }
}
