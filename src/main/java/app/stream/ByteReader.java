/*
 * Contract for a source that fills caller arrays and reports exhaustion.
 */
package app.stream;

import androidx.annotation.NonNull;

import java.io.IOException;

public interface ByteReader {
    boolean isDone();

    int readInto(@NonNull byte[] bytes) throws IOException;
}
