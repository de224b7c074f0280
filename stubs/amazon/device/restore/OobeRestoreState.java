/*
 * Stand-in for the device platform's out-of-box restore state (not available here). A profile's
 * state, such as "COMPLETE", is the Settings.Secure value RESTORE_STATE of that Android user.
 */
package amazon.device.restore;

import android.content.Context;
import android.provider.Settings;

public final class OobeRestoreState {

    public static final String RESTORE_STATE = "oobe_restore_state";

    private OobeRestoreState() {}

    /** The profile's restore state, or null when none is set. */
    public static String getRestoreStateForProfile(Context context, int profileId) {
        return Settings.Secure.getStringForUser(context.getContentResolver(), RESTORE_STATE, profileId);
    }
}
