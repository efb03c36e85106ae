package ixmelor.com.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the stored bearer token to API requests. The token is read from preferences on every
 * request, so a new login applies to the next call.
 */
public class TokenRequestInterceptor implements Interceptor {

    private SharedPreferences prefs;
    private String interceptedHost;

    public TokenRequestInterceptor(Context context, String apiBaseUrl) {
        // This preferences file and the "user_token" key must match where the login token is
        // saved.
        prefs = context.getSharedPreferences("ixmelor.com.a360lock", Context.MODE_PRIVATE);

        // The API's base URL is given; only its host is compared.
        this.interceptedHost = HttpUrl.get(apiBaseUrl).host();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        // Only requests to the API host itself get the bearer token
        if (interceptedHost.equals(request.url().host())) {
            Request.Builder builder = request.newBuilder();
            // addHeader appends rather than replaces. With no stored token the header is just
            // "Bearer ".
            builder.addHeader("Authorization", "Bearer " + prefs.getString("user_token", ""));
            request = builder.build();
        }

        return chain.proceed(request);
    }
}
