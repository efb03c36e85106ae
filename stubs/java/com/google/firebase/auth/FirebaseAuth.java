// Stand-in for firebase-auth (FirebaseAuth), which no registry here serves. No network: the
// current user is whoever phone verification last signed in. The one hook: a test (or the start
// runner) answering the AuthUI phone-verification intent first calls
//     FirebaseAuth.getInstance().signInWithPhoneNumber("+34600000000");
// (null signs out), then answers the result with RESULT_OK.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signInWithPhoneNumber(String phoneNumber) {
        currentUser = phoneNumber == null ? null : new FirebaseUser(phoneNumber);
    }
}
