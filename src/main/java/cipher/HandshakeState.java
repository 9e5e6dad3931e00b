package cipher;

/**
 * The state of a secured handshake, as a HandshakeResult holds it; connections here are plain.
 */
public class HandshakeState {
}
