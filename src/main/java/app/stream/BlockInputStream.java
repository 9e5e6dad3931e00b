/*
 * Adapts a BlockStream, which hands out data as ByteString chunks, to a byte-at-a-time
 * InputStream. current holds the chunk being read and index points at its next byte, while
 * position counts the bytes returned so far for available(). An empty chunk from the source marks
 * the end of data.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;

import com.google.protobuf.ByteString;

public class BlockInputStream extends InputStream {
    private final BlockStream source;
    protected ByteString current = null;
    private int index = 0;
    private long position = 0;

    public BlockInputStream(BlockStream source) {
        this.source = source;
    }

    /**
     * Fetches the next chunk and restarts reading at its first byte.
     */
    void refill() {
        index = 0;
        current = source.read();
    }

    @Override
    public int available() {
        // The bytes not yet read, capped at the int range.
        return (int) Math.min(Integer.MAX_VALUE, source.size() - position);
    }

    @Override
    public int read() throws IOException {
        try {
            if (current == null) {
                refill();
            }
            // An empty chunk means the source has no more data.
            if (current.isEmpty()) {
                return -1;
            }
            if (index < current.size()) {
                position++;
                return current.byteAt(index++) & 0xFF;
            }
            // The current chunk is used up, so one further chunk is fetched before reporting the
            // end.
            refill();
            if (current.isEmpty()) {
                return -1;
            }
            if (index < current.size()) {
                position++;
                return current.byteAt(index++) & 0xFF;
            }
            return -1;
        } catch (Throwable e) {
            // Every failure reaches callers as an IOException, including runtime exceptions from
            // the source.
            throw new IOException(e);
        }

    }
}
