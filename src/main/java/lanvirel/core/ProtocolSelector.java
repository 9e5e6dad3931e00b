/*
 * Negotiates protocols for incoming streams. negotiate looks up the named handler, remembers it on
 * the stream and lets it answer. onData forwards each later chunk to that remembered handler.
 */
package lanvirel.core;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.stream.MessageCodec;

import logging.Log;

/**
 * The host's handler of incoming streams: a protocol line that names a registered protocol
 * selects its handler, which gets the stream and then its data; any other gets "na".
 */
public class ProtocolSelector implements StreamHandler {
    private static final String PROTOCOL = "PROTOCOL";
    private final Host host;

    public ProtocolSelector(Host host) {
        this.host = host;
    }

    @Override
    public void negotiate(Stream stream, String protocolId) {
        ProtocolHandler handler = host.getProtocol(protocolId);
        if (handler == null) {
            // An unknown protocol is refused with an "na" line and nothing is stored on the
            // stream, so later data on that stream fails in onData.
            stream.write(MessageCodec.encodeLines("na"));
        } else {
            stream.setAttribute(PROTOCOL, handler);
            handler.onStream(stream);
        }
    }

    @Override
    public void onError(Stream stream, Throwable throwable) {
        Log.error(LOG_TAG, throwable);
        stream.close();
    }

    @Override
    public void onData(Stream stream, ByteBuffer data) throws IOException,
            java.security.NoSuchAlgorithmException {
        ProtocolHandler handler = (ProtocolHandler) stream.getAttribute(PROTOCOL);
        if (handler == null) {
            throw new IOException("no protocol selected");
        }
        handler.handle(stream, data);
    }
}
