/*
 * Drives the login screen through a logged-out start by e-mail and password, registration,
 * Facebook and Google, and checks the outcome on the server, in the saved login data and in the
 * screens that follow. Each test starts where openLogin leaves it: MainActivity has redirected to
 * LoginActivity, which was then built from that same intent. The Facebook, Google and
 * phone-verification screens are never run. The test takes the intent each one was started with
 * and hands LoginActivity the result that screen would return. The phone number reported by
 * FirebaseAuth is set just before the verification result is delivered.
 */
package ixmelor.com.a360lock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.auth.FirebaseAuth;

import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.common.models.User;

import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen's jobs, from the app's start (MainActivity sends a logged-out user here). */
public class LoginJobsTest extends JobTestBase {

    /**
     * Kept as well as the activity so that register can recreate the screen and pick up the new
     * instance.
     */
    private ActivityController<LoginActivity> loginScreen;
    private LoginActivity login;

    @Before
    public void openLogin() {
        // Clears the phone number before the app starts, and verifyPhone sets it later.
        FirebaseAuth.getInstance().signInWithPhoneNumber(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Drops the redirect intent that was just read, so the started-intent queue holds nothing
        // from before the test.
        shadowOf(main).clearNextStartedActivities();
        // Builds LoginActivity from the exact intent MainActivity sent, so it gets whatever extras
        // came with the redirect.
        loginScreen = Robolectric.buildActivity(LoginActivity.class, next).setup();
        login = loginScreen.get();
    }

    @Test
    public void passwordLoginStoresTokenPushesItAndListsThePadlocks() throws Exception {
        // Ana creates her padlock while logged in, then her saved login is cancelled. The server
        // keeps the padlock, but the screen must log in again to reach it.
        TokenUser ana = logIn("Ana");
        api().createPadlock(new Padlock("0102030405060708", "Gate", "", "11:22:33:44:55:66", "123456", null,
                new double[]{-3.7, 40.4})).execute();
        Utils.cancelLoginData(MyApplication.getInstance());

        openForm(R.id.password_login_button);
        type(R.id.psw_login_email, ana.getUser().getEmail());
        type(R.id.psw_login_password, "secret");
        login.findViewById(R.id.psw_login_button).performClick();
        // Succeeds only once a successful login makes the screen finish itself.
        assertTrue(until(login::isFinishing));

        // The token is read from the app's private preferences file under user_token, which is
        // where the login stores it.
        String token = MyApplication.getInstance().getSharedPreferences("ixmelor.com.a360lock", Context.MODE_PRIVATE)
                .getString("user_token", null);
        assertNotNull(token);
        DataItem watch = Wearable.getDataClient(login).getLastDataItem();
        // The same saved token must also have been pushed to the wearable data layer under the
        // /login path.
        assertEquals("/login", watch.getUri().getPath());
        assertEquals(token, watch.getDataMap().getString("token"));
        // The push token is registered on the server for Ana's user id during login.
        assertEquals("fcm-token-standin", server.fcmToken(ana.getUser().getId()));

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the intent the login started, just as the system would launch
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.padlocks_recycler_view);
        // One padlock gives two children. The list always holds one child more than there are
        // padlocks, as MainActivityTest's three children after a second padlock also show. The
        // padlock is the first row.
        assertTrue(until(() -> list.getChildCount() == 2));
        assertEquals("Gate", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsItsError() throws Exception {
        String email = newUser("Bea");
        openForm(R.id.password_login_button);
        type(R.id.psw_login_email, email);
        // The account newUser makes has the password "secret" (ShareLinkJobsTest logs in with it),
        // so "wrong" is rejected.
        type(R.id.psw_login_password, "wrong");
        login.findViewById(R.id.psw_login_button).performClick();
        assertTrue(until(() -> dialogSays(R.string.wrong_password_or_email_err_message)));
        // A failed login leaves the screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordConfirms() throws Exception {
        String email = newUser("Carla");
        openForm(R.id.password_login_button);
        type(R.id.psw_login_email, email);
        // Only the e-mail field is filled in, since a reset needs nothing else.
        login.findViewById(R.id.psw_forgot_button).performClick();
        assertTrue(until(() -> dialogSays(R.string.forgot_password_success_message)));
    }

    @Test
    public void registerVerifiesThePhoneAndCreatesTheUser() throws Exception {
        register("dani@example.com", "+34600000101", false);
    }

    @Test
    public void registerGoesOnWhenTheScreenIsRebuiltDuringVerification() throws Exception {
        register("eli@example.com", "+34600000104", true);
    }

    /**
     * Fills in the register form, answers the phone verification and waits for the success dialog.
     * When asked, it first rebuilds the screen while the verification is pending. The last step
     * proves the user exists by logging in through the API with the same credentials.
     */
    private void register(String email, String phone, boolean rebuiltDuringVerification) throws Exception {
        openForm(R.id.password_register_button);
        type(R.id.psw_register_name, "Dani");
        type(R.id.psw_register_surname, "Gil");
        type(R.id.psw_register_email, email);
        type(R.id.psw_register_password, "pass1234");
        login.findViewById(R.id.psw_register_button).performClick();
        if (rebuiltDuringVerification) { // the system rebuilds the screen while the verification is shown
            // peek does not consume the pending for-result intent, so verifyPhone can still take
            // it from the rebuilt screen.
            assertTrue(until(() -> shadowOf(login).peekNextStartedActivityForResult() != null));
            loginScreen.recreate();
            // recreate replaces the activity instance, so later lookups and results must use the
            // new one.
            login = loginScreen.get();
        }
        verifyPhone(phone);
        assertTrue(until(() -> dialogSays(R.string.register_success_message)));
        // The name is "Dani" for both e-mails, because the form always types it.
        assertEquals("Dani", api().passwordLogin(email, "pass1234").execute().body().getUser().getName());
    }

    @Test
    public void facebookSignInOfANewUserVerifiesThePhoneAndRegisters() throws Exception {
        LoginButton button = login.findViewById(R.id.fb_login_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The click starts FacebookActivity for a result, which is read next.
        button.performClick();
        // answer FacebookActivity as it answers a successful login: its Result for the Request it was given
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        // The Request the app built is sent back inside the Result, so LoginActivity matches the
        // answer to its own request.
        Parcelable request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token carries the app's own Facebook app id and expires 3,600,000 ms (one hour) from
        // now, so it is still valid when the app reads it.
        AccessToken token = new AccessToken("fb-token", login.getString(R.string.facebook_app_id), "fb-uid-1",
                Collections.singleton("email"), null, null, new Date(System.currentTimeMillis() + 3600000), null, null);
        // LoginClient.Result as parcelled (its class is public, its factories are not): code, token,
        // error message, error code, request, logging extras, extra data
        Parcel result = Parcel.obtain();
        result.writeString("SUCCESS");
        result.writeParcelable(token, 0);
        result.writeString(null);
        result.writeString(null);
        result.writeParcelable(request, 0);
        result.writeInt(-1);
        result.writeInt(-1);
        // Rewinds the parcel so that createFromParcel reads from the first field written.
        result.setDataPosition(0);
        Bundle extras = new Bundle();
        // The Result is built through its public CREATOR, because its constructors cannot be
        // reached.
        extras.putParcelable("com.facebook.LoginFragment:Result", creator("com.facebook.login.LoginClient$Result")
                .createFromParcel(result));
        // Delivers RESULT_OK to LoginActivity as the answer to the exact intent it started.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent().putExtras(extras));

        verifyPhone("+34600000102");
        assertTrue(until(login::isFinishing));
        // After the phone step, the new Facebook user goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The phone number given to verifyPhone ends up on the saved user.
        assertEquals("+34600000102", loggedInUser().getPhoneNumber());
    }

    @Test
    public void googleSignInOfANewUserVerifiesThePhoneAndRegisters() throws Exception {
        SignInButton button = login.findViewById(R.id.sign_in_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The click is made on the first child inside the SignInButton.
        button.getChildAt(0).performClick();
        // answer SignInHubActivity as it answers a sign-in: the account kept as the last signed in, and in the result
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        // The claims are URL-safe Base64, the middle part of the "h.<claims>.s" token below. Only
        // these claims carry the given and family names, because the account JSON has no name
        // fields.
        String claims = Base64.getUrlEncoder().encodeToString(
                "{\"email\":\"eva@example.com\",\"given_name\":\"Eva\",\"family_name\":\"Sanz\"}".getBytes());
        // expirationTime is in seconds: for example 5,000,000 ms now gives 5,000 + 3,600 = 8,600,
        // one hour ahead.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-1\",\"tokenId\":\"h." + claims + ".s\","
                + "\"email\":\"eva@example.com\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"g-1\",\"grantedScopes\":[\"email\"]}");
        zzp.zzd(login).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        verifyPhone("+34600000103");
        assertTrue(until(login::isFinishing));
        assertEquals("Eva", loggedInUser().getName());
        assertEquals("eva@example.com", loggedInUser().getEmail());
    }

    /**
     * Opens a form with a bare ACTION_UP at (10, 10) sent through dispatchTouchEvent instead of
     * performClick. Idling the main looper then runs whatever the button posted before any fields
     * are looked up.
     */
    private void openForm(int button) {
        login.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }

    /** Answers the phone verification (the Firebase UI stand-in) once the app has asked for it. */
    private void verifyPhone(String number) {
        // Waits until the app has started the verification screen. getNextStartedActivityForResult
        // then consumes that intent, so a later wait sees only new requests.
        assertTrue(until(() -> shadowOf(login).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult verify = shadowOf(login).getNextStartedActivityForResult();
        // The number is set before the result arrives, so the app sees the verified phone as soon
        // as it handles RESULT_OK.
        FirebaseAuth.getInstance().signInWithPhoneNumber(number);
        shadowOf(login).receiveResult(verify.intent, Activity.RESULT_OK, null);
    }

    /**
     * Returns false while no dialog exists or while it is not showing, so until keeps polling
     * instead of failing.
     */
    private boolean dialogSays(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && login.getString(message).equals(shadowOf(dialog).getMessage().toString());
    }

    private static User loggedInUser() {
        // Index 1 of the saved login data is the User, the same order saveLoginData takes its
        // token and user in.
        return (User) Utils.loadLoginData(MyApplication.getInstance())[1];
    }

    @SuppressWarnings("unchecked")
    private static Parcelable.Creator<Parcelable> creator(String className) throws Exception {
        // CREATOR is a static field, so it is read with a null receiver and cast to the generic
        // creator type.
        return (Parcelable.Creator<Parcelable>) Class.forName(className).getField("CREATOR").get(null);
    }
}
