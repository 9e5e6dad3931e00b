/*
 * Wraps an InputStream so that a bulk read can be stopped through a CancelControl and its progress
 * reported, with total as the expected byte count. read counts the bytes delivered and records the
 * end of the stream in eof. The listener is used only when one was given.
 */
package app.stream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import lanvirel.core.CancelControl;

/**
 * Checks cancellation before each read and reports progress as whole percents through setProgress.
 */
public class ProgressInputStream {
    private final InputStream input;
    /**
     * Null when built without a listener; cancellation checks and progress reports are then
     * skipped.
     */
    private final CancelControl listener;
    private final long total;
    /**
     * Highest percent reported so far, so each value reaches setProgress at most once and in
     * rising order.
     */
    private int lastPercent = 0;
    private boolean eof = false;

    public ProgressInputStream(@NonNull InputStream inputStream, long total) {
        this(inputStream, null, total);
    }

    public ProgressInputStream(@NonNull InputStream inputStream, @Nullable CancelControl listener,
                               long total) {
        this.input = inputStream;
        this.listener = listener;
        this.total = total;
    }

    public boolean isEof() {
        return eof;
    }

    private long bytesRead = 0;


    public int read(@NonNull byte[] bytes) throws IOException {
        try {
            if(listener != null) {
                if (listener.isCancelled()) {
                    // Cancellation is checked before reading, so a cancelled call consumes nothing
                    // from the input.
                    throw new Exception("progress closed");
                }
            }

            int res = input.read(bytes);
            // Any count of zero or less marks the end of the stream, including a read into a
            // zero-length array.
            if (res <= 0) {
                eof = true;
            } else {
                bytesRead = bytesRead + res;


                // A zero or negative total turns progress reporting off and avoids a division by
                // zero.
                if (listener != null && listener.isActive() && total > 0) {
                    // 512 of 2048 bytes gives 25; the cast to int truncates toward zero.
                    int percent = (int) (bytesRead * 100.0F / total);
                    if (lastPercent < percent) {
                        lastPercent = percent;
                        listener.setProgress(percent);
                    }
                }
            }
            return res;
        } catch (Throwable throwable) {
            // Both the IOException and the cancellation Exception propagate unchanged, without
            // wrapping.
            throw sneakyThrow(throwable);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
