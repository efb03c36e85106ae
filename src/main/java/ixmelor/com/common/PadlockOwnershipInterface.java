/*
 * A contract for judging padlock ownership and share validity, and for switching UI editing on or
 * off.
 */
package ixmelor.com.common;

import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockSharePopulated;

public interface PadlockOwnershipInterface {
    boolean isLoggedUserPadlockOwner(Padlock padlock);

    boolean validatePadlockShare(PadlockSharePopulated padlockShare);

    void enableUIEditing(boolean enabled);
}
