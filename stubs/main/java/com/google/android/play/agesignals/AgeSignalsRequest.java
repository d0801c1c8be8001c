package com.google.android.play.agesignals;

/** Stand-in for Google Play's Age Signals client (the service is not on these machines): a request. */
public final class AgeSignalsRequest {
    private AgeSignalsRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
