/*
 * Runs Sign in with Google through Android Credential Manager for a Unity caller and reports each
 * outcome back as a Unity message tagged with the caller's requestId. request hands the work to
 * the UI thread. There, start checks the activity and client ID, cancels any earlier pending
 * attempt and launches an async credential request tied to a fresh CancellationSignal kept in
 * current. The callbacks run on the main executor and clear current only if it still belongs to
 * their request. handleResult then pulls out an ID token, or errorCode turns the failure into a
 * short code, before send delivers it.
 */
package com.telderio.auth;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

public final class GoogleSignIn {

    private static final String TAG = "TelderioGoogle";

    /**
     * Signal of the request in flight, or null; it is read and written only on the UI thread
     * (runOnUiThread bodies and main-executor callbacks), so no locking is used.
     */
    private static CancellationSignal current;

    private GoogleSignIn() {}

    /**
     * Returns at once; the reply arrives later as a call to receiver.method. A null activity is
     * answered immediately on the calling thread with "other" and "no_activity".
     */
    public static void request(final Activity activity, final String serverClientId,
                               final String receiver, final String method, final int requestId) {
        if (activity == null) {
            send(receiver, method, requestId, "other", "no_activity");
            return;
        }
        // Hopping to the UI thread keeps every access to current on one thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                start(activity, serverClientId, receiver, method, requestId);
            }
        });
    }

    /**
     * Cancelling fires the listener set in start, which sends the "cancelled" reply for that
     * request; current is cleared even when nothing was pending.
     */
    public static void cancel(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (current != null) {
                    current.cancel();
                }
                current = null;
            }
        });
    }

    private static void start(Activity activity, String serverClientId,
                              final String receiver, final String method, final int requestId) {
        try {
            // A finishing or destroyed activity is refused before any Credential Manager call is
            // made.
            if (activity.isFinishing() || activity.isDestroyed()) {
                send(receiver, method, requestId, "other", "activity_finishing");
                return;
            }
            if (serverClientId == null || serverClientId.isEmpty()) {
                send(receiver, method, requestId, "other", "no_client_id");
                return;
            }

            // Only one sign-in is pending at a time: a newer request cancels the older one, whose
            // listener then reports "cancelled" under the older requestId.
            if (current != null) {
                current.cancel();
            }
            final CancellationSignal signal = new CancellationSignal();
            // Credential Manager calls no callback for a cancelled request, so its reply goes out here.
            signal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                public void onCancel() {
                    send(receiver, method, requestId, "cancelled",
                            GetCredentialCancellationException.class.getSimpleName());
                }
            });
            // Stored before launching so that cancel can reach this request.
            current = signal;

            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(serverClientId).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();

            CredentialManager manager = CredentialManager.create(activity);
            manager.getCredentialAsync(activity, request, signal, ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        public void onResult(GetCredentialResponse response) {
                            // Identity check so a late callback from a superseded request does not
                            // clear the newer request's signal.
                            if (current == signal) {
                                current = null;
                            }
                            handleResult(response, receiver, method, requestId);
                        }

                        public void onError(GetCredentialException exception) {
                            if (current == signal) {
                                current = null;
                            }
                            Log.w(TAG, "getCredential falhou: " + exception.getType() + " "
                                    + exception.getErrorMessage());
                            send(receiver, method, requestId, errorCode(exception),
                                    exception.getClass().getSimpleName());
                        }
                    });
        } catch (Throwable t) {
            // Anything thrown while building or launching the request is reported as "other" with
            // the exception's class name as detail.
            Log.e(TAG, "Falha ao iniciar o Entrar com Google", t);
            send(receiver, method, requestId, "other", t.getClass().getSimpleName());
        }
    }

    private static void handleResult(GetCredentialResponse response,
                                     String receiver, String method, int requestId) {
        try {
            Credential credential = response.getCredential();
            String type = credential.getType();
            // Accepts only a custom credential of either Google ID token type; any other
            // credential, or an empty token, falls through to "unexpected_credential".
            if (credential instanceof CustomCredential
                    && (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(type)
                    || GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(type))) {
                // If the credential data cannot be parsed, the catch below reports the exception's
                // class name under "other".
                GoogleIdTokenCredential gid = GoogleIdTokenCredential.createFrom(credential.getData());
                String idToken = gid.getIdToken();
                if (idToken != null && !idToken.isEmpty()) {
                    send(receiver, method, requestId, "ok", idToken);
                    return;
                }
            }
            Log.w(TAG, "Credencial inesperada: " + type);
            send(receiver, method, requestId, "other", "unexpected_credential");
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao ler o token do Google", t);
            send(receiver, method, requestId, "other", t.getClass().getSimpleName());
        }
    }

    /**
     * Maps exception subclasses to the codes Unity sees, for example NoCredentialException to
     * "no_credential", a provider configuration or unsupported failure to "unavailable", and
     * anything unlisted to "other".
     */
    private static String errorCode(GetCredentialException exception) {
        if (exception instanceof GetCredentialCancellationException) {
            return "cancelled";
        }
        if (exception instanceof NoCredentialException) {
            return "no_credential";
        }
        if (exception instanceof GetCredentialProviderConfigurationException
                || exception instanceof GetCredentialUnsupportedException) {
            return "unavailable";
        }
        return "other";
    }

    // Message sent to Unity as "requestId|code|detail".
    private static void send(String receiver, String method, int requestId, String code, String detail) {
        // For example, requestId 7 with code "ok" and token T sends "7|ok|T", while a null detail
        // gives "7|other|". A failed send is only logged, so the caller gets no reply for that
        // request.
        try {
            UnityPlayer.UnitySendMessage(receiver, method,
                    requestId + "|" + code + "|" + (detail == null ? "" : detail));
        } catch (Throwable t) {
            Log.e(TAG, "UnitySendMessage falhou", t);
        }
    }
}
