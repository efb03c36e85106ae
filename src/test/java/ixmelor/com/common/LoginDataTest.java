/*
 * Checks under Robolectric that TokenRequestInterceptor adds the saved login token as a bearer
 * Authorization header only to URLs under the API base. It also checks that the token survives a
 * save of the user alone, and that the header loses its token once the login data is cancelled.
 * Each request goes through an OkHttp client whose last interceptor records it and answers 200
 * itself, so no network is used.
 */
package ixmelor.com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ixmelor.com.common.models.User;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no need for MyApplication (Fresco) here
public class LoginDataTest {

    private final Context context = RuntimeEnvironment.application;

    private static final String API = "https://app.padlock-vendor.example/api/v1/";

    /** The Authorization header TokenRequestInterceptor puts on a request to this URL. */
    private String authorizationSent(String url) throws Exception {
        // A one-element array lets the lambda below store the request, since a lambda may capture
        // only effectively final locals.
        final Request[] sent = new Request[1];
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new TokenRequestInterceptor(context, API))
                .addInterceptor(chain -> {
                    sent[0] = chain.request();
                    // Building the response here ends the chain, so nothing reaches the network.
                    // This interceptor must come after TokenRequestInterceptor to see the header
                    // it added.
                    return new Response.Builder().request(sent[0]).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                            .body(ResponseBody.create(null, "")).build();
                })
                .build();
        client.newCall(new Request.Builder().url(url).build()).execute();
        // Gives null when no Authorization header was put on the request.
        return sent[0].header("Authorization");
    }

    @Test
    public void loginTokenIsSentUntilLoginDataIsCancelled() throws Exception {
        User user = new Gson().fromJson("{\"id\":\"u1\",\"name\":\"Ann\"}", User.class);
        Utils.saveLoginData("t0k3n", user, context);
        assertEquals("Bearer t0k3n", authorizationSent(API + "user/u1/padlocks"));
        // not to another host, even one whose name is part of the API's
        assertNull(authorizationSent("https://padlock-vendor.example/logo.png"));

        // Saving the user alone (account edit) keeps the token.
        Utils.saveLoginData(new Gson().fromJson("{\"id\":\"u1\",\"name\":\"Bea\"}", User.class), context);
        // loadLoginData returns the token at index 0 and the User at index 1, as read below.
        Object[] loginData = Utils.loadLoginData(context);
        assertEquals("t0k3n", loginData[0]);
        assertEquals("Bea", ((User) loginData[1]).getName());
        assertEquals("Bearer t0k3n", authorizationSent(API + "user/u1/padlocks"));

        Utils.cancelLoginData(context);
        assertNull(Utils.loadLoginData(context));
        // The interceptor still puts a header on API URLs after cancelling, only with no token
        // after "Bearer".
        assertEquals("Bearer", authorizationSent(API + "user/u1/padlocks")); // OkHttp trims the header value
    }
}
