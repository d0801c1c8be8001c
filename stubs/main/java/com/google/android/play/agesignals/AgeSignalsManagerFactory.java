package com.google.android.play.agesignals;

import android.content.Context;

/** Stand-in for Google Play's Age Signals client (the service is not on these machines). */
public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}
