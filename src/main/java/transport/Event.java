/*
 * Holds what the transport hands to stream handlers: the stream's context, the bytes read, and two
 * flags, terminated and fin. The class only stores these values and returns them.
 */
package transport;

import java.nio.ByteBuffer;

import mux.Context;

/**
 * Bytes that arrived on a stream; a terminated event carries none and ends the stream's input.
 */
public class Event {
    private final Context context;
    private final ByteBuffer buffer;
    private final boolean terminated;
    /**
     * This flag is separate from terminated: ConnectionTest sends fin with data and expects the
     * frames first and then onFinished.
     */
    private final boolean fin;

    /**
     * The buffer is kept as passed, not copied, so its position and limit are shared with whoever
     * created the event.
     */
    public Event(Context context, ByteBuffer buffer, boolean terminated, boolean fin) {
        this.context = context;
        this.buffer = buffer;
        this.terminated = terminated;
        this.fin = fin;
    }

    public Context getContext() {
        return context;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public boolean isFinal() {
        return fin;
    }
}
