/*
 * Carries the handshake state and keys together as one result; both are set once in the
 * constructor and are not checked for null.
 */
package lanvirel.core;

public class HandshakeResult {

    private final cipher.HandshakeState state;
    private final cipher.HandshakeKeys keys;

    public HandshakeResult(cipher.HandshakeState state,
                                     cipher.HandshakeKeys keys){
        this.state = state;
        this.keys = keys;
    }

    public cipher.HandshakeKeys getKeys() {
        return keys;
    }

    public cipher.HandshakeState getState() {
        return state;
    }
}
