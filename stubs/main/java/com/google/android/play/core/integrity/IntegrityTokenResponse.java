package com.google.android.play.core.integrity;

/** Stand-in for Google Play's Integrity client (the service is not on these machines): the answer. */
public final class IntegrityTokenResponse {
    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
