package com.telderio.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.telderio.stubs.ShadowCredentialManager;
import com.unity3d.player.UnityPlayer;

import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The messages list is static, so without this, replies from earlier tests would leak into
        // the size and equality checks.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void request(Activity on, String serverClientId, int requestId) {
        GoogleSignIn.request(on, serverClientId, "Auth", "OnGoogleSignIn", requestId);
    }

    private List<String> replies() {
        // The shadow answers from a task posted to the main looper, so credential replies appear
        // only after idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        return UnityPlayer.messages;
    }

    @Test
    public void signInRepliesOnceWithATokenForTheClientId() {
        request(activity, "client-7", 7);
        List<String> replies = replies();
        assertEquals(1, replies.size());
        String[] reply = replies.get(0).split("\\|");
        assertEquals("7", reply[0]);
        assertEquals("ok", reply[1]);
        String payload = new String(Base64.getUrlDecoder().decode(reply[2].split("\\.")[1]), UTF_8);
        assertTrue(payload, payload.contains("\"aud\":\"client-7\""));
    }

    @Test
    public void cancelAnswersThePendingRequestCancelled() {
        request(activity, "client", 1);
        // Cancelling before the looper runs means the shadow's posted task sees the cancelled
        // signal and sends nothing, so the single cancelled reply cannot come from the shadow.
        GoogleSignIn.cancel(activity);
        assertEquals(List.of("1|cancelled|GetCredentialCancellationException"), replies());
    }

    @Test
    public void aNewRequestCancelsThePendingOne() {
        request(activity, "client", 1);
        request(activity, "client", 2);
        List<String> replies = replies();
        assertEquals(2, replies.size());
        assertEquals("1|cancelled|GetCredentialCancellationException", replies.get(0));
        assertTrue(replies.get(1), replies.get(1).startsWith("2|ok|"));
    }

    @Test
    public void requestsThatCannotStartAreRefused() {
        request(null, "client", 1);
        // This is checked without idling, so refusals are sent at once.
        assertEquals(List.of("1|other|no_activity"), UnityPlayer.messages);
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        request(finishing, "client", 2);
        request(activity, "", 3);
        request(activity, null, 4);
        assertEquals(List.of("1|other|no_activity", "2|other|activity_finishing",
                "3|other|no_client_id", "4|other|no_client_id"), replies());
    }

    @Test
    public void aDeviceWithoutAGoogleAccountHasNoCredential() {
        // An empty account makes the shadow fail with TYPE_NO_CREDENTIAL, and the finally block
        // restores the default account for later tests.
        System.setProperty(ShadowCredentialManager.ACCOUNT_PROPERTY, "");
        try {
            request(activity, "client", 1);
            assertEquals(List.of("1|no_credential|NoCredentialException"), replies());
        } finally {
            System.clearProperty(ShadowCredentialManager.ACCOUNT_PROPERTY);
        }
    }

    @Test
    public void aDeviceWithoutTheCredentialServiceIsUnavailable() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        request(activity, "client", 1);
        List<String> replies = replies();
        assertEquals(1, replies.size());
        // Only the status is checked, not the detail after it.
        assertTrue(replies.get(0), replies.get(0).startsWith("1|unavailable|"));
    }
}
