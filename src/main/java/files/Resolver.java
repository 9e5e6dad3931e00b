/*
 * Fetches a block by request. It tries the local block store first and, only when that has none,
 * the host's network lookup bound to the cancel token.
 */
package files;

import dag.Block;

import lanvirel.core.CancelToken;
import lanvirel.core.Host;
import lanvirel.core.PeerIdentity;

import model.Request;

/**
 * Gives the block of a content id: the local one, else through the host's block exchange.
 */
public class Resolver {
    private final Host host;

    private Resolver(Host host) {
        this.host = host;
    }

    public static Resolver of(Host host) {
        return new Resolver(host);
    }

    public Block resolve(CancelToken token, Request request) {
        PeerIdentity identity = host.getPeerBook().getBlock(request);
        if (identity == null) {
            identity = host.getBlock(token, request);
        }
        return identity.getBlock();
    }
}
