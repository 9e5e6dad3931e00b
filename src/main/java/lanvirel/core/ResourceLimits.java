/*
 * Mux configuration preset that exposes the stream window, the maximum stream window and the limit
 * on parallel open streams, and passes Integer.MAX_VALUE and 0 for the other two MuxConfig
 * arguments.
 */
package lanvirel.core;

import mux.MuxConfig;

public class ResourceLimits extends MuxConfig
{


    public ResourceLimits(int streamWindow, int maxStreamWindow, int maxParallelOpenStreams)
    {
        super(streamWindow, Integer.MAX_VALUE, maxStreamWindow, maxParallelOpenStreams,
                0);
    }

    public static ResourceLimits createDefault()
    {
        int streamWindow = 15;
        int maxParallelOpenStreams = 10000;
        // 256 * 16 * 1024 = 4,194,304.
        int maxStreamWindow = 256/*k*/ * 16/*times*/ * 1024; // 4096k
        return new ResourceLimits(streamWindow, maxStreamWindow, maxParallelOpenStreams);
    }

    public static ResourceLimits create(int streamWindow, int maxStreamWindow)
    {
        // Passes 0 as maxParallelOpenStreams, where createDefault passes 10000.
        return new ResourceLimits(streamWindow, maxStreamWindow, 0);
    }
}
