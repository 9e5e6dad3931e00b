/*
 * Lets long operations ask whether the caller has cancelled them.
 */
package lanvirel.core;

public interface CancelToken
{
    boolean isCancelled();
}
