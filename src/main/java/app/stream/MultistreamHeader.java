/*
 * Protocol handler for "/multistream/1.0.0" that only announces itself: each new stream gets the
 * id written as a varint-length-prefixed line from encodeLines. Incoming data is never expected
 * here, so handle throws.
 */
package app.stream;

import java.nio.ByteBuffer;

import lanvirel.core.ProtocolHandler;
import lanvirel.core.Stream;

public class MultistreamHeader implements ProtocolHandler {
    @Override
    public void handle(Stream stream, ByteBuffer buffer) {
        // The checked Exception escapes undeclared through sneakyThrow.
        throw sneakyThrow(new Exception("should not be invoked"));
    }

    @Override
    public void onStream(Stream stream) {
        byte[] header = MessageCodec.encodeLines("/multistream/1.0.0");
        stream.write(header);
    }

    @Override
    public String getProtocolId() {
        return "/multistream/1.0.0";
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
