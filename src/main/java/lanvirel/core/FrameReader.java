/*
 * Returns an empty buffer sized for the next frame, whose length is read from the input;
 * TransportFramer.createFrameReader builds one.
 */
package lanvirel.core;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FrameReader {

    ByteBuffer readFrame(ByteBuffer input) throws IOException;

}
