/*
 * Answers every check from the account the tests set and ignores the request; Play's client asks
 * the Play service.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play's Age Signals client (the service is not on these machines). It
 * answers for the signed-in account that its caller set; with none, it fails as a device
 * without the service does (error code -1).
 */
public final class AgeSignalsManager {
    static final int API_NOT_AVAILABLE = -1;

    private static volatile AgeSignalsResult account;

    AgeSignalsManager() {
    }

    /** Signs an account in with its age signals; null signs it out. */
    public static void setAccount(AgeSignalsResult signedIn) {
        account = signedIn;
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        AgeSignalsResult result = account;
        return result != null ? Tasks.forResult(result)
                : Tasks.forException(new AgeSignalsException(API_NOT_AVAILABLE));
    }
}
