/*
 * Processes one protocol's streams: onStream is told of a stream, handle receives its data, and
 * getProtocolId names the protocol.
 */
package lanvirel.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

public interface ProtocolHandler {

    void handle(Stream stream, ByteBuffer data)
            throws IOException, NoSuchAlgorithmException;

    void onStream(Stream stream);

    String getProtocolId();
}
