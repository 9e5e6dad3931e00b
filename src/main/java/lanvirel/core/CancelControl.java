/*
 * Adds progress reporting and an active flag to the cancel check inherited from CancelToken.
 */
package lanvirel.core;

public interface CancelControl extends CancelToken {

    void setProgress(int percent);

    boolean isActive();

}
