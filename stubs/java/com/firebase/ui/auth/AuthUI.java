// Stand-in for com.firebaseui:firebase-ui-auth (AuthUI), which no registry here serves. No sign-in
// screen, and the providers are not kept (only phone verification is used): the built Intent has
// action "com.firebase.ui.auth.SIGN_IN" and no activity answers it. A test answers it:
// FirebaseAuth.getInstance().signInWithPhoneNumber(number), then
// shadowOf(activity).receiveResult(intent, RESULT_OK, null); see IdpResponse for failures.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {

    public static final String PHONE_VERIFICATION_PROVIDER = "phone";

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        private IdpConfig() {
        }

        public static class Builder {

            public Builder(String providerId) {
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent("com.firebase.ui.auth.SIGN_IN");
        }
    }
}
