/*
 * Stream variant that splits one received buffer into the separate frames it contains.
 */
package framing;

import java.nio.ByteBuffer;
import java.util.List;

import lanvirel.core.Stream;

/**
 * A stream that splits each received frame into the frames it holds.
 */
public interface FrameDecoder extends Stream {

    List<ByteBuffer> decodeFrames(ByteBuffer frame) throws Exception;
}
