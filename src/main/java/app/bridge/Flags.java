/*
 * Supplies two flag sets: one for launching activities in a new, cleared task, and one for
 * updatable, immutable pending intents.
 */
package app.bridge;

import android.app.PendingIntent;
import android.content.Intent;

public abstract class Flags {
    public static int getActivityIntentFlags() {
        return Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
    }

    public static int getPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
