package ixmelor.com.a360lock;

import ixmelor.com.common.models.User;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthWebViewLogin {

    private static final String TAG = "OAuthWebViewLogin";
    Context context;
    OAuthWebViewLoginCallbacks OAuthWebViewLoginCallbacksListener;

    public interface OAuthWebViewLoginCallbacks {
        void onOAuthWebViewLoginSuccess(String accessToken, User user);
        void onOAuthWebViewLoginError(Exception e);
        void onOAuthWebViewLoginHttpError(int errorCode);
    }

    public OAuthWebViewLogin(OAuthWebViewLoginCallbacks listener, Context ctx) {
        OAuthWebViewLoginCallbacksListener = listener;
        context = ctx;
    }


    public void facebookLogin(String loginUrl, final String redirectUrl, String phoneNumber, boolean isRegistrationMode) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.dialog_web_view);
        dialog.setCancelable(false);

        final WebView wv = dialog.findViewById(R.id.webView);
        final ProgressBar progressBar = dialog.findViewById(R.id.progress_bar);


        // Enable javascript so we can scrape HTML>source code - to find the login token
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // NOTE, there is a lot going on here, all at once.
        //           - Watch finished pages in onPageFinished to see where we are.
        //           - If login successful, we get auto-redirected
        //              - Then use a javascript interface to scrape HTML.
        //              - Grab the HTML of the redirected page
        //              - search it for the token and user JSON

        wv.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                Log.d(TAG, view.getUrl());

                if (url.contains(redirectUrl)) {
                    dialog.cancel();
                    //This call inject JavaScript into the page which just finished loading.
                    wv.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                } else super.onPageFinished(view, url);
            }


            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed icon, image or script does not stop the login page
                if (!request.isForMainFrame()) return;
                dialog.cancel();
                OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginHttpError(error.getErrorCode());
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // A failed icon, image or script does not stop the login page
                if (!request.isForMainFrame()) return;
                dialog.cancel();
                OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginHttpError(errorResponse.getStatusCode());
            }
        });

        // And load the login page from Facebook:
        if (phoneNumber != null) {
            String encodedPhoneNumber = null;
            try {
                encodedPhoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginError(e);
            }

            wv.loadUrl(loginUrl + "?phoneNumber=" + encodedPhoneNumber + "&register=" + isRegistrationMode);
        } else wv.loadUrl(loginUrl);
        dialog.show();

    }

    public void googleLogin(String loginUrl, final String redirectUrl, String phoneNumber, boolean isRegistrationMode) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.dialog_web_view);
        dialog.setCancelable(false);

        final WebView wv = dialog.findViewById(R.id.webView);
        final ProgressBar progressBar = dialog.findViewById(R.id.progress_bar);


        // Enable javascript so we can scrape HTML>source code - to find the login token
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // NOTE, there is a lot going on here, all at once.
        //           - Watch finished pages in onPageFinished to see where we are.
        //           - If login successful, we get auto-redirected
        //              - Then use a javascript interface to scrape HTML.
        //              - Grab the HTML of the redirected page
        //              - search it for the token and user JSON

        wv.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                Log.d(TAG, view.getUrl());

                if (url.contains(redirectUrl)) {
                    dialog.cancel();
                    //This call inject JavaScript into the page which just finished loading.
                    wv.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                } else super.onPageFinished(view, url);
            }


            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed icon, image or script does not stop the login page
                if (!request.isForMainFrame()) return;
                dialog.cancel();
                OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginHttpError(error.getErrorCode());
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // A failed icon, image or script does not stop the login page
                if (!request.isForMainFrame()) return;
                dialog.cancel();
                OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginHttpError(errorResponse.getStatusCode());
            }
        });

        String USER_AGENT = "Mozilla/5.0 (Linux; Android;) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
        wv.getSettings().setUserAgentString(USER_AGENT);

        // And load the login page:
        if (phoneNumber != null) {
            String encodedPhoneNumber = null;
            try {
                encodedPhoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginError(e);
            }

            wv.loadUrl(loginUrl + "?phoneNumber=" + encodedPhoneNumber + "&register=" + isRegistrationMode);
        } else wv.loadUrl(loginUrl);
        dialog.show();
    }


    class MyJavaScriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(String html) {
            Log.d(TAG, "html length: " + (html == null ? 0 : html.length()));
            Pattern pattern = Pattern.compile("\\{\\s*\"token\"\\s*:[\\s\\S]*,\\s*\"user\":[\\s\\S]*\\}");

            Matcher matcher = pattern.matcher(html);

            if (matcher.find()) {
                String tempToken = matcher.group(0);


                try {
                    JSONObject jsonObject = new JSONObject(tempToken);
                    String accessToken = jsonObject.getString("token");

                    String jsonObjUser = jsonObject.getString("user");
                    User user = new Gson().fromJson(jsonObjUser, User.class);

                    OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginSuccess(accessToken, user);
                } catch (JSONException e) {
                    e.printStackTrace();
                    OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginError(e);
                }


            } else {
                // The redirect page holds no login (denied, or a server error page)
                OAuthWebViewLoginCallbacksListener.onOAuthWebViewLoginError(new JSONException("No token in the login answer"));
            }
        }
    }
}
