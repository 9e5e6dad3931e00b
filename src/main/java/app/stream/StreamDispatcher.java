/*
 * Turns transport events into handler calls. accept passes each event's bytes to processFrames,
 * which cuts them into frames with a frame reader built from the handler's transport. A frame
 * split across events is kept in the shared FrameState and finished by a later event. dispatch
 * decodes each complete frame into messages when the transport's stream is a Decoder or
 * FrameDecoder, and otherwise passes the frame as one message. handleMessage sends negotiation
 * lines to negotiate and everything else to onData, and the last message of a final event is
 * followed by onFinished.
 */
package app.stream;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import codec.Decoder;

import framing.FrameDecoder;

import logging.Log;

import lanvirel.core.Stream;
import lanvirel.core.StreamHandler;
import lanvirel.core.TransportFramer;

import mux.Context;
import transport.Event;

@SuppressWarnings("ALL")
public class StreamDispatcher implements Consumer<Event> {

    private static final String TAG = StreamDispatcher.class.getSimpleName();
    /**
     * Shared by every event on this dispatcher; holds the frame still being filled between events.
     */
    private final FrameState state = new FrameState();
    private final StreamHandler handler;

    public StreamDispatcher(@NonNull StreamHandler handler) {
        this.handler = handler;
    }

    private void handleMessage(@NonNull Stream stream, @NonNull ByteBuffer message, boolean lastMessage) {
        try {
            // array() gives the whole backing array whatever the buffer's position, which here is
            // the complete frame or message.
            byte[] array = message.array();
            if (MessageCodec.isProtocolMessage(array)) {
                try {
                    // Drops the trailing newline byte and decodes with the platform default
                    // charset, so "/multistream/1.0.0\n" becomes "/multistream/1.0.0".
                    String protocol = new String(array, 0, array.length - 1); // remove line break
                    handler.negotiate(stream, protocol);
                } catch (Throwable throwable) {
                    // A failed negotiation goes to onError, and a final message still gets
                    // onFinished afterwards.
                    handler.onError(stream, throwable);
                }
            } else {
                handler.onData(stream, message);
            }

            if (lastMessage) {
                handler.onFinished();
            }
        } catch (Throwable e) {
            handler.onError(stream, e);
        }

    }

    @SuppressWarnings("SameParameterValue")
    private void handleAll(@NonNull Stream stream,
                           @NonNull List<ByteBuffer> messages, boolean lastMessage) {

        // only the last message of a final event finishes the stream
        for (int i = 0; i < messages.size(); i++) {
            handleMessage(stream, messages.get(i), lastMessage && i == messages.size() - 1);
        }
    }

    /**
     * Frames are assembled only while state.reset is false. When no frame is pending,
     * readFrame(data) yields a buffer whose capacity is the frame length, and as many bytes as
     * data holds are copied into it. For example, a 10-byte frame with only 4 bytes in this event
     * stays pending, and the next event's first 6 bytes complete it through the other branch.
     */
    private void processFrames(@NonNull FrameState state, @NonNull Context context,
                               @NonNull ByteBuffer data,
                               @NonNull Consumer<ByteBuffer> frames) throws Exception {

        if (!state.reset) {
            if (state.frameLength() == 0) {


                state.frame = TransportFramer.createFrameReader(handler.getTransport(context)).readFrame(data);
                if (state.frameLength() > 0) {
                    int limit = Math.min(state.frameLength(), data.remaining());
                    for (int i = 0; i < limit; i++) {
                        state.frame.put(data.get());
                    }
                    if (limit == state.frameLength()) {
                        Objects.requireNonNull(state.frame);
                        ByteBuffer buf = state.frame;

                        state.frame = null;
                        frames.accept(buf);
                    }
                    // Leftover bytes start the next frame and are handled by recursion.
                    if (data.remaining() > 0) {
                        processFrames(state, context, data, frames);
                    }
                } else {
                    // A missing or zero-length frame aborts; accept then clears the state and
                    // terminates the context.
                    state.frame = null;
                    throw new Exception("invalid length of <= 0");
                }
            } else {
                Objects.requireNonNull(state.frame);
                ByteBuffer buf = state.frame;

                // Copies no more than the pending frame still needs, leaving later bytes for the
                // next frame.
                int limit = Math.min(buf.remaining(), data.remaining());
                for (int i = 0; i < limit; i++) {
                    buf.put(data.get());
                }

                if (buf.remaining() == 0) {
                    state.frame = null;
                    frames.accept(buf);
                }
                if (data.remaining() > 0) {
                    processFrames(state, context, data, frames);
                }
            }
        }
    }

    private void dispatch(@NonNull Context context, @NonNull Event event,
                          @NonNull ByteBuffer buffer) {

        // The stream is fetched from the transport again for each frame.
        Stream stream = handler.getTransport(context).getStream();
        try {
            List<ByteBuffer> data;
            boolean lastMessage;
            // The decoder is itself the stream, so handlers receive the decoder as the stream the
            // messages arrived on.
            if (stream instanceof Decoder) {
                Decoder decoder = (Decoder) stream;
                data = decoder.decode(buffer);
                lastMessage = event.isFinal();
                handleAll(decoder, data, lastMessage);
            } else if (stream instanceof FrameDecoder) {
                FrameDecoder decoder = (FrameDecoder) stream;
                data = decoder.decodeFrames(buffer);
                lastMessage = event.isFinal();
                handleAll(decoder, data, lastMessage);
            } else {
                lastMessage = event.isFinal();
                handleMessage(stream, buffer, lastMessage);
            }
        } catch (Throwable e) {
            // A failure while decoding also drops any partially filled frame.
            handler.onError(stream, e);
            state.clear();
        }
    }

    @Override
    public void accept(@NonNull Event event) {
        Context context = event.getContext();

        // A terminated event ends the stream without processing any more frames.
        if (event.isTerminated()) {
            state.clear();
            handler.onTerminated(context);
        } else {
            try {
                processFrames(state, context, event.getBuffer(), (ByteBuffer buffer) -> {
                    dispatch(context, event, buffer);
                });
            } catch (Throwable error) {
                Log.error(TAG, error);
                Log.debug(TAG, state.toString());
                // reset all
                state.clear();
                // After a framing error, both directions are closed and the handler is told that
                // the context ended.
                context.closeWrite();
                context.closeRead();
                handler.onTerminated(context);
            }
        }

        // A final event drops any incomplete frame so that later bytes cannot continue it.
        if (event.isFinal()) {
            state.clear();
        }

    }

    /**
     * Frame assembly state: frame is the buffer being filled, and its capacity is the full frame
     * length. reset is set once clear has run.
     */
    public static class FrameState {
        public ByteBuffer frame = null;
        public boolean reset = false;

        /**
         * Zero means that no frame is pending.
         */
        public int frameLength() {
            if (frame != null) {
                return frame.capacity();
            }
            return 0;
        }

        public void clear() {
            frame = null;
            reset = true;
        }

        @NonNull
        @Override
        public String toString() {
            return "State{" +
                    "frame=" + frame +
                    ", reset=" + reset +
                    '}';
        }
    }
}
