/*
 * Runs the login screen. It offers Google, Facebook and email/password sign-in against the backend
 * API from MyApplication, plus password registration and password reset. A Google or Facebook
 * sign-in sends the provider token to the backend. A 404 reply starts Firebase UI phone
 * verification, and the fresh Firebase ID token it yields is then sent along with the provider
 * credentials to finish the login. loginType and the registration fields record which flow started
 * verification, so onActivityResult can route through continueWithLogin; they are kept in the
 * saved instance state across recreation. Every flow shares one progressDialog and reports
 * failures through onError. Each successful login passes through loginSuccess, which stores the
 * credentials, pushes them to the wearable data layer and opens MainActivity.
 */
package ixmelor.com.a360lock.activities;

import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.fragments.PswLoginFragment;
import ixmelor.com.a360lock.fragments.PswRegisterFragment;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.common.models.User;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements both fragment listener interfaces, so the password fragments hand their form input
 * back here and all network calls for them are made by this activity.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
        PswRegisterFragment.OnFragmentInteractionListener, PswLoginFragment.OnFragmentInteractionListener{

    private static final String TAG = "LoginActivity";


    /**
     * Request code that marks the Google sign-in result in onActivityResult; it must differ from
     * RC_VERIFY_PHONE, since both are checked on the same callback.
     */
    private static final int RC_GOOGLE_SIGN_IN = 203;
    /**
     * Request code shared by every phone verification launch (registration, Facebook 404 and
     * Google 404); loginType tells them apart when the result arrives.
     */
    private static final int RC_VERIFY_PHONE = 123;
    private static final String START_ACTIVITY_PATH = "/start-activity";
    /**
     * Path and keys of the login data item written by sendLoginDataToWatch; whatever reads the
     * item has to use the same strings.
     */
    private static final String LOGIN_PATH = "/login";
    private static final String TOKEN_KEY = "token";
    private static final String USER_KEY = "user";

    /**
     * Replaced by a new instance in onCreate before the Facebook callback is registered;
     * onActivityResult forwards to whichever instance the field holds then, which is the
     * registered one.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    private SignInButton signInButton;
    private LoginButton fbloginButton;
    private Button passwordLoginButton;
    private Button passwordRegisterButton;
    private TextView bluetoothTestButton;
    /**
     * Built in onCreate with an ID token request; it is also signed out on backend failures, so
     * the next tap on the Google button shows the account picker again.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private DataClient mDataClient;
    /**
     * Shared by all requests: each request overwrites it with a new dialog. Response handlers and
     * onError dismiss it only while it is showing, so dismissing twice on one path does nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the Facebook, Google and registration flows before any phone verification can start.
     * continueWithLogin, the cancellation handling in onActivityResult and the UNKNOWN_O2_ERR
     * message read it later. Password login does not set it.
     */
    private LoginType loginType;
    /**
     * Registration form values, held until pswRegister runs, which may be only after the phone
     * verification activity returns.
     */
    private String name, surname, email, password;

    /**
     * Requests a password reset email for the address. On success the alert helper shows the
     * success title and message; 404, 403 and 500 map to user not found, email not confirmed and
     * server error.
     */
    @Override
    public void onPswForgot(final String email) {
        Call<Void> call = MyApplication.getInstance().get360LockApi().passwordReset(email);
        // Retrofit delivers Android callbacks on the main thread, so the dialog shown here can be
        // dismissed directly inside onResponse.
        progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d(TAG, response.toString());
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(response.isSuccessful()) {
                    Utils.UI.showErrorAlertDialog(LoginActivity.this, getString(R.string.success), getString(R.string.forgot_password_success_message));
                }
                else {
                    switch (response.code()) {
                        case 404: onError(LoginError.USER_NOT_FOUND_ERR); break;
                        case 403: onError(LoginError.EMAIL_NOT_CONFIRMED_ERR); break;
                        case 500: onError(LoginError.SERVER_ERR); break;
                    }
                }
            }
            // Retrofit calls onFailure for any exception during the call, not only a missing
            // connection; every one of them is reported as NO_NETWORK.
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                onError(LoginError.NO_NETWORK);
            }
        });
    }

    /**
     * Email/password login. The body must be non-null as well as successful before its token and
     * user reach loginSuccess; a 400 reply means the email or password is wrong.
     */
    @Override
    public void onPswLogin(final String email, String password) {
        Call<TokenUser> call = MyApplication.getInstance().get360LockApi().passwordLogin(email, password);
        progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true);
        call.enqueue(new Callback<TokenUser>() {
            @Override
            public void onResponse(Call<TokenUser> call, Response<TokenUser> response) {
                Log.d(TAG, response.toString());
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(response.body() != null && response.isSuccessful()) {
                    loginSuccess(response.body().getToken(), response.body().getUser());
                }
                else {
                    switch (response.code()) {
                        case 500: onError(LoginError.SERVER_ERR); break;
                        case 400: onError(LoginError.WRONG_PASSWORD_OR_EMAIL_ERR); break;
                        case 403: onError(LoginError.EMAIL_NOT_CONFIRMED_ERR); break;
                        case 404: onError(LoginError.USER_NOT_FOUND_ERR); break;
                    }
                }
            }
            @Override
            public void onFailure(Call<TokenUser> call, Throwable t) {
                t.printStackTrace();
                onError(LoginError.NO_NETWORK);
            }
        });
    }

    /**
     * Registration needs a phone-verified Firebase user. If one is already signed in, a fresh ID
     * token is fetched and registration runs at once. Otherwise the Firebase UI phone flow starts,
     * and its result reaches pswRegister through the PSW_REGISTER branch of continueWithLogin.
     */
    @Override
    public void onPswRegister(String name, String surname, String email, String password) {
        // Set before verification is launched: continueWithLogin picks its branch from loginType,
        // and pswRegister reads these fields when it finally runs.
        loginType = LoginType.PSW_REGISTER;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.password = password;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // getIdToken(true) forces a refresh, so the backend receives a current token rather
            // than a cached one that may have expired.
            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String fbToken = task.getResult().getToken();
                        pswRegister(fbToken);
                    } else onError(LoginError.FIREBASE_TOKEN_ERR);
                }
            });
        } else {
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAvailableProviders(Arrays.asList(
                                    new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build()
                            ))
                            .build(), RC_VERIFY_PHONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen rebuilt during phone verification still knows which login it was for
        if (savedInstanceState != null) {
            loginType = (LoginType) savedInstanceState.getSerializable("loginType");
            name = savedInstanceState.getString("name");
            surname = savedInstanceState.getString("surname");
            email = savedInstanceState.getString("email");
            password = savedInstanceState.getString("password");
        }
        // Must happen before registerCallback below, because the callback is bound to this
        // instance and onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        mDataClient = Wearable.getDataClient(this);
        // requestIdToken with the web client id makes the signed-in account carry an ID token;
        // handleSignInResult and continueWithLogin send that token to the backend.
        mGoogleSignInClient =
                GoogleSignIn.getClient(
                        this,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(getString(R.string.default_web_client_id))
                                .requestEmail()
                                .build());
        setContentView(R.layout.activity_login);
        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        fbloginButton = findViewById(R.id.fb_login_button);
        fbloginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        // Facebook login outcome. On success the access token and user id go to the backend. A 404
        // means the backend has no account for this user yet and starts phone verification. A 500,
        // a 400 or a transport failure logs out of Facebook, so the button starts a fresh login
        // next time. A cancel is only logged.
        fbloginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "Access token received");
                Log.d(TAG, "Facebook UID: " + loginResult.getAccessToken().getUserId());
                // Set before the request so that, after a 404, the phone verification result is
                // routed back to the Facebook branch of continueWithLogin.
                loginType = LoginType.FACEBOOK_SDK;
                Call<TokenUser> call = MyApplication.getInstance().get360LockApi().facebookSdk(loginResult.getAccessToken().getToken(),
                        loginResult.getAccessToken().getUserId());
                progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true);
                call.enqueue(new Callback<TokenUser>() {
                    @Override
                    public void onResponse(Call<TokenUser> call, Response<TokenUser> response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if(response.body() != null && response.isSuccessful()) {
                            loginSuccess(response.body().getToken(), response.body().getUser());
                        }
                        else {
                            switch (response.code()) {
                                case 500:
                                    LoginManager.getInstance().logOut();
                                    LoginActivity.this.onError(LoginError.SERVER_ERR);
                                    break;
                                case 404:
                                    // The Facebook session is deliberately kept here:
                                    // continueWithLogin reads AccessToken.getCurrentAccessToken()
                                    // once verification succeeds.
                                    startActivityForResult(
                                            AuthUI.getInstance()
                                                    .createSignInIntentBuilder()
                                                    .setAvailableProviders(Arrays.asList(
                                                            new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build()
                                                    ))
                                                    .build(), RC_VERIFY_PHONE);
                                    break;
                                case 400:
                                    Log.d(TAG, response.toString());
                                    LoginManager.getInstance().logOut();
                                    LoginActivity.this.onError(LoginError.BAD_REQUEST);
                                    break;
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<TokenUser> call, Throwable t) {
                        t.printStackTrace();
                        LoginManager.getInstance().logOut();
                        LoginActivity.this.onError(LoginError.NO_NETWORK);
                    }
                });
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "Facebook onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                LoginActivity.this.onError(LoginError.FACEBOOK_SDK_ERROR);
            }
        });

        passwordLoginButton = findViewById(R.id.password_login_button);
        // A touch listener is used instead of a click listener so the raw screen coordinates of
        // the finger-up event can be passed to newInstance. Returning true consumes every event,
        // so the button's own click and pressed-state handling never run.
        passwordLoginButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    // The fragment is added over login_root_layout and put on the back stack, so
                    // Back removes it and shows the login buttons again; pswRegister relies on
                    // this to close the form.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.login_root_layout, PswLoginFragment.newInstance((int)ev.getRawX(), (int)ev.getRawY()))
                            .addToBackStack(null)
                            .commit();
                }
                return true;
            }
        });

        passwordRegisterButton = findViewById(R.id.password_register_button);
        passwordRegisterButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.login_root_layout, PswRegisterFragment.newInstance((int)ev.getRawX(), (int)ev.getRawY()))
                            .addToBackStack(null)
                            .commit();
                }
                return true;
            }
        });

        bluetoothTestButton = findViewById(R.id.bt_test); // For dev/bluetooth test purpose
        bluetoothTestButton.setOnClickListener(this);
        // Hidden at startup; its click is still handled in onClick, which opens LockDetailActivity
        // with the bt_test extra.
        bluetoothTestButton.setVisibility(View.GONE);
    }



    /**
     * Google sign-in starts here; its result arrives in onActivityResult under RC_GOOGLE_SIGN_IN
     * and is handled by handleSignInResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
                break;
            case R.id.bt_test:
                Intent intent = new Intent(this, LockDetailActivity.class);
                intent.putExtra("bt_test", true);
                startActivity(intent);
                break;
        }
    }

    /**
     * pswRegister calls this after a successful registration to pop the register fragment off the
     * back stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Each value selects one alert in onError; the HTTP status checks in the callbacks translate
     * server replies into these values.
     */
    private enum LoginError {
        USER_NOT_FOUND_ERR,
        WRONG_PASSWORD_OR_EMAIL_ERR,
        EMAIL_NOT_CONFIRMED_ERR,
        SERVER_ERR,
        UNKNOWN_PHONE_VERIFICATION_ERR,
        UNKNOWN_O2_ERR,
        FIREBASE_TOKEN_ERR,
        BAD_REQUEST,
        FACEBOOK_SDK_ERROR,
        GOOGLE_SDK_ERROR,
        EMAIL_NOT_UNIQUE_ERR,
        NO_NETWORK
    }

    /**
     * Dismisses the shared progress dialog first, so the alert is not shown behind a spinner that
     * nothing will dismiss.
     */
    private void onError(LoginError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (error) {
            case NO_NETWORK: Utils.UI.showErrorAlertDialog(this, getString(R.string.no_network),
                    getString(R.string.no_network_err_message)); break;
            case FIREBASE_TOKEN_ERR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.generic_firebase_error)); break;
            case GOOGLE_SDK_ERROR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.google_sdk_err_message)); break;
            case FACEBOOK_SDK_ERROR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.facebook_sdk_err_message)); break;
            case EMAIL_NOT_CONFIRMED_ERR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.email_not_confirmed_err_message)); break;
            case BAD_REQUEST: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.generic_bad_request_err_message)); break;
            case SERVER_ERR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.server_err_message)); break;
            case USER_NOT_FOUND_ERR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.user_not_found_err_message)); break;
            case WRONG_PASSWORD_OR_EMAIL_ERR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.wrong_password_or_email_err_message)); break;
            case UNKNOWN_PHONE_VERIFICATION_ERR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.unknown_phone_verification_error)); break;
            // The message depends on loginType: the Facebook text only for FACEBOOK_SDK, and the
            // Google text for every other value, including PSW_REGISTER and an unset type.
            case UNKNOWN_O2_ERR:
                if (this.loginType == LoginType.FACEBOOK_SDK) Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.facebook_login_err_message));
                else Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.google_login_err_message));
                break;
            case EMAIL_NOT_UNIQUE_ERR: Utils.UI.showErrorAlertDialog(this, getString(R.string.error),
                    getString(R.string.email_or_phone_not_unique_err_message)); break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook callback manager, which delivers Facebook
        // login results to the FacebookCallback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // The request codes differ, so at most one of the two branches below runs for a given
        // result.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        if (requestCode == RC_VERIFY_PHONE) { // Result of the phone verification activity
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) { // Phone verification success!
                // After a successful phone verification Firebase has a signed-in user; a missing
                // user or a failed token fetch both end in FIREBASE_TOKEN_ERR.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                String fbToken = task.getResult().getToken();
                                // continueWithLogin resends the pending flow's credentials
                                // together with this token, choosing the flow from loginType.
                                continueWithLogin(fbToken);
                            } else onError(LoginError.FIREBASE_TOKEN_ERR);
                        }
                    });
                } else onError(LoginError.FIREBASE_TOKEN_ERR);
            } else { // Phone verification failed!
                // User cancelled the login.
                if (response == null) { // User pressed the backButton on the phone verification activity
                    Toast.makeText(this, R.string.phone_verification_cancelled, Toast.LENGTH_SHORT).show();
                    // Signs out of the provider that led to verification, so the user can choose a
                    // sign-in method again; PSW_REGISTER needs no reset.
                    switch (this.loginType) { // Let's reset social SDK login state
                        case FACEBOOK_SDK:
                            LoginManager man = LoginManager.getInstance();
                            if (man != null) man.logOut();
                            break;
                        case GOOGLE_SDK:
                            if (mGoogleSignInClient != null) mGoogleSignInClient.signOut();
                            break;
                    }
                } else if (response.getErrorCode() == 10) { // Phone verification failed because there is no network connection
                    onError(LoginError.NO_NETWORK);
                } else { // Unknown error on phone verification activity
                    onError(LoginError.UNKNOWN_PHONE_VERIFICATION_ERR);
                }
            }
        }
    }

    /**
     * Writes loginType and the registration fields under the same keys onCreate reads, so a
     * pending phone verification can still be routed after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("loginType", loginType);
        outState.putString("name", name);
        outState.putString("surname", surname);
        outState.putString("email", email);
        outState.putString("password", password);
    }

    /**
     * Names the flow that is waiting on phone verification; continueWithLogin has one branch per
     * value.
     */
    public enum LoginType {FACEBOOK_SDK, GOOGLE_SDK, PSW_REGISTER}

    /**
     * Runs once phone verification has produced a Firebase ID token. The Facebook and Google
     * branches repeat their first backend call with the provider credentials plus the token and a
     * true flag, and sign out of the provider on any failed reply. The registration branch hands
     * the token to pswRegister.
     */
    private void continueWithLogin(String fbToken) {
        Call<TokenUser> call;
        switch (this.loginType) {
            case FACEBOOK_SDK:
                // The access token here is the Facebook session kept alive since onSuccess; the
                // 404 branch there did not log out for this reason.
                call = MyApplication.getInstance().get360LockApi()
                        .facebookSdk(AccessToken.getCurrentAccessToken().getToken(),
                                AccessToken.getCurrentAccessToken().getUserId(), fbToken, true);
                progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true);
                call.enqueue(new Callback<TokenUser>() {
                    @Override
                    public void onResponse(Call<TokenUser> call, Response<TokenUser> response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if(response.body() != null && response.isSuccessful()) {
                            loginSuccess(response.body().getToken(), response.body().getUser());
                        }
                        else {
                            // Unlike the first attempt, every unsuccessful reply here logs out
                            // before its status is mapped; a 404 now becomes a user-not-found
                            // error instead of another verification.
                            LoginManager.getInstance().logOut();
                            switch (response.code()) {
                                case 500: onError(LoginError.SERVER_ERR); break;
                                case 404: onError(LoginError.USER_NOT_FOUND_ERR); break;
                                case 400: onError(LoginError.BAD_REQUEST); break;
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<TokenUser> call, Throwable t) {
                        t.printStackTrace();
                        LoginManager.getInstance().logOut();
                        onError(LoginError.NO_NETWORK);
                    }
                });
                break;
            case GOOGLE_SDK:
                // getLastSignedInAccount returns the account from handleSignInResult, which kept
                // the Google session on its 404 branch so that these calls can read it.
                call = MyApplication.getInstance().get360LockApi()
                        .googleSdk(GoogleSignIn.getLastSignedInAccount(this).getIdToken(),
                                GoogleSignIn.getLastSignedInAccount(this).getId(), fbToken, true);
                progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true);
                call.enqueue(new Callback<TokenUser>() {
                    @Override
                    public void onResponse(Call<TokenUser> call, Response<TokenUser> response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if(response.body() != null && response.isSuccessful()) {
                            loginSuccess(response.body().getToken(), response.body().getUser());
                        }
                        else {
                            mGoogleSignInClient.signOut();
                            switch (response.code()) {
                                case 500: onError(LoginError.SERVER_ERR); break;
                                case 404: onError(LoginError.USER_NOT_FOUND_ERR); break;
                                // A 400 here shows the wrong-password-or-email message, whereas
                                // the Facebook branch maps 400 to BAD_REQUEST.
                                case 400: onError(LoginError.WRONG_PASSWORD_OR_EMAIL_ERR); break;
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<TokenUser> call, Throwable t) {
                        t.printStackTrace();
                        mGoogleSignInClient.signOut();
                        onError(LoginError.NO_NETWORK);
                    }
                });
                break;
            case PSW_REGISTER:
                // The verified Firebase token travels with the stored form fields to the
                // registration request.
                pswRegister(fbToken);
                break;
        }
    }

    /**
     * Sends the form fields with the Firebase ID token. The reply is a User, not a TokenUser, so
     * registration does not log the user in: success closes the form and shows a message, and a
     * 400 means the email or phone is already taken.
     */
    private void pswRegister(String fbToken) {
        Call<User> call = MyApplication.getInstance().get360LockApi().createUser(fbToken, name, surname, email, password);
        progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                Log.d(TAG, response.toString());
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(response.body() != null && response.isSuccessful()) {
                    // Pops the register fragment first, so the success alert appears over the
                    // login buttons instead of the form.
                    onBackPressed();
                    Utils.UI.showErrorAlertDialog(LoginActivity.this, getString(R.string.success), getString(R.string.register_success_message));
                }
                else {
                    switch (response.code()) {
                        case 500: onError(LoginError.SERVER_ERR); break;
                        case 400: onError(LoginError.EMAIL_NOT_UNIQUE_ERR); break;
                    }
                }
            }
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                onError(LoginError.NO_NETWORK);
            }
        });
    }

    /**
     * getResult(ApiException.class) throws for a failed sign-in, so the catch block covers every
     * failure. On success the ID token and account id go to the backend, and the reply is handled
     * like the Facebook one.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully, show authenticated UI.
            Log.i(TAG, "idToken received");
            // Set before the request so a 404 routes the phone verification result to the Google
            // branch of continueWithLogin.
            loginType = LoginType.GOOGLE_SDK;
            Call<TokenUser> call = MyApplication.getInstance().get360LockApi().googleSdk(account.getIdToken(), account.getId());
            progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true);
            call.enqueue(new Callback<TokenUser>() {
                @Override
                public void onResponse(Call<TokenUser> call, Response<TokenUser> response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if(response.body() != null && response.isSuccessful()) {
                        loginSuccess(response.body().getToken(), response.body().getUser());
                    }
                    else {
                        switch (response.code()) {
                            // 500 and 400 sign out of Google so the next tap shows the account
                            // picker again, while 404 keeps the account because continueWithLogin
                            // reads it after verification.
                            case 500: mGoogleSignInClient.signOut(); onError(LoginError.SERVER_ERR); break;
                            case 400: mGoogleSignInClient.signOut(); onError(LoginError.WRONG_PASSWORD_OR_EMAIL_ERR); break;
                            case 404: startActivityForResult(
                                    AuthUI.getInstance()
                                            .createSignInIntentBuilder()
                                            .setAvailableProviders(Arrays.asList(
                                                    new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build()
                                            ))
                                            .build(), RC_VERIFY_PHONE); break;
                        }
                    }
                }
                @Override
                public void onFailure(Call<TokenUser> call, Throwable t) {
                    t.printStackTrace();
                    mGoogleSignInClient.signOut();
                    onError(LoginError.NO_NETWORK);
                }
            });
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            // A user-cancelled sign-in is only logged; every other status code shows the Google
            // SDK error alert.
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                onError(LoginError.GOOGLE_SDK_ERROR);
        }
    }

    /**
     * Order matters: login data is stored and pushed to the watch first, then the FCM token is
     * registered. MainActivity opens only after that call finishes, whatever its result, or at
     * once when no FCM token exists; finish() removes the login screen from the back stack.
     */
    public void loginSuccess(final String token, User user) {
        // Store login data
        Utils.saveLoginData(token, user, this);

        sendLoginDataToWatch(token, user);

        // Send token to server
        final String fcmToken = FirebaseInstanceId.getInstance().getToken();
        // FirebaseInstanceId.getToken() returns null while no token has been generated yet;
        // registration with the server is then skipped and the user goes straight to MainActivity.
        if (fcmToken != null) {
            Call<Void> updateTokenCall = MyApplication.getInstance().get360LockApi().updateOrCreateFCMtoken(user.getId(), fcmToken);
            updateTokenCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.d(TAG, response.toString());
                    if (response.isSuccessful()) {
                        Log.d(TAG, "token registerd on server");
                        // The FCM token is saved locally only when the server accepted it.
                        Utils.saveFCMtoken(fcmToken, LoginActivity.this);
                    } else Log.e(TAG, "token not registerd on server " + String.valueOf(response.body()));
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    t.printStackTrace();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Writes one data item at LOGIN_PATH holding the token string and the user as Gson JSON, since
     * a DataMap takes strings rather than model objects. Login continues without waiting for the
     * write; neither listener acts on the outcome.
     */
    private void sendLoginDataToWatch(String token, User user) {
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(LOGIN_PATH);
        dataMapRequest.getDataMap().putString(TOKEN_KEY, token);
        dataMapRequest.getDataMap().putString(USER_KEY, new Gson().toJson(user));
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        // Marks the item urgent, so the data layer syncs it right away instead of batching it.
        request.setUrgent();
        Log.d(TAG, "Generating DataItem: " + request);
        Task<DataItem> dataItemTask = mDataClient.putDataItem(request);
        dataItemTask.addOnCompleteListener(new OnCompleteListener<DataItem>() {
            @Override
            public void onComplete(@NonNull Task<DataItem> task) {
            }
        });
        dataItemTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }
}
