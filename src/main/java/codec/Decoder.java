/*
 * Stream variant that turns one received frame into a list of message buffers.
 */
package codec;

import java.nio.ByteBuffer;
import java.util.List;

import lanvirel.core.Stream;

/**
 * A stream that splits each received frame into messages.
 */
public interface Decoder extends Stream {

    List<ByteBuffer> decode(ByteBuffer frame) throws Exception;
}
