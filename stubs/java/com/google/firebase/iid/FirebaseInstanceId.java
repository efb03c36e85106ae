// Stand-in for firebase-iid (FirebaseInstanceId), which no registry here serves. No push service:
// getToken() always gives the fixed push token "fcm-token-standin".
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return "fcm-token-standin";
    }
}
