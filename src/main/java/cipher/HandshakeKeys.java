package cipher;

/**
 * The keys a secured handshake ends with, as a HandshakeResult holds them; connections here are
 * plain.
 */
public class HandshakeKeys {
}
