/*
 * Gives RMS record listeners a type of their own without adding any methods.
 */
package unnamed;

import javax.microedition.rms.RecordListener;

public interface RecordWatcher extends RecordListener {
}
