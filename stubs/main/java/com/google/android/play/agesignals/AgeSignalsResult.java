package com.google.android.play.agesignals;

/**
 * Stand-in for Google Play's Age Signals client (the service is not on these machines): an
 * account's age range, either bound null when unknown, and its user status.
 */
public final class AgeSignalsResult {
    private final Integer ageLower;
    private final Integer ageUpper;
    private final Integer userStatus;

    public AgeSignalsResult(Integer ageLower, Integer ageUpper, Integer userStatus) {
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
        this.userStatus = userStatus;
    }

    public Integer ageLower() {
        return ageLower;
    }

    public Integer ageUpper() {
        return ageUpper;
    }

    public Integer userStatus() {
        return userStatus;
    }
}
