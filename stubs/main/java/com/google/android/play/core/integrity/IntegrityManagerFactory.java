package com.google.android.play.core.integrity;

import android.content.Context;

/**
 * Stand-in for Google Play's Integrity client (the service is not on these machines): gives the
 * manager that answers token requests for this app.
 */
public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getPackageName());
    }
}
