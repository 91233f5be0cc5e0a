package com.telderio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telderio.auth.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part: asks for a sign-in with the server client id given as -DclientId, then lets
 * the main looper run until the Unity stand-in prints the reply. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    @Test
    public void signIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSignIn.request(activity, System.getProperty("clientId"), "SignIn", "OnGoogleSignIn", 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
