package com.google.android.play.agesignals;

/** Stand-in for Google Play's Age Signals client (the service is not on these machines): a failed check. */
public class AgeSignalsException extends Exception {
    private final int errorCode;

    AgeSignalsException(int errorCode) {
        super("Age Signals API error (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
