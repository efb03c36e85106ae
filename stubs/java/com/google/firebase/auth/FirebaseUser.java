// Stand-in for firebase-auth (FirebaseUser), which no registry here serves. getIdToken gives a
// completed Task whose token is "phone:" followed by the verified number in E.164, e.g.
// "phone:+34600000000"; the lock-server stand-in reads the phone number from it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("phone:" + phoneNumber));
    }
}
