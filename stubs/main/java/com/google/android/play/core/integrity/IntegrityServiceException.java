package com.google.android.play.core.integrity;

/** Stand-in for Google Play's Integrity client (the service is not on these machines): a refused request. */
public class IntegrityServiceException extends Exception {
    private final int errorCode;

    IntegrityServiceException(int errorCode) {
        super("Integrity API error (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
