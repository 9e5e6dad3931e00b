/*
 * Base for protocol handlers that confirm selection by echoing their protocol id as a multistream
 * line; subclasses only supply handle.
 */
package lanvirel.core;

import app.stream.MessageCodec;

/**
 * A protocol handler that answers its own protocol line when a stream selects it.
 */
public abstract class Responder implements ProtocolHandler {
    private final String protocolId;

    protected Responder(String protocolId) {
        this.protocolId = protocolId;
    }

    @Override
    public void onStream(Stream stream) {
        stream.write(MessageCodec.encodeLines(protocolId));
    }

    @Override
    public String getProtocolId() {
        return protocolId;
    }
}
