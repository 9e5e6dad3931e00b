/*
 * Cancellation token that trips when its inner token does, or when more than timeoutSeconds have
 * passed since construction on the wall clock. A null inner token leaves only the timeout.
 */
package app.stream;

import lanvirel.core.CancelToken;

public class TimeoutCancellation implements CancelToken {
    private final CancelToken inner;
    private final long timeoutSeconds;
    private final long startTime;

    public TimeoutCancellation(CancelToken inner, long timeoutSeconds) {
        this.inner = inner;
        this.timeoutSeconds = timeoutSeconds;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public boolean isCancelled() {
        if (inner != null) {
            // With timeoutSeconds set to 30, cancellation starts once more than 30000 ms have
            // elapsed.
            return inner.isCancelled() || (System.currentTimeMillis() - startTime) > timeoutSeconds * 1000L;
        }
        return (System.currentTimeMillis() - startTime) > timeoutSeconds * 1000L;
    }
}
