/*
 * Carries a nonce and cloud project number set through the builder; left unset, they stay null and
 * zero.
 */
package com.google.android.play.core.integrity;

/** Stand-in for Google Play's Integrity client (the service is not on these machines): a token request. */
public final class IntegrityTokenRequest {
    private final String nonce;
    private final long cloudProjectNumber;

    private IntegrityTokenRequest(String nonce, long cloudProjectNumber) {
        this.nonce = nonce;
        this.cloudProjectNumber = cloudProjectNumber;
    }

    public static Builder builder() {
        return new Builder();
    }

    String nonce() {
        return nonce;
    }

    long cloudProjectNumber() {
        return cloudProjectNumber;
    }

    public static final class Builder {
        private String nonce;
        private long cloudProjectNumber;

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder setCloudProjectNumber(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
            return this;
        }

        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(nonce, cloudProjectNumber);
        }
    }
}
