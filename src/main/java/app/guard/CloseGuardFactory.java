package app.guard;

import android.util.CloseGuard;

/**
 * Creates instances of the platform {@link CloseGuard}.
 */
public abstract class CloseGuardFactory {

    /**
     * Each call returns a new, unshared guard.
     */
    public static CloseGuard createCloseGuard() {
        return new CloseGuard();
    }
}
