// Stand-in for com.firebaseui:firebase-ui-auth (IdpResponse), which no registry here serves.
// fromResultIntent(null) is null (the user backed out); otherwise getErrorCode() is the int extra
// "error_code" of the result Intent (0 when absent; 10 means no network).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private final int errorCode;

    private IdpResponse(int errorCode) {
        this.errorCode = errorCode;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) return null;
        return new IdpResponse(resultIntent.getIntExtra("error_code", 0));
    }

    public int getErrorCode() {
        return errorCode;
    }
}
