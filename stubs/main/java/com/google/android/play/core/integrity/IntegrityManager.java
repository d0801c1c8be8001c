package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for Google Play's Integrity client (the service is not on these machines). It checks
 * the nonce as the service documents (URL-safe, unwrapped Base64 of 16 to 500 characters) and
 * answers with a token made from the request and the app's package.
 */
public final class IntegrityManager {
    static final int NONCE_TOO_SHORT = -10;
    static final int NONCE_TOO_LONG = -11;
    static final int NONCE_IS_NOT_BASE64 = -13;

    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Tokens here are plain Base64 of the package, project number and nonce, made on the device;
     * Play's client gets an encrypted token from Google's servers.
     */
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        String nonce = request.nonce();
        try {
            Base64.getUrlDecoder().decode(nonce);
        } catch (IllegalArgumentException e) {
            return Tasks.forException(new IntegrityServiceException(NONCE_IS_NOT_BASE64));
        }
        if (nonce.length() < 16) return Tasks.forException(new IntegrityServiceException(NONCE_TOO_SHORT));
        if (nonce.length() > 500) return Tasks.forException(new IntegrityServiceException(NONCE_TOO_LONG));
        String claims = packageName + "|" + request.cloudProjectNumber() + "|" + nonce;
        return Tasks.forResult(new IntegrityTokenResponse(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8))));
    }
}
