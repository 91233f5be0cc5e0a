// Stand-in for the device's Google sign-in service: a Robolectric shadow of the framework's
// android.credentials.CredentialManager, which on a device hands the request to Google's account
// picker. Registered by shadows= in src/test/resources/robolectric.properties.
package com.telderio.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    /** System property naming the device's Google account; empty means the device has none. */
    public static final String ACCOUNT_PROPERTY = "google.account";

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        // Answers later, as the account picker does once the player has chosen.
        new Handler(Looper.getMainLooper()).post(() -> {
            String account = System.getProperty(ACCOUNT_PROPERTY, "player@example.com");
            if (signal != null && signal.isCanceled()) {
                return; // A cancelled request gets no callback.
            } else if (account.isEmpty()) {
                executor.execute(() -> callback.onError(
                        new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account")));
            } else {
                String clientId = GetSignInWithGoogleOption.createFrom(
                        request.getCredentialOptions().get(0).getCredentialRetrievalData()).getServerClientId();
                GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                        .setId(account).setIdToken(idToken(clientId, account)).build();
                Credential credential = new Credential(google.getType(), google.getData());
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            }
        });
    }

    /** An unsigned JWT-shaped token for the account, with the server client id as its audience. */
    private static String idToken(String clientId, String account) {
        try {
            String payload = new JSONObject().put("aud", clientId).put("email", account).toString();
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                    + base64.encodeToString(payload.getBytes(UTF_8)) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
