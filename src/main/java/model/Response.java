/*
 * Wraps one socket address as a peer address, with equality and hash taken from that address so it
 * can key sets and maps, and prints it as an /ip4 or /ip6 part followed by /tcp and the port.
 */
package model;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A peer's address: an IP address and a TCP port.
 */
public final class Response {
    private final InetSocketAddress address;

    public Response(InetSocketAddress address) {
        this.address = address;
    }

    /**
     * Loopback, link-local and site-local addresses are local.
     */
    public static boolean isLocalAddress(InetAddress address) {
        return address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress();
    }

    public InetSocketAddress getSocketAddress() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Response && address.equals(((Response) other).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        // The port shown is the one the wrapped address holds; for peers recorded through Settings
        // that is the port the peer announced, not its source port.
        String type = address.getAddress() instanceof Inet6Address ? "/ip6/" : "/ip4/";
        return type + address.getAddress().getHostAddress() + "/tcp/" + address.getPort();
    }
}
