/*
 * A CancelControl that also reports how many bytes a transfer expects in total.
 */
package app.stream;

import lanvirel.core.CancelControl;

public interface SizedProgressListener extends CancelControl {
    long getTotalBytes();
}
