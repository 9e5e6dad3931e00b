/*
 * A framer for a plain transport: it reports the plain type and finds its stream in the shared
 * context under the STREAM key.
 */
package protocol;

import lanvirel.core.Stream;
import lanvirel.core.TransportFramer;

import mux.Context;

/**
 * The framer of a plain stream: frames carry a varint length prefix.
 */
public class ProtocolSession implements TransportFramer {
    public static final String STREAM = "STREAM";
    private final Context context;

    public ProtocolSession(Context context) {
        this.context = context;
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.PLAIN;
    }

    @Override
    public Stream getStream() {
        return (Stream) context.get(STREAM);
    }
}
