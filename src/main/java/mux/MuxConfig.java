/*
 * An immutable bundle of a multiplexed connection's window sizes, message size, open-stream count
 * and keep-alive interval, set once by the constructor and read through the protected fields.
 */
package mux;

/**
 * Window and stream limits of a multiplexed connection.
 */
public class MuxConfig {
    protected final int streamWindow;
    protected final int maxMessageSize;
    protected final int maxStreamWindow;
    protected final int maxParallelOpenStreams;
    protected final int keepAliveInterval;

    public MuxConfig(int streamWindow, int maxMessageSize, int maxStreamWindow,
                     int maxParallelOpenStreams, int keepAliveInterval) {
        this.streamWindow = streamWindow;
        this.maxMessageSize = maxMessageSize;
        this.maxStreamWindow = maxStreamWindow;
        this.maxParallelOpenStreams = maxParallelOpenStreams;
        this.keepAliveInterval = keepAliveInterval;
    }
}
