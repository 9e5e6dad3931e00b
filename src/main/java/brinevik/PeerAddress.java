/*
 * Wraps a resolved peer Response so it can be passed to Settings.connect as the address to dial.
 */
package brinevik;

import model.Response;

/**
 * The address a connection to a peer is dialed at.
 */
public class PeerAddress {
    private final Response response;

    private PeerAddress(Response response) {
        this.response = response;
    }

    public static PeerAddress of(Response response) {
        return new PeerAddress(response);
    }

    public Response getResponse() {
        return response;
    }
}
